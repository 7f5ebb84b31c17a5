/*
 * Represents one main-stack page together with the environment it was built for, four side lists
 * of pop-up pages, per-panel article replacements and a scroll collection. buildPopPages fills the
 * side lists from the page's pop page ids found in the model, and resolveVisibility then lets at
 * most the top item of each list be visible, optionally carrying the top item over from a base
 * item. The close methods hide only the top item of each side. group and orientation record the
 * environment at the last updateEnv, and isChanged compares them with the live Environment to
 * decide when pop pages must be rebuilt.
 */
package com.cybetec.ui.stack;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.FavoriteItem;
import com.cybetec.model.data.Page;
import com.cybetec.ui.Environment;

import java.util.ArrayList;
import java.util.List;

public class MainPageStackItem extends StackItem {

    /**
     * Selector values for setScrollCollectionItems, also kept in scrollCollectionType.
     */
    public static final int FAVORITES = 0;
    public static final int SEARCH = 1;
    // левая, верхняя, правая и нижняя всплывающие страницы
    public static final int[] TYPES = { Page.TYPE_POP_LEFT, Page.TYPE_POP_TOP, Page.TYPE_POP_RIGHT, Page.TYPE_POP_BOTTOM };

    public String internetLink;

    public Rect touchArea;

    /**
     * Environment group and orientation captured by updateEnv and compared in isChanged.
     */
    public int group;
    public int orientation;

    /**
     * Replacements keyed by panel id; a panel gets an entry on its first replacePanelArticle call.
     */
    private SparseArray<ReplacePanelItem> mArticleReplacements = new SparseArray<ReplacePanelItem>();
    /**
     * Data ids of the favorites or the search results, filled by setScrollCollectionItems; null
     * until it is called with FAVORITES or SEARCH.
     */
    public List<String> scrollCollectionItems;
    public int scrollCollectionType;

    /**
     * Флаг, отвечающий за то, будет коллекция прокручиваемой или нет.
     */
    public boolean isScrollCollection = true;

    private Environment mEnv;
    private EditionModel mModel;

    /**
     * Side lists are created on demand by getPopStack(type, true) and reset to null at the start
     * of buildPopPages; a null list means that side has no pop pages.
     */
    private List<StackItem> mPopTopStack;
    private List<StackItem> mPopBottomStack;
    private List<StackItem> mPopRightStack;
    private List<StackItem> mPopLeftStack;

    private List<Article> mMenuPanelItems;
    public PagePosition pagePosition;

    public MainPageStackItem(Page page, Environment environment, EditionModel model) {
        super(page);

        mEnv = environment;
        mModel = model;
        // Calling updateEnv here makes a fresh item report isChanged() false until the environment
        // moves on; touchArea is taken from the environment at creation.
        updateEnv();
        touchArea = mEnv.touchArea;
        pagePosition = new PagePosition();
    }

    public boolean isMagazinePage() {
        return page.type == Page.TYPE_STANDARD;
    }

    public boolean isChanged() {
        // True when the live environment's group or orientation differs from the values saved by
        // the last updateEnv.
        return group != mEnv.group
                || orientation != mEnv.orientation;
    }

    public void updateEnv() {
        group = mEnv.group;
        orientation = mEnv.orientation;
    }

    public void setScrollCollectionItems(int type) {
        // Each call builds a new list, so later changes to favorites or search do not reach it.
        // Any other type only sets scrollCollectionType and leaves the previous items in place.
        scrollCollectionType = type;

        if (type == FAVORITES) {
            scrollCollectionItems = new ArrayList<String>();
            for (FavoriteItem favorite : mModel.getFavorites().getItems()) {
                scrollCollectionItems.add(favorite.dataId);
            }
        } else if (type == SEARCH) {
            scrollCollectionItems = new ArrayList<String>(mModel.getSearch());
        }
    }

    public boolean replacePanelArticle(int panelId, String panelArticle, String article) {
        // The panel entry is created on first use even when nothing ends up changing. The return
        // value is true only if the stored replacement changed.
        ReplacePanelItem item = mArticleReplacements.get(panelId, null);
        if (item == null) {
            item = new ReplacePanelItem();
            mArticleReplacements.put(panelId, item);
        }

        return item.replaceArticle(panelArticle, article);
    }

    public String getArticleForReplacement(int panelId, String panelArticle) {
        ReplacePanelItem item = mArticleReplacements.get(panelId, null);
        // Null when the panel has no entry or no replacement for panelArticle.
        return item != null
                ? item.getReplaceArticle(panelArticle)
                : null;
    }

    public boolean needReplaceArticleForPanel(int panelId) {
        ReplacePanelItem item = mArticleReplacements.get(panelId, null);
        // True once replacePanelArticle has been called for the panel, even if the value it stored
        // is null.
        return item != null;
    }

