/*
 * Records one entry of a page stack: the page and its id, the collection and article shown,
 * pre-build flags, and remembered scroll offsets per panel and article. Two entries, or an entry
 * and an OpenPageBody, count as equal when page id, article and collection all match.
 */
package com.cybetec.ui.stack;

import android.text.TextUtils;
import android.util.SparseArray;

import com.cybetec.model.data.Page;

public class StackItem
{
    /**
     * Flags that exist only while the item is being pre-built; setPreBuild(true) replaces them
     * with a fresh instance in which both are false.
     */
    public class PreBuild
    {
        public boolean wereArticlesRemoved;

        public boolean needUpdateSiblingPages;
    }

    public Page page;
    public String collection;
    public String article;
    public int pageId;

    //not null while the page is being pre-built
    public PreBuild preBuild;

    public boolean visible = false;

    /**
     * Keyed by panel id; each SaveScrollItem holds the offsets for that panel, looked up by
     * article.
     */
    private SparseArray<SaveScrollItem> mSavedScrollPositions = new SparseArray<SaveScrollItem>();

    public StackItem(Page page)
    {
        this.page = page;
        this.pageId = page.id;
    }

    public int getSavedScroll(int panelId, String article)
    {
        // -1 means nothing at all has been saved for this panel.
        SaveScrollItem item = mSavedScrollPositions.get(panelId, null);
        if (item != null)
        {
            return item.getScroll(article);
        } else
        {
            return -1;
        }
    }

    public void saveScroll(int panelId, String article, int scroll)
    {
        SaveScrollItem item = mSavedScrollPositions.get(panelId, null);
        if (item == null)
        {
            item = new SaveScrollItem();
            mSavedScrollPositions.put(panelId, item);
        }
        item.saveScroll(article, scroll);
    }

    public void clearScroll()
    {
        mSavedScrollPositions.clear();
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (o instanceof StackItem){
            StackItem tmp = (StackItem) o;
            // TextUtils.equals treats two nulls as equal, so items with no article or no
            // collection match each other when their page ids match.
            result = (this.pageId == tmp.pageId && TextUtils.equals(this.article, tmp.article) && TextUtils.equals(this.collection, tmp.collection));
        }
        else if (o instanceof OpenPageBody){
            OpenPageBody tmp = (OpenPageBody)o;
            // An OpenPageBody is matched through its base article and base collection.
            result = (this.pageId == tmp.pageId && TextUtils.equals(this.article, tmp.baseArticle) && TextUtils.equals(this.collection, tmp.baseCollection));
        }
        else {
            result = false;
        }

        return result;
    }

    public void setPreBuild(boolean value){
        if (value){
            preBuild = new PreBuild();
        }
        else {
            preBuild = null;
        }
    }

    public boolean isPreBuild(){
        return preBuild != null;
    }
}
