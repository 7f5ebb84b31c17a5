/*
 * Plug-in for the PPV list held by the manager registered as ExternalManagers.CHARLTON.
 * getArticles returns that list or a FETCH_PPV FetchRequest. showActionButton shows the button
 * only for a non-empty list and asks for the list in the background when it has not been loaded.
 * action opens the page given by link, and getRefreshTime reports 45000.
 */
package com.cybetec.plugin;

import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;

import java.util.List;

public class GMPlugInCharltonPPV extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article articleDescription) {
        GetArticlesResult result = new GetArticlesResult();
        result.datas = ((CharltonManager) ExternalManagers.get(ExternalManagers.CHARLTON)).getPPV(articleDescription.id);
        if (result.datas == null) {
            // A fetch is built only for the list without an id; plugInParameter must hold at least
            // two ";"-separated fields, so "a;b" gives the arguments "a" and "b".
            if (articleDescription.id == null && articleDescription.plugInParameter != null) {
                String[] parameters = articleDescription.plugInParameter.split(";");
                result.fetchRequest = new ExternalManagers.FetchRequest(
                        ExternalManagers.CHARLTON,
                        CharltonManager.FETCH_PPV,
                        TaskRunMode.DIM,
                        parameters[0],
                        parameters[1]);
            }
        }
        return result;
    }

    @Override
    public int getRefreshTime() {
        return 45000;
    }

    @Override
    public void action(String module, String parameter, int link) {
        NewManager.getInstance().getTemplateUIContainer().openPage(link, null);
    }

    @Override
    public CheckButtonResult showActionButton(String module, String parameter) {
        List<Data> datas = ((CharltonManager) ExternalManagers.get(ExternalManagers.CHARLTON)).getPPV(null);
        // A loaded but empty list hides the button without a fetch; only a null list triggers one,
        // and it runs in BG mode rather than DIM.
        boolean show = datas != null && datas.size() > 0;
        CheckButtonResult ret = new CheckButtonResult(show);
        if (datas == null && parameter != null) {
            String[] parameters = parameter.split(";");
            ret.fetchRequest = new ExternalManagers.FetchRequest(
                    ExternalManagers.CHARLTON,
                    CharltonManager.FETCH_PPV,
                    TaskRunMode.BG,
                    parameters[0],
                    parameters[1]);
        }
        return ret;
    }

}
