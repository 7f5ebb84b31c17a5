/*
 * Plug-in that lists the child articles of the given article, ordered from nearest to farthest by
 * each item's distance.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;

import java.util.Collections;
import java.util.Comparator;

public class GMClosestArticles extends GMPlugIn {

    Comparator<Data> comparator = new Comparator<Data>() {
        @Override
        public int compare(Data a, Data b) {
            return Float.compare(a.getDistance(false), b.getDistance(false));
        }
    };

    @Override
    public GetArticlesResult getArticles(Article article) {
        GetArticlesResult result = new GetArticlesResult();
        // A null list is returned as is; otherwise Collections.sort reorders the returned list in
        // place.
        result.datas = article.page.model.getChildArticles(null, article.id);
        if(result.datas != null) {
            Collections.sort(result.datas, comparator);
        }
        return result;
    }
}
