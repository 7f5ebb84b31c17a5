/*
 * Plug-in that returns the FAQ entries held for the article's id by the manager registered as
 * ExternalManagers.CHARLTON. While those entries are null, it returns instead a FetchRequest for
 * FETCH_FAQ in DIM mode that carries no id.
 */
package com.cybetec.plugin;

import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;

public class GMPlugInCharltonFAQ extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article articleDescription) {
        GetArticlesResult result = new GetArticlesResult();
        result.datas = ((CharltonManager) ExternalManagers.get(ExternalManagers.CHARLTON)).getFAQ(articleDescription.id);
        if (result.datas == null) {
            result.fetchRequest = new ExternalManagers.FetchRequest(
                    ExternalManagers.CHARLTON,
                    CharltonManager.FETCH_FAQ,
                    TaskRunMode.DIM);
        }
        return result;
    }
}
