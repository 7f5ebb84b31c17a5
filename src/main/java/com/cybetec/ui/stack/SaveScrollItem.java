/*
 * Remembers scroll positions: one for a null article and one for each named article. getScroll
 * returns -1 whenever nothing was saved for the requested key.
 */
package com.cybetec.ui.stack;

import java.util.HashMap;
import java.util.Map;

public class SaveScrollItem {

    private Map<String, Integer> mArticleScrolls;
    private int mScroll = -1;

    public int getScroll(String article) {
        if (article == null) {
            return mScroll;
        }

        Integer result = mArticleScrolls != null
                ? mArticleScrolls.get(article)
                : null;
        return result != null ? result : -1;
    }

    public void saveScroll(String article, int scroll) {
        if (article == null) {
            mScroll = scroll;
        } else {
            // The map is created on the first save for a named article.
            if (mArticleScrolls == null) {
                mArticleScrolls = new HashMap<String, Integer>();
            }

             mArticleScrolls.put(article, scroll);
        }
    }

}