    public void saveScroll(int pageId, int panelId, String article, int scroll) {
        // The target is this item when the ids match. Otherwise it is the first pop page with that
        // id, searching the sides in TYPES order, and if none matches the scroll is dropped.
        if (pageId == this.pageId) {
            saveScroll(panelId, article, scroll);
        } else {
            for (int type : TYPES) {
                List<StackItem> stackItems = getPopStack(type, false);
                if (stackItems == null) {
                    continue;
                }

                for (StackItem stackItem : stackItems) {
                    if (stackItem.pageId == pageId) {
                        stackItem.saveScroll(panelId, article, scroll);
                        return;
                    }
                }
            }
        }
    }

    public List<StackItem> getPopStack(int type, boolean needCreate) {
        List<StackItem> stack = null;
        // Unknown types and sides that were never built give null.
        switch (type) {
            case Page.TYPE_POP_LEFT:
                stack = mPopLeftStack;
                break;
            case Page.TYPE_POP_TOP:
                stack = mPopTopStack;
                break;
            case Page.TYPE_POP_RIGHT:
                stack = mPopRightStack;
                break;
            case Page.TYPE_POP_BOTTOM:
                stack = mPopBottomStack;
                break;
        }

        // With needCreate, the missing list is created and stored in its field so that later
        // lookups return the same list.
        if (stack == null && needCreate) {
            stack = new ArrayList<StackItem>();
            switch (type) {
                case 5:
                    mPopLeftStack = stack;
                    break;
                case 3:
                    mPopTopStack = stack;
                    break;
                case 6:
                    mPopRightStack = stack;
                    break;
                case 4:
                    mPopBottomStack = stack;
                    break;
            }
        }

        return stack;
    }

    private boolean isPopPageValid(Page page) {
        // Accepts a pop page when popMethod is 0 or floating is non-zero, and rejects any page
        // whose popMethod is 3. For example, popMethod 1 with floating 0 is rejected.
        return (page.popMethod == 0 || page.floating != 0)
                && page.popMethod != 3;
    }

    /**
     * Строит visible для всех всплывающих страниц - показывает самую внешную и
     * скрывает остальные.
     */
    public void buildPopPages(MainPageStackItem baseItem) {
        // Clearing all sides first makes repeated calls rebuild from scratch instead of
        // accumulating items.
        mPopBottomStack = null;
        mPopRightStack = null;
        mPopTopStack = null;
        mPopLeftStack = null;

        // Ids are taken for the environment's orientation. Ids not found in the model for its
        // group and orientation, or rejected by isPopPageValid, are skipped. Each pop item copies
        // this page's article and collection, which is why callers set those fields before calling
        // this method.
        List<Integer> popPageIds = page.getPopPages(mEnv.orientation);
        for (int popPageId : popPageIds) {
            Page popPage = mModel.findPageById(popPageId, mEnv.group, mEnv.orientation);
            if (popPage == null || !isPopPageValid(popPage)) {
                continue;
            }

            List<StackItem> stack = getPopStack(popPage.type, true);
            StackItem item = new StackItem(popPage);
            item.article = article;
            item.collection = collection;
            stack.add(item);
        }

        // A base item's top pop page on a side is carried over only if it is visible and its page
        // is stayOpen. The same object is appended to this item's list, so it becomes the top and
        // is forced visible.
        for (int i = 0; i < TYPES.length; i++) {
            StackItem keepFullItem = null;
            if (baseItem != null) {
                List<StackItem> stack = baseItem.getPopStack(TYPES[i], false);
                if (stack != null) {
                    final int size = stack.size();
                    if (size > 0) {
                        keepFullItem = stack.get(size - 1);
                        if (!keepFullItem.visible || !keepFullItem.page.stayOpen) {
                            keepFullItem = null;
                        }
                    }
                }
            }

            resolveVisibility(TYPES[i], keepFullItem);
        }
    }

    private void resolveVisibility(int pop, StackItem keepFullItem) {
        // The list is created only when an item must be carried over, so a side without pop pages
        // stays null.
        List<StackItem> stack = getPopStack(pop, keepFullItem != null);
        if (stack != null) {
            if (keepFullItem != null) {
                stack.add(keepFullItem);
            }

            // Every item except the last is hidden. A carried-over top is shown. Otherwise,
            // floating 1 or 2 is shown only when popMethod is 0, floating 3 starts hidden and
            // other floating values are shown. Example: [X, Y] where Y has floating 2 and
            // popMethod 1 leaves both hidden.
            final int size = stack.size();
            for (int i = 0; i < size; i++) {
                StackItem item = stack.get(i);
                if (i == size - 1) {
                    if (keepFullItem != null) {
                        item.visible = true;
                    } else {
                        if (item.page.floating == 1 || item.page.floating == 2) {
                            item.visible = (item.page.popMethod == 0);
                        } else if (item.page.floating == 3) {
                            item.visible = false;
                        } else {
                            item.visible = true;
                        }
                    }
                } else {
                    item.visible = false;
                }
            }
        }
    }

