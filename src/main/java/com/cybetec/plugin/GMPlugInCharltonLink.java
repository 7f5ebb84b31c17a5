/*
 * Plug-in that opens a link. action records the last path segment before a "#", then shows the
 * link in page 10001. If that page is already current it reloads its web view; otherwise it opens
 * the page.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.model.data.Article;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;

public class GMPlugInCharltonLink extends GMPlugIn {

    /**
     * Static and public, so the value outlives each instance and can be read elsewhere; it keeps
     * its old value when a link has no "#" after the first character.
     */
    public static String lastArticleId = null;

    @Override
    public boolean isDataPlugin() {
        return false;
    }

    @Override
    public GetArticlesResult getArticles(Article articleDescription) {
        return null;
    }

    @Override
    public void action(String module, String parameter, int link) {
        if (parameter != null) {
            int pos = parameter.indexOf('#');
            if (pos > 0) {
                String address = parameter.substring(0, pos);
                lastArticleId = address.substring(address.lastIndexOf('/') + 1);
            }
        }

        MainPageStackItem currentStackPage = Environment.getInstance().getPageStack().getCurrentPage();
        if (currentStackPage != null && currentStackPage.pageId == 10001) {
            // Only a changed link is loaded, so repeating the current page's link does nothing.
            if (!TextUtils.equals(parameter, currentStackPage.internetLink)) {
                currentStackPage.internetLink = parameter;
                UIContainerView.ViewWeb viewWeb = ContainerUtils.findWebView(NewManager.getInstance().getTemplateUIContainer());
                if (viewWeb != null) {
                    viewWeb.getWeb().loadHttpUrl(parameter);
                } else {
                    // With no web view found, the stored internetLink is followed by a refresh of
                    // the main page.
                    NewManager.getInstance().getTemplateUIContainer().refreshNormalMainPage();
                }
            }
        } else {
            NewManager.getInstance().getTemplateUIContainer().openPage(OpenPageBody
                    .newBuilder(10001)
                    .setHtmlLink(parameter)
                    .build());
        }
    }
}
