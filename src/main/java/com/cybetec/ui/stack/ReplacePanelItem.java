/*
 * Stores the article replacements of one panel: a single replacement for a null article and a map,
 * created on demand, for named articles. replaceArticle reports whether the stored value changed,
 * and getReplaceArticle reads it back, giving null when nothing was stored.
 */
package com.cybetec.ui.stack;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ReplacePanelItem {

    private String mReplaceArticle;
    private Map<String, String> mReplaceArticles;

    public String getReplaceArticle(String article) {
        if (article == null) {
            return mReplaceArticle;
        }

        return mReplaceArticles != null
                ? mReplaceArticles.get(article)
                : null;
    }

    public boolean replaceArticle(String article, String replaceArticle) {
        if (article == null) {
            if (!TextUtils.equals(replaceArticle, mReplaceArticle)) {
                mReplaceArticle = replaceArticle;
                return true;
            }
        } else {
            if (mReplaceArticles == null) {
                mReplaceArticles = new HashMap<String, String>();
            }

            String replaceArticleValue = mReplaceArticles.get(article);
            // Storing null for an unknown key is not a change: get returns null, the values are
            // equal, and nothing is put.
            if (!TextUtils.equals(replaceArticle, replaceArticleValue)) {
                mReplaceArticles.put(article, replaceArticle);
                return true;
            }
        }

        return false;
    }

}