    /**
     * Именяет поле visible на false для видимых верхних страниц с заданным floating
     * @param floating флаг показа страницы из модели
     * @return список закрытых страниц
     */
    public List<StackItem> closePopPagesByFloating(int floating) {
        // Only the top item of each side is checked, and items below it are left as they are; the
        // result is empty when nothing was hidden.
        List<StackItem> closedItems = new ArrayList<StackItem>();

        for (int type : TYPES) {
            List<StackItem> stack = getPopStack(type, false);
            if (stack != null) {
                final int size = stack.size();
                if (size > 0) {
                    StackItem item = stack.get(size - 1);
                    if (item.visible && item.page.floating == floating) {
                        item.visible = false;
                        closedItems.add(item);
                    }
                }
            }
        }

        return closedItems;
    }

    /**
     * Закрывает видимые верхние всплывающие страницы с заданным id.
     * @return список закрытых страниц
     */
    public List<StackItem> closePopPagesById(int pageId) {
        // Like closePopPagesByFloating, but matches on page.id.
        List<StackItem> closedItems = new ArrayList<StackItem>();

        for (int type : TYPES) {
            List<StackItem> stack = getPopStack(type, false);
            if (stack != null) {
                final int size = stack.size();
                if (size > 0) {
                    StackItem item = stack.get(size - 1);
                    if (item.visible && item.page.id == pageId) {
                        item.visible = false;
                        closedItems.add(item);
                    }
                }
            }
        }

        return closedItems;
    }

    /**
     * закрываем самые верхние всплывающие страницы.
     * @return список закрытых страниц
     */
    public List<StackItem> closeTopPopPages() {
        // The top item of a side is hidden if it is visible and either has floating 3, or is not
        // stayOpen, has a non-zero popMethod and floating 1 or 2. Example: floating 2, popMethod 1
        // and stayOpen false closes it, while the same item with stayOpen true stays open.
        List<StackItem> closedItems = new ArrayList<StackItem>();

        for (int type : TYPES) {
            List<StackItem> stack = getPopStack(type, false);
            if (stack != null) {
                final int size = stack.size();
                if (size > 0) {
                    StackItem item = stack.get(size - 1);
                    final int type2 = item.page.floating;

                    boolean byFloating = type2 == 3;
                    boolean byPop = !item.page.stayOpen && item.page.popMethod != 0
                            && (type2 == 2 || type2 == 1);
                    if (item.visible && (byFloating || byPop)) {
                        item.visible = false;
                        closedItems.add(item);
                    }
                }
            }
        }

        return closedItems;
    }

    public boolean hasOpenedUnderPopPages() {
        // Unlike the close methods, this checks every item of each side, not only the top one.
        for (int type : TYPES) {
            List<StackItem> stack = getPopStack(type, false);
            if (stack != null) {
                for (StackItem item : stack) {
                    if (item.page.floating == 3
                            && item.visible) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param pageId - id страницы, на которую ссылается эл-нт
     * @return True, eсли эл-нт ссылается на эту страницу
     */
    public boolean isElementLinkToThisPage(int pageId, String article) {
        // Requires the same id. A standard page without duplicateOnScroll then matches any
        // article; otherwise the articles must be equal, with null equal to null under
        // TextUtils.equals.
        return pageId == this.pageId && (
                (page.type == Page.TYPE_STANDARD && !page.duplicateOnScroll)
                || TextUtils.equals(article, this.article));
    }

    public void setMenuPanelItems(List<Article> stackItems) {
        mMenuPanelItems = stackItems;
    }

    public List<Article> getMenuPanelItems() {
        // While a prebuild has had articles removed, this returns null instead of the stored list
        // and sets preBuild.needUpdateSiblingPages.
        if (isPreBuild() && preBuild.wereArticlesRemoved) {
            preBuild.needUpdateSiblingPages = true;
            return null;
        }

        return mMenuPanelItems;
    }

    public boolean isPagePresented(int pageId) {
        // This page's own id always counts; any other id counts only if it belongs to a visible
        // pop page.
        if (this.pageId != pageId) {
            for (int type : TYPES) {
                List<StackItem> stack = getPopStack(type, false);
                if (stack == null) {
                    continue;
                }

                for (StackItem stackItem : stack) {
                    if (stackItem.visible && stackItem.pageId == pageId) {
                        return true;
                    }
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Mutable position and count pair; each item creates its own in the constructor.
     */
    public class PagePosition {
        public int position;
        public int count;
    }

}
