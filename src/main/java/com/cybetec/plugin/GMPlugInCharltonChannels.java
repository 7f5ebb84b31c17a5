/*
 * Plug-in that shows the channel list held by the manager registered as ExternalManagers.CHARLTON.
 * While that list is still null, it returns no data and instead a FetchRequest for FETCH_CHANNELS
 * run in DIM mode.
 */
package com.cybetec.plugin;

import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;

public class GMPlugInCharltonChannels extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article articleDescription) {
        GetArticlesResult result = new GetArticlesResult();
        result.datas = ((CharltonManager) ExternalManagers.get(ExternalManagers.CHARLTON)).getChannels();
        if (result.datas == null) {
            result.fetchRequest = new ExternalManagers.FetchRequest(
                    ExternalManagers.CHARLTON,
                    CharltonManager.FETCH_CHANNELS,
                    TaskRunMode.DIM);
        }
        return result;
    }
}
