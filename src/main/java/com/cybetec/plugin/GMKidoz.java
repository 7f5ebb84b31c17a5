/*
 * Plug-in that supplies no articles: getArticles returns null and isDataPlugin reports false.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;

public class GMKidoz extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article article) {
        return null;
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }
}
