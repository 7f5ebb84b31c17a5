/*
 * Carries one navigation request, assembled with newBuilder(pageId), Builder setters and build().
 * type selects OPEN, CLOSE or RECREATE in MainPageStack.processNormalPage, which also reads page,
 * the base article and collection, the update flags, isScrollCollection and
 * copyScrollCollectionItems. The builder never sets page, so setPage must assign it before an
 * OPEN, because that branch dereferences params.page.
 */
package com.cybetec.ui.stack;

import com.cybetec.CompleteListener;
import com.cybetec.model.data.Page;

public class OpenPageBody {
    public static final int OPEN = 0;
    public static final int CLOSE = 1;
    public static final int RECREATE = 2;

    public int pageId;
    public Page page;
    /**
     * Defaults to OPEN when setType is never called.
     */
    public int type = OPEN;

    public boolean showMessageAlways;
    public boolean messageBox;
    public String baseArticle;
    public String baseCollection;

    /**
     * Defaults to true; only updateNonScrollCollection clears it.
     */
    public boolean isScrollCollection = true;

    public boolean copyScrollCollectionItems;
    public String htmlLink;
    public MainPageStackItem stackItem;

    public boolean isInterstitial;

    public boolean isSliding;
    /**
     * Stays -1 until setSlideDirection is called.
     */
    public int slideDirection = -1;

    public boolean disablePaging;
    public CompleteListener listener;
    /**
     * For non-standard pages, baseArticle and baseCollection reach the new page only when these
     * flags are true; the builder's update methods set each value together with its flag.
     */
    public boolean updateArticle;
    public boolean updateCollection;

    public boolean clearFields = true;

    public boolean isFirstPage;
    public boolean stayDialog;

    private OpenPageBody(int pageId) {
        this.pageId = pageId;
    }

    public static Builder newBuilder(int pageId) {
        return new Builder(pageId);
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public static class Builder {
        private OpenPageBody mInstance;

        public Builder(int pageId) {
            mInstance = new OpenPageBody(pageId);
        }

        public Builder updateArticle(String article) {
            mInstance.baseArticle = article;
            mInstance.updateArticle = true;
            return this;
        }

        public Builder updateCollection(String collection) {
            mInstance.baseCollection = collection;
            mInstance.updateCollection = true;
            return this;
        }

        public Builder updateNonScrollCollection(String collection) {
            // Same as updateCollection, but marks the collection non-scrolling, and
            // processNormalPage copies that into the new page's isScrollCollection.
            mInstance.baseCollection = collection;
            mInstance.updateCollection = true;
            mInstance.isScrollCollection = false;
            return this;
        }

        public Builder setListener(CompleteListener listener) {
            mInstance.listener = listener;
            return this;
        }

        public Builder setSlideDirection(int direction) {
            mInstance.slideDirection = direction;
            return this;
        }

        public Builder setType(int type) {
            mInstance.type = type;
            return this;
        }

        public Builder setHtmlLink(String htmlLink) {
            mInstance.htmlLink = htmlLink;
            return this;
        }

        public Builder copyScrollCollectionItems() {
            mInstance.copyScrollCollectionItems = true;
            return this;
        }

        public Builder setInterstitial() {
            mInstance.isInterstitial = true;
            return this;
        }

        public Builder setMessageBox(boolean always) {
            // messageBox is always set, and the argument controls only showMessageAlways.
            mInstance.messageBox = true;
            mInstance.showMessageAlways = always;
            return this;
        }

        public Builder setFirstPage() {
            mInstance.isFirstPage = true;
            return this;
        }

        public Builder setStackItem(MainPageStackItem stackItem) {
            mInstance.stackItem = stackItem;
            return this;
        }

        public Builder setClearFields(boolean clearFields) {
            mInstance.clearFields = clearFields;
            return this;
        }

        public Builder stayDialog(boolean stayDialog) {
            mInstance.stayDialog = stayDialog;
            return this;
        }

        public OpenPageBody build() {
            // Always returns the builder's single instance, so setters called after build() still
            // change that object.
            return mInstance;
        }
    }

}
