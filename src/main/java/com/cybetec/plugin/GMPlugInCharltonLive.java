/*
 * Plug-in that looks up the article's data item and reads that item's tag 19 as an identifier. It
 * asks the manager registered as ExternalManagers.CHARLTON for the live video under that
 * identifier. If none is held, it falls back to a FETCH_LIVE FetchRequest in DIM mode that carries
 * the same identifier.
 */
package com.cybetec.plugin;

import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;

public class GMPlugInCharltonLive extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article articleDescription) {
        GetArticlesResult result = new GetArticlesResult();
        // A null id, unknown data or a missing tag leaves both datas and fetchRequest null.
        if (articleDescription.id != null) {
            Data currentData = articleDescription.page.model.getData(articleDescription.id);
            if (currentData != null) {
                String charltonId = currentData.getTagValue(19);
                if (charltonId != null) {
                    result.datas = ((CharltonManager) ExternalManagers.get(ExternalManagers.CHARLTON)).getLiveVideo(charltonId);
                    if (result.datas == null) {
                        result.fetchRequest = new ExternalManagers.FetchRequest(
                                ExternalManagers.CHARLTON,
                                CharltonManager.FETCH_LIVE,
                                TaskRunMode.DIM,
                                charltonId);
                    }
                }
            }
        }
        return result;
    }
}
