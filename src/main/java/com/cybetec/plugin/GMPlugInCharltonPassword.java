/*
 * Plug-in whose action asks the manager registered as ExternalManagers.CHARLTON to handle a
 * forgotten password for the address in the common EMAIL field, skipping a null or empty address;
 * it provides no articles.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;

public class GMPlugInCharltonPassword extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article articleDescription) {
        return null;
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }

    @Override
    public void action(String module, String parameter, int link) {
        String email = FieldManager.getInstance().getCommonField(FieldName.EMAIL).getString();
        if (email != null && email.length() > 0) {
            ((CharltonManager) ExternalManagers.get(ExternalManagers.CHARLTON)).forgotPassword(email);
        }
    }
}
