/*
 * Builds and lays out one page's panel tree for a stack item, entirely inside the constructor. The
 * work runs in a fixed order. preBuild prunes hidden or empty elements, resolves article ids and
 * registers data lists and text columns. resolveWidth and resolveHeight size the tree,
 * resolveDuplicates fills lists by copying template items, and sizes are then recomputed from the
 * real content. layout assigns positions and queues pictures, and postBuild sets focus and
 * indicators. The shared maps mDataDuplicates and mTextColumns are drained as copies are filled,
 * and every download or fetch need is appended to mCalcPage.resultData.
 */
package com.cybetec.model.build;

import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.TaskRunMode;
import com.cybetec.billing.Billing;
import com.cybetec.cart.CacheDataItem;
import com.cybetec.cart.Cart;
import com.cybetec.cart.Coupon;
import com.cybetec.cart.ProductDataItem;
import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldCommon;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldTag;
import com.cybetec.field.cart.FieldArticle;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.CalcPage;
import com.cybetec.model.CmdData;
import com.cybetec.model.DynamicFocus;
import com.cybetec.model.LoadAd;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.SiblingPages;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.BasePanel;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.Panel;
import com.cybetec.model.data.Picture;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.HtmlFixedParser;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance is used once. Its maps and lists keep filling up during the constructor, so
 * building a second page with the same object would mix in data lists, text columns and presented
 * ids left over from the first page.
 */
public class PageBuilder {
    /**
     * Maps a duplicate key to the entries a data list still has to show. Keys include fixed ones
     * such as "cart", "favourite", "search", "downloaded_media" and "combo", plus keys built from
     * plugin, sub-article or collection details. Each entry is taken out by getNextData when a
     * copy is filled, so one list shared by several articles hands each article different entries.
     */
    private final Map<String, DataDuplicatedItem> mDataDuplicates = new HashMap<String, DataDuplicatedItem>();
    /**
     * Caches parsed HTML by "articleId%tagId", so a tag seen by several articles or passes is run
     * through HtmlFixedParser only once per build.
     */
    private final Map<String, CharSequence> mHtmlTexts = new HashMap<String, CharSequence>();
    /**
     * Holds the text still left for text columns, keyed "articleId%tagId". resolveDuplicates takes
     * text from it for real. Measuring code gets makeCopy() instead, so measuring never uses up
     * text that a later column has to show.
     */
    private final TextColumns mTextColumns = new TextColumns();
    /**
     * Panels with ST_FIXPAGE or ST_PAGE scrolling, by id, recorded during preBuild. postBuild
     * looks up link targets here to tell a panel on this page from a flipper that is only
     * reachable through the dialog's template container.
     */
    private final SparseArray<Panel> mFixedPagePanels = new SparseArray<Panel>();
    /**
     * Picture hash to the ScreenPicture already checked in this build. It stops the same picture
     * from being queued twice and lets a small request be raised to a large one.
     */
    private final Map<String, ScreenPicture> mCheckedImages = new HashMap<String, ScreenPicture>();
    /**
     * Counts, per panel id, how many times layout has met that panel. Copies of one template
     * therefore get numberOfPanel 1, 2, 3 and so on in layout order.
     */
    private final SparseIntArray mBuiltBasePanels = new SparseIntArray();
    /**
     * Ids that data lists have already put on the page. checkNoDataArticle uses it to drop
     * articles flagged skipPresentedArticles, so the same entry is not shown twice on one page.
     */
    private final List<String> mPresentedArticles = new ArrayList<String>();
    private final CalcPage mCalcPage;
    private EditionModel mModel;
    private String mBaseArticle;
    private StackItem mStackItem;

    /**
     * Runs the whole build. The page's panel tree is changed in place, and page.height and
     * page.screenPicture may change too.
     */
    public PageBuilder(CalcPage calcPage, Page page, StackItem stackItem) {
        mCalcPage = calcPage;
        mModel = page.model;
        mBaseArticle = stackItem.article;
        mStackItem = stackItem;

        // Must run before the page picture is created, because the picture is sized from
        // page.panel.realWidth and realHeight, which this call sets.
        buildMainPanel(page);

        LogSystem.d(LogSystem.Tag.PAGE_BUILDER, "page " + page.id + " -> " + page.width + "x" + page.height + "," + page.left + "," + page.top + ":");
        // dump only writes the finished tree to the log and changes nothing.
        dump(page.panel);

        //creating main screen picture
        if (page.picture != null && page.screenPicture == null) {
            // Created only when the page has a picture and none was made earlier. It is checked as
            // static, the same way panel background pictures are in layout.
            page.screenPicture = new ScreenPicture(page.picture, page.panel.realWidth, page.panel.realHeight);
            checkPicture(page.screenPicture, true);
        }

        // Picture deduplication only matters during a build. Nothing reads the map after this
        // point, so it is emptied.
        mCheckedImages.clear();
    }

    /**
     * Logs one element per line, recursing into items. "P" lines show panels with their base
     * article, "A" lines show articles with their text and tag text. Any element that is not a
     * Panel is cast to Article.
     */
    private static void dump(BasePanel base) {
        String log;
        if (base instanceof Panel) {
            Panel panel = (Panel) base;
            log = "P " + panel.id + ", " + panel.baseArticleId + " -> " + panel.realWidth + "x" + panel.realHeight + "," + panel.realLeft + "," + panel.realTop;
            LogSystem.d(LogSystem.Tag.PAGE_BUILDER, log);
        }
        else
        {
            Article article = (Article) base;
            log = "A " + article.id + " -> " + article.realWidth + "x" + article.realHeight + "," + article.realLeft + "," + article.realTop;
            if (article.text != null) {
                log += ", text: " + article.text;
            }
            if (article.tagText != null) {
                log += ", tagText: " + article.tagText;
            }

            LogSystem.d(LogSystem.Tag.PAGE_BUILDER, log);
        }
        for (BasePanel item : base.items) {
            dump(item);
        }
    }

    /**
     * Sizes and places the root panel. It runs preBuild, then width, height, duplicates and a
     * second sizing pass. It can then fit the page to its content, and finishes with layout and
     * postBuild.
     */
    private void buildMainPanel(Page page) {

        //calculating width
        Panel panel = page.panel;
        if (mStackItem.collection != null) {
           // Done before preBuild so collection-based children can resolve against the stack
           // item's collection.
           panel.setBaseCollection(mStackItem.collection);
        }
        // The return value is ignored, so the root panel is never removed. Only its descendants
        // can be pruned here.
        preBuild(panel, true, false);
        if (panel.align == 7 || panel.align == 6) {
            //horizontally centered panels keep their own width
            panel.realWidth = Math.min(page.width, panel.width);
            panel.realLeft = (page.width - panel.realWidth) / 2;
        }
        else {
            //other panels aligned by screen width
            panel.realWidth = page.width - panel.margin.horizontal();
            panel.realLeft = panel.margin.left;
        }
        // Gives every descendant a realWidth. resolveHeight and text measuring both need widths,
        // so this must come first.
        resolveWidth(panel);

        //calculating height
        if (panel.align == 7 || panel.align == 5) {
            //vertically centered panels keep their own height
            panel.realHeight = Math.min(page.height, panel.height);
            panel.realTop = (page.height - panel.realHeight) / 2;
        }
        else {
            //other panels aligned by screen height
            panel.realHeight = page.height - panel.margin.vertical();
            panel.realTop = panel.margin.top;
        }
        // A copy is passed so that measuring columns does not consume mTextColumns. The real split
        // happens only in resolveDuplicates.
        resolveHeight(panel, mTextColumns.makeCopy());
        // Fills data lists and splits text columns using the sizes just computed, so each column
        // takes exactly as much text as fits its height.
        resolveDuplicates(panel);
        // Copies added by duplication have no width yet, and the old heights were computed for the
        // template. Both are recomputed, with heights now taken from the real children.
        if (!mDataDuplicates.isEmpty() || !mTextColumns.isEmpty()) {
            //if panel had duplicated article then width needs to be calculated again
            resolveWidth(panel);
            recalcHeightAfterDuplicating(panel);
        }

        // Example: page height 800 with content needing 500 shrinks the page to 500. Content
        // needing 1200 keeps 800 and turns the root into a vertical continuous scroll with
        // overHeight 400.
        if (page.heightType == 2) {
            //page should be align by content size
            int needHeight = getDataHeight(panel, mTextColumns.makeCopy());
            if (needHeight <= page.height) {
                page.height = needHeight;
            }
            else {
                panel.panelType = Panel.PT_VERT;
                panel.scrollType = Panel.ST_CONT;
                panel.overHeight = needHeight - page.height;
            }
            // A dialog's position depends on its height, so it is computed again after the height
            // may have changed.
            if (page.type == Page.TYPE_DIALOG) {
                mCalcPage.calcDialogPosition(page);
            }

            // Heights are resolved once more, because the page height, and so the root height, may
            // have changed.
            panel.realHeight = page.height - panel.margin.vertical();
            resolveHeight(panel, mTextColumns.makeCopy());
        }

        //putting floating objects on the top for drawing
        putFloatingObjectsOnTheTop(panel);
        // -1 means the root is not inside a fullscreen page container, so no first, middle or last
        // visibility applies at the top level.
        layout(panel, -1, false);

        // focus starts true. An article that takes static focus turns it off only for its own
        // subtree; its siblings still receive the parent's value.
        postBuild(panel, true);
    }

    /**
     * Moves floating items to the end of each items list, keeping their order, at every level.
     * Example: [A, F1, B, F2] becomes [A, B, F1, F2]. Recursion runs before the reordering, on the
     * items as they were found.
     */
    private void putFloatingObjectsOnTheTop(BasePanel panel) {
        List<BasePanel> list = null;
        for (BasePanel item : panel.items) {
            if (item.isFloating()) {
                if (list == null) {
                    list = new ArrayList<BasePanel>();
                }
                list.add(item);
            }
            putFloatingObjectsOnTheTop(item);
        }
        if (list != null) {
            panel.items.removeAll(list);
            panel.items.addAll(list);
        }
    }

    /**
     * Returns false when the caller should remove this element. checkNoData says whether empty
     * data hides the element. wasSubArticle says it sits under a data-list template, where ids are
     * filled later per entry, so id-based work is put off. Both flags may be turned off here and
     * then passed to the children.
     */
    private boolean preBuild(BasePanel panel, boolean checkNoData, boolean wasSubArticle) {
        //removing panels that visible for another screen orientation
        if (mCalcPage.mainStackItem.orientation == 1) {
            if ((panel.display & 1) <= 0 && (panel.display & 4) <= 0) {
                return false;
            }
        }
        else if (mCalcPage.mainStackItem.orientation == 2) {
            if ((panel.display & 2) <= 0 && (panel.display & 8) <= 0) {
                return false;
            }
        }
        //removing panels and articles hidden by visibility flags
        if (!checkVisibilityFlag(panel)) {
            return false;
        }

        if (panel instanceof Panel) {
            Panel pBase = (Panel) panel;

            //embedding the panel of the linked page
            if (pBase.panelType == Panel.PT_FRAME) {
                // The type is reset first so a copied tree will not embed the linked page
                // again.
                pBase.panelType = Panel.PT_STANDART;

                Page openPage = mModel.findPageById(pBase.link, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
                if (openPage != null) {
                    BasePanel copy = openPage.panel.makeCopy();
                    copy.updatePage(pBase.page);
                    pBase.items.add(copy);
                }
            }

            if (!wasSubArticle) {
                //if panel with the article as a data source
                //we need to copy parent base article id
                //cause maybe it contains subarticle
                //for panel with data list, base article id was set when data list was duplicated (see resolveDuplicates)
                pBase.baseArticleId = pBase.getParentArticleId(mBaseArticle);
            }

            //removing empty panels
            //cause its can be panels for which no data for this page and this article
            if (checkNoData && !isPanelVisible(pBase)) {
                return false;
            }
            // replaceArticleId rewrites matching and null ids through the whole subtree, then the
            // panel's own baseArticleId is restored. The panel keeps its original key for later
            // replacement and hidden-panel lookups. Inside a template the swap is left to
            // resolveDuplicates and the empty-data check is turned off, because the real id is not
            // known yet.
            if (mCalcPage.mainStackItem.needReplaceArticleForPanel(pBase.id)) {
                if (!wasSubArticle) {
                    //some panels can be replaced to custom article
                    String articleId = mCalcPage.mainStackItem.getArticleForReplacement(pBase.id, pBase.baseArticleId);
                    if (articleId != null) {
                        String oldBaseId = pBase.baseArticleId;
                        replaceArticleId(pBase, pBase.baseArticleId, articleId);
                        pBase.baseArticleId = oldBaseId;
                    }
                }
                else {
                    checkNoData = false;
                }
            }
            if (checkNoData && checkNoDataPanel(pBase)) {
                return false;
            }

            // The first page-container panel becomes the page's main panel page. postBuild uses it
            // for page indicators whose link is -1.
            if (pBase.isPageContainer()) {
                if (pBase.page.mainPanelPage == 0) {
                    pBase.page.mainPanelPage = pBase.id;
                }
            }
            if (pBase.scrollType == Panel.ST_FIXPAGE || pBase.scrollType == Panel.ST_PAGE) {
                // These panels are remembered so postBuild can resolve scroll-to-panel links
                // against them.
                mFixedPagePanels.put(pBase.id, pBase);
            }
        }
        else {
            Article article = (Article) panel;

            // Buttons of article type 2 with the GO_TO_STORE command are always removed.
            if (article.articleType == 2 && article.command == Command.GO_TO_STORE) {
                return false;
            }
            // An article without an id inherits the stack item's article. hasBaseId stays false
            // for data types 4, 5 and 10, whose ids come from collections. scrollToArticle stops
            // at such a parent when its id equals the base article.
            if (article.id == null) {
                article.id = mBaseArticle;
                article.hasBaseId = !(article.dataType == 4 || article.dataType == 5 || article.dataType == 10);
            }
            if (article.dataType == 1) {
                //Plugin article
                if (article.plugIn == null) {
                    return false;
                }
                // A data plugin turns this article into a list template. Its own empty-data check
                // is skipped, and from here down wasSubArticle is true, so descendants wait for
                // list entries.
                if (article.plugIn.isDataPlugin()) {
                    checkNoData = false;
                    if (!wasSubArticle) {
                        if (!addPluginDuplicateInfo(article)) {
                            return false;
                        }
                        wasSubArticle = true;
                    }
                }
            }
            else if (article.dataType == 2) {
                //article from Combobox
                if (article.page.isComboBox) {
                    //combobox page
                    article.duplicateKey = "combo";
                    if (article.comboLevel > 1) {
                        EditionModel.PageComboValue comboValue = mModel.getPageComboValue(article.page.comboboxPageId);
                        if (comboValue != null) {
                            String val = comboValue.getValue(article.comboLevel - 1);
                            replaceArticleId(article, article.id, val);
                        }
                    }
                    List<Data> arts = mModel.getChildArticles(null, article.id);
                    DataDuplicatedItem ddi = new DataDuplicatedItem(arts);
                    mDataDuplicates.put(article.duplicateKey, ddi);
                    checkNoData = false;
                }
                else {
                    // Without a stored combo value for the page, the article is removed.
                    EditionModel.PageComboValue comboValue = mModel.getPageComboValue(article.page.id);
                    if (comboValue == null) {
                        return false;
                    }

                    int currentLevel = comboValue.currentLevel;
                    // Example: with currentLevel 1, levels 1 and 2 stay and level 3 is removed.
                    if (article.comboLevel > currentLevel + 1) {
                        return false;
                    }

                    if (article.comboLevel == 1) {
                        article.comboParentId = article.id;
                    }
                    else {
                        article.comboParentId = comboValue.getValue(article.comboLevel - 1);
                    }
                    // comboParentId is the article whose children fill the choices. It is cleared
                    // when there are one or no choices.
                    if (article.comboParentId != null) {
                        //no need show ComboBox button if there are no values to choose
                        if (mModel.getChildArticles(null, article.comboParentId).size() <= 1) {
                            article.comboParentId = null;
                        }
                    }

                    // For the first level without a choice: if the parent has exactly one child,
                    // it is chosen automatically, saved for that level, and the article becomes a
                    // plain data article. Otherwise the id becomes null.
                    if (article.comboLevel == currentLevel + 1) {
                        String parentId = comboValue.getValue(currentLevel);
                        List<Data> arts = mModel.getChildArticles(null, parentId);
                        if (arts.size() == 1) {
                            parentId = arts.get(0).id;
                            comboValue.setValue(article.comboLevel, parentId);

                            article.dataType = 0;
                        } else {
                            parentId = null;
                        }
                        replaceArticleId(article, article.id, parentId);
                    }
                    else {
                        // Levels already chosen show the stored value for their level.
                        String val = comboValue.getValue(article.comboLevel);
                        replaceArticleId(article, article.id, val);
                    }
                }
            }
            else if (article.dataType == 3) {
                //Subarticle
                checkNoData = false;
                // A sub-article needs a parent id to list its children, so without one it is
                // removed. Otherwise its list is registered once, at the outermost template level.
                if (!wasSubArticle) {
                    if (article.id == null) {
                        return false;
                    }
                    addSubArticleDuplicateInfo(article);
                    wasSubArticle = true;
                }
            }
            else if (article.dataType == 4
                    || article.dataType == 5) {
                //Articles from collection
                checkNoData = false;
                // Only the outermost collection template registers a list. Nested ones are set up
                // per entry by replaceArticleId when a copy gets its id.
                if (!wasSubArticle) {
                    addCollectionDuplicateInfo(article);
                    wasSubArticle = true;
                }
            }
            else if (article.dataType == 6) {
                //cart products
                checkNoData = false;
                // The cart snapshot is taken once per build. Later cart articles share the key and
                // so take further entries from the same list.
                article.duplicateKey = "cart";
                if (!mDataDuplicates.containsKey(article.duplicateKey)) {
                    List<Data> arts = new ArrayList<Data>();
                    List<String> sku = new ArrayList<String>();
                    // Products and their SKUs are stored as two parallel lists, in the same order,
                    // so CartDataDuplicatedItem can hand out the SKU that matches each entry.
                    for (ProductDataItem item : Cart.getInstance().getProducts().getItems()) {
                        arts.add(item.data);
                        sku.add(item.sku);
                    }

                    DataDuplicatedItem ddi = new CartDataDuplicatedItem(arts, sku);
                    mDataDuplicates.put(article.duplicateKey, ddi);
                }
            }
            else if (article.dataType == 7) {
                //parent article
                if (!wasSubArticle) {
                    // Inside a template the parent id is resolved later by replaceArticleId, once
                    // the entry's own id is known.
                    String parentId = mModel.getParentArticleId(article.id);
                    replaceArticleId(article, article.id, parentId);

                    if (article.id == null) {
                        return false;
                    }
                }
            }
            else if (article.dataType == 8) {
                //favorites
                checkNoData = false;
                // Favourites are copied from the model's cache once per build under a fixed key.
                // Every later favourites article on the page draws from that same list.
                article.duplicateKey = "favourite";
                if (!mDataDuplicates.containsKey(article.duplicateKey)) {
                    List<Data> arts = new ArrayList<Data>();
                    for (CacheDataItem item : mModel.getFavorites().getItems()) {
                        arts.add(item.data);
                    }

                    DataDuplicatedItem ddi = new DataDuplicatedItem(arts);
                    mDataDuplicates.put(article.duplicateKey, ddi);
                }
                wasSubArticle = true;
            }
            else if (article.dataType == 9) {
                //search results
                checkNoData = false;
                article.duplicateKey = "search";
                // Search ids without data in the model are skipped, so the list holds only entries
                // that can be shown.
                if (!mDataDuplicates.containsKey(article.duplicateKey)) {
                    List<Data> arts = new ArrayList<Data>();
                    for (String id : mModel.getSearch()) {
                        Data data = mModel.getData(id);
                        if (data != null) {
                            arts.add(data);
                        }
                    }

                    DataDuplicatedItem ddi = new DataDuplicatedItem(arts);
                    mDataDuplicates.put(article.duplicateKey, ddi);
                }
                wasSubArticle = true;
            }
            else if (article.dataType == 10) {
                //selected article
                if (!wasSubArticle) {
                    // Message-box pages take the id of the clicked article. Other pages take the
                    // id from the article's collections, and with no collection the article is
                    // removed.
                    String newId;
                    if (article.page.isMessageBox()) {
                        newId = Environment.getInstance().clickedArticleId;
                    }
                    else {
                        article.resolveCollection(true);
                        if (article.collections.size() == 0) {
                            return false;
                        }

                        newId = mModel.getReplaceCollectionArtId(article.collections);
                    }
                    // After the swap, a missing id or, when enabled, a failed empty-data check
                    // removes the article.
                    replaceArticleId(article, article.id, newId);

                    if (article.id == null || (checkNoData && checkNoDataArticle(article))) {
                        return false;
                    }
                }
                else {
                    checkNoData = false;
                }
            }
            else if (article.dataType == 11) {
                //next article in collection
                if (article.id == null) {
                    return false;
                }
                article.resolveCollection(false);
                if (article.collections.size() == 0) {
                    return false;
                }

                // The next article is looked up from the current id within the first collection
                // only. A null result removes the article.
                String newId = mModel.findNextReadyArticleInCollection(article.id, article.collections.get(0), true);
                replaceArticleId(article, article.id, newId);

                if (article.id == null || (checkNoData && checkNoDataArticle(article))) {
                    return false;
                }
            }
            else if (article.dataType == 12) {
                //previous article in collection
                if (article.id == null) {
                    return false;
                }
                article.resolveCollection(false);
                if (article.collections.size() == 0) {
                    return false;
                }

                String newId = mModel.findPrevReadyArticleInCollection(article.id, article.collections.get(0), true);
                // An empty string from the lookup counts as no previous article, so the article is
                // removed.
                if ("".equals(newId)) {
                    newId = null;
                }
                replaceArticleId(article, article.id, newId);

                if (article.id == null || (checkNoData && checkNoDataArticle(article))) {
                    return false;
                }
            }
            else if (article.dataType == 13) {
                //play item
                String articleId = MediaManager.getInstance().getPlayItemId();
                if (articleId == null) {
                    return false;
                }

                replaceArticleId(article, article.id, articleId);
            }
            else if (article.dataType == 14) {
                //downloaded media
                checkNoData = false;
                article.duplicateKey = "downloaded_media";
                // Downloads are copied from MediaManager's cache once per build under a fixed key.
                if (!mDataDuplicates.containsKey(article.duplicateKey)) {
                    List<Data> arts = new ArrayList<Data>();
                    for (CacheDataItem item : MediaManager.getInstance().getDownloads().getItems()) {
                        arts.add(item.data);
                    }

                    DataDuplicatedItem ddi = new DataDuplicatedItem(arts);
                    mDataDuplicates.put(article.duplicateKey, ddi);
                }
                wasSubArticle = true;
            }
            else if (article.dataType == 15) {
                // Data type 15 is never hidden for empty data. resolveTagValue also skips tag
                // fields for it.
                checkNoData = false;
            }

            if (article.isBrowser) {
                //webview panels
                checkNoData = false;
            }
            // This check runs after all data-type handling above, so it sees the id each case has
            // set.
            if (checkNoData) {
                if (checkNoDataArticle(article)) {
                    return false;
                }
            }

            // Outside templates the tag is resolved now, and text from a text-column tag starts
            // the shared column text.
            if (!wasSubArticle) {
                resolveTagValue(article);
                if (article.tagText != null) {
                    updateTextColumns(article);
                }
            }
            else {
                // Inside templates tag resolution waits for each entry. Cart fields are prepared
                // now: a country field marks credit-card fields visible, and a coupon field is
                // filled with the active coupon code, or null without one.
                if (article.isUserField(FieldName.COUNTRY)) {
                    Cart.getInstance().areCreditCardFieldsVisible = true;
                }
                else if (article.isUserField(FieldName.COUPON)) {
                    Coupon coupon = Cart.getInstance().getActiveCoupon();
                    ((FieldCommon) article.singleUserField).setValue(coupon != null ? coupon.coupon : null);
                }
            }
        }

        // Children are checked only after the element itself passes, and with the flags as changed
        // above. Failed children are gathered first and removed after the loop, because the list
        // cannot change while it is being iterated.
        List<BasePanel> list = new ArrayList<BasePanel>();
        for (BasePanel item : panel.items) {
            if (preBuild(item, checkNoData, wasSubArticle)) {
                continue;
            }

            list.add(item);
        }
        panel.items.removeAll(list);
        return true;
    }

    /**
     * Used after a list entry gets its id, so text columns found in the filled copy join
     * mTextColumns.
     */
    private void updateTextColumnsRecursive(BasePanel panel) {
        if (panel instanceof Article) {
            Article article = (Article) panel;
            updateTextColumns(article);
        }

        for (BasePanel item : panel.items) {
            updateTextColumnsRecursive(item);
        }
    }

    /**
     * Only articles marked as text columns, with tag types 0 or 5 and tag text, take part. The
     * first article with a given key stores the full text. Later ones with the same key continue
     * the text that is left instead of starting over.
     */
    private void updateTextColumns(Article article) {
        if (article.tagText == null || !article.isTextColumn() || (article.tagType != 0 && article.tagType != 5)) {
            return;
        }

        String key = article.id + "%" + article.tagId;
        // Storing the key as duplicateKey lets getDependedKeys find the column when deciding how
        // many template copies to make.
        article.duplicateKey = key;
        if (!mTextColumns.has(key)) {
            mTextColumns.update(key, article.tagText);
        }
    }

    /**
     * Returns false when the caller should remove the element; only the page-container indicator
     * case does that. Runs after layout, so real positions are known.
     */
    private boolean postBuild(BasePanel panel, boolean focus) {
        //PDF position
        if (panel instanceof Article) {
            Article article = (Article) panel;
            // Two PDF pictures side by side, with the same realTop, are merged into one
            // double-width article. The left picture goes in screenPicture and the right one in
            // focusedScreenPicture. The other article keeps width 0 and no picture. Example: A at
            // left 0 and B at left 500, both 500 wide, give A width 1000.
            if (article.tagType == 8 && article.screenPicture != null) {
                Article secondArticle = null;
                for (BasePanel item : article.parent.items) {
                    if (item == article) {
                        continue;
                    }

                    if (item instanceof Article) {
                        Article a = (Article) item;
                        if (a.tagType == 8 && a.screenPicture != null) {
                            if (secondArticle != null) {
                                //don't need to support more than two articles
                                secondArticle = null;
                                break;
                            }

                            secondArticle = a;
                        }
                    }
                }

                if (secondArticle != null && secondArticle.realTop == article.realTop) {
                    //there are second screen picture on this level
                    article.realWidth += secondArticle.realWidth;
                    if (article.realLeft < secondArticle.realLeft) {
                        article.focusedScreenPicture = secondArticle.screenPicture;
                    }
                    else {
                        article.realLeft = secondArticle.realLeft;
                        article.focusedScreenPicture = article.screenPicture;
                        article.screenPicture = secondArticle.screenPicture;
                    }
                    secondArticle.screenPicture = null;
                    secondArticle.realWidth = 0;
                }
            }

            if (article.articleType == 3) {
                switch (article.indicatorType) {
                    case 0:
                        if (mCalcPage.magPageId != -1) {
                            article.indicatorCount = mModel.getMagazinePagesCount(mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
                            article.indicatorPosition = mModel.getMagazinePageNumber(mCalcPage.magPageId, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);

                            // Right-to-left editions with indicator style 0 count from the other
                            // end. Example: count 10 and position 3 become 8.
                            if (article.indicatorStyle == 0 && !mModel.isLeftToRight) {
                                article.indicatorPosition = article.indicatorCount - article.indicatorPosition + 1;
                            }
                        }

                        break;
                    case 1:
                        if (mCalcPage.magPageId != -1) {
                            // Same as case 0, but counted only within the panel's base collection.
                            String collection = panel.baseCollection;
                            article.indicatorCount = mModel.getMagazinePagesCount(mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation, collection);
                            article.indicatorPosition = mModel.getMagazinePageNumber(mCalcPage.magPageId, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation, collection);

                            if (article.indicatorStyle == 0 && !mModel.isLeftToRight) {
                                article.indicatorPosition = article.indicatorCount - article.indicatorPosition + 1;
                            }
                        }

                        break;
                    case 3: {
                        // Without its own link, the indicator follows the page's main
                        // page-container panel, as set in preBuild.
                        if (article.link == -1) {
                            article.link = article.page.mainPanelPage;
                        }

                        Panel linkPanel = article.findPanelByLink();
                        if (linkPanel != null) {
                            article.numberOfParentPanel = linkPanel.numberOfPanel;

                            article.indicatorPosition = 1;
                            article.indicatorCount = linkPanel.items.size();
                            if (article.indicatorCount > 0) {
                                // When the first page docks with align 3, numbering runs
                                // backwards. Example: 5 items and panelPageNumber 2 show position
                                // 4.
                                if (linkPanel.items.get(0).align == 3) {
                                    article.indicatorPosition = article.indicatorCount - linkPanel.panelPageNumber + 1;
                                }
                                else {
                                    article.indicatorPosition = linkPanel.panelPageNumber;
                                }
                            }
                        }

                        // An indicator for one page or none is removed.
                        if (article.indicatorCount <= 1) {
                            return false;
                        }
                        break;
                    }
                    case 4: {
                        // Position and count come as a pair from the model. The boolean is the
                        // only difference between cases 4 and 5; case 7 is case 4 but only runs
                        // when the article has an id.
                        Pair<Integer, Integer> pos = mModel.getArticlePosition(article.id, false);
                        article.indicatorPosition = pos.first;
                        article.indicatorCount = pos.second;
                        break;
                    }
                    case 5: {
                        Pair<Integer, Integer> pos = mModel.getArticlePosition(article.id, true);
                        article.indicatorPosition = pos.first;
                        article.indicatorCount = pos.second;
                        break;
                    }
                    case 7: {
                        if (article.id != null) {
                            Pair<Integer, Integer> pos = mModel.getArticlePosition(article.id, false);
                            article.indicatorPosition = pos.first;
                            article.indicatorCount = pos.second;
                        }
                        break;
                    }
                }
            }
            else {
                // Only the first active element in a subtree takes static focus. Others get
                // dynamic focus, which is chosen later from the command.
                if (focus) {
                    boolean isActive = false;
                    boolean checkLink = false;

                    if (article.link != -1) {
                        //focused:
                        // 1. hyperlink button to this page or to a page of the stack
                        // 2. hyperlink to the panel in this page
                        if (mCalcPage.mainStackItem.isElementLinkToThisPage(article.link, article.id)) {
                            isActive = true;
                            checkLink = true;
                        }
                        else if (Environment.getInstance().getPageStack().isElementLinkToPageOfStack(article.link, article.id)) {
                            isActive = true;
                            checkLink = true;
                        }
                        else if (article.linkTo == 3 || article.command == Command.SCROLL_TO_PANEL) {
                            Panel replaceablePanel = mFixedPagePanels.get(article.link, null);
                            if (replaceablePanel == null && article.page.type == Page.TYPE_DIALOG) {
                                //link to flipper container
                                FlipperContainerView container = ContainerUtils.findFlipper(NewManager.getInstance().getTemplateUIContainer(), article.link);
                                if (container != null) {
                                    article.numberOfParentPanel = container.getPanelNumber();

                                    article.linkToAnotherPage = true;
                                    if (container.getCurrentItemIndex() == article.pageNumber) {
                                        isActive = true;
                                    }
                                    checkLink = true;
                                }
                            }
                            else {
                                //link to any panel
                                Panel linkPanel = article.findPanelByLink();
                                if (linkPanel != null) {
                                    article.numberOfParentPanel = linkPanel.numberOfPanel;
                                }
                                checkLink = true;
                            }
                        }
                        else if (article.linkTo == 1 && article.id != null && article.command != Command.SHOW_HIDE_PANEL &&
                                article.command != Command.SHOW_THEN_HIDE_PANEL && article.command != Command.SHOW_PANEL && article.command != Command.HIDE_PANEL) {
                            //link to the panel showing this article
                            Panel linkPanelBase = article.findPanelByLink();
                            if (linkPanelBase != null) {
                                String articleId = mCalcPage.mainStackItem.getArticleForReplacement(linkPanelBase.id, linkPanelBase.baseArticleId);
                                if (article.id.equals(articleId)) {
                                    isActive = true;
                                }
                            }
                        }
                    }
                    Command commandId;
                    // A command parsed from the tag text, set in layout, takes precedence over the
                    // article's fixed command.
                    if (article.cmdData != null && article.cmdData.command != null) {
                        commandId = article.cmdData.command;
                    }
                    else {
                        commandId = article.command;
                    }

                    switch (commandId) {
                        case SWITCH_PAGE_GROUP:
                            // Group and day/night switches set isActive both ways, so they
                            // override any result from the link checks. TOGGLE_GROUPS and PLUGIN
                            // can only turn it on.
                            if (article.pageNumber == mCalcPage.mainStackItem.group) {
                                isActive = true;
                            }
                            else {
                                isActive = false;
                            }
                            break;
                        case SCROLL_PANEL_LEFT:
                        case SCROLL_PANEL_RIGHT:
                        case SCROLL_PANEL_DOWN:
                        case SCROLL_PANEL_UP: {
                            // Scroll buttons are never focused. They only learn which instance of
                            // the target panel they act on.
                            Panel panelItem = article.findPanelByLink();
                            if (panelItem != null) {
                                article.numberOfParentPanel = panelItem.numberOfPanel;
                            }
                            break;
                        }
                        case TOGGLE_GROUPS:
                            if (mCalcPage.mainStackItem.group > 1) {
                                isActive = true;
                            }
                            break;
                        case SWITCH_BETWEEN_DAY_AND_NIGHT:
                            if (article.pageNumber == Environment.getInstance().group) {
                                isActive = true;
                            }
                            else {
                                isActive = false;
                            }
                            break;
                        case SELECT_FONT: {
                            String fontName = Preferences.getInstance().getFontName();
                            //font name is used as collection value
                            isActive = TextUtils.equals(article.getFirstCollection(), fontName);
                            break;
                        }
                        case PLUGIN:
                            if (article.plugIn != null && article.plugIn.isButtonFocused(article.id, article.plugInParameter)) {
                                isActive = true;
                            }
                            break;
                    }

                    if (isActive) {
                        // Cart entries with a SKU are focused without scrolling.
                        if (checkLink && article.sku == null) {
                            scrollToArticle(article, article.realWidth / 2, article.realHeight / 2);
                        }
                        article.updateStaticFocus(true);
                        // Turning focus off here reaches only this article's children, through the
                        // recursive call below.
                        focus = false;
                    }
                    else {
                        DynamicFocus df = null;
                        switch (commandId) {
                            case TOGGLE_FAVOURITES:
                                df = new DynamicFocus(0, article);
                                break;
                            case HEBREW:
                                df = new DynamicFocus(1, article);
                                break;
                            case MANAGE_PUSHES:
                                df = new DynamicFocus(2, article);
                                break;
                            case PDF_FIT_WIDTH:
                                df = new DynamicFocus(4, article);
                                break;
                            case PDF_FIT_PAGE:
                                df = new DynamicFocus(5, article);
                                break;
                            case SHOW_HIDE_PANEL:
                            case SHOW_PANEL:
                            case HIDE_PANEL:
                                df = new DynamicFocus(6, article);
                                break;
                            case PLAY_BACKGROUND:
                            case PLAY_FOREGROUND:
                            case PLAY_PAUSE:
                            case PLAY_RESUME:
                                df = new DynamicFocus(7, article);
                                break;
                            case DOWNLOAD_MEDIA:
                                df = new DynamicFocus(8, article);
                                break;
                            case SELECT_ARTICLE:
                                df = new DynamicFocus(10, article);
                                break;
                            case TOGGLE_BOOKMARK:
                                df = new DynamicFocus(11, article);
                                break;
                            case SELECT_ANIMATION:
                                df = new DynamicFocus(12, article);
                                break;
                        }

                        // Links to dialog pages and pop pages get dynamic focus. A
                        // checkbox field always uses its own focus type, which overrides any
                        // earlier choice.
                        if (df == null && article.link != -1) {
                            Page openedPage = mModel.findPageById(article.link, mCalcPage.mainStackItem.group, mCalcPage.mainStackItem.orientation);
                            if (openedPage != null) {
                                if (openedPage.type == Page.TYPE_DIALOG) {
                                    df = new DynamicFocus(3, article);
                                }
                                else if (openedPage.isPopPage()) {
                                    df = new DynamicFocus(13, article);
                                }
                            }
                        }
                        if (article.isCheckBoxField()) {
                            df = new DynamicFocus(9, article);
                        }

                        if (df != null) {
                            article.updateDynamicFocus(df);
                        }
                    }
                }
            }
        } else {
            Panel pBase = (Panel) panel;
            // The menu panel's linked article children are handed to the stack item, which holds
            // the menu items.
            if (pBase.id == mCalcPage.mainStackItem.page.menuPanel) {
                List<Article> items = new ArrayList<Article>();
                for (BasePanel item : pBase.items) {
                    if (item instanceof Article && item.link != -1) {
                        items.add((Article) item);
                    }
                }
                mCalcPage.mainStackItem.setMenuPanelItems(items);
            }

            if (pBase.scrollType == Panel.ST_CYCLCAROUSEL || pBase.scrollType == Panel.ST_CENTERFOCUS) {
                //shrinking and centering the panel when its items take less than its width
                int summaryWidth = 0;
                int itemWidth = 0;
                for (BasePanel item : pBase.items) {
                    itemWidth = item.realWidth + item.margin.horizontal();
                    summaryWidth += itemWidth;
                }
                summaryWidth -= itemWidth;

                if (summaryWidth < pBase.realWidth) {
                    pBase.realLeft += (pBase.realWidth - summaryWidth) / 2;
                    pBase.realWidth = summaryWidth;
                }
            }
        }

        // The iterator is used so items can be removed while walking the list.
        Iterator<BasePanel> iterator = panel.items.iterator();
        while (iterator.hasNext()) {
            BasePanel item = iterator.next();
            if (!postBuild(item, focus)) {
                iterator.remove();
            }
        }
        return true;
    }

    /**
     * A small request is met by a cached small or large picture; a large request only by a large
     * one. Each hash is queued once per build. When a small request is later followed by a large
     * one, the queued load is switched to large, or a new large load is added.
     */
    private void checkPicture(ScreenPicture picture, boolean isStatic) {
        final String hash = picture.picture.hash;
        ScreenPicture sc = mCheckedImages.get(hash);
        if (sc == null) {
            boolean needLoad = true;
            if (picture.isSmall) {
                if (NewManager.getInstance().findSmallPicture(hash) != null || NewManager.getInstance().findLargePicture(hash) != null) {
                    needLoad = false;
                }
            } else {
                if (NewManager.getInstance().findLargePicture(hash) != null) {
                    needLoad = false;
                }
            }
            if (needLoad) {
                //not loaded picture -> downloading
                LoadPicture load = new LoadPicture(hash, picture.isSmall, isStatic);
                load.url = picture.picture.url;

                mCalcPage.resultData.pictures.add(load);
            }
            mCheckedImages.put(hash, picture);
        }
        else if (sc.isSmall && !picture.isSmall) {
            //replacing picture by larger picture
            mCheckedImages.put(hash, picture);
            boolean needLoad = true;
            if (NewManager.getInstance().findLargePicture(hash) != null) {
                needLoad = false;
            }

            if (needLoad) {
                // If the small load is still queued, it is raised in place instead of queuing a
                // second download.
                for (LoadPicture load : mCalcPage.resultData.pictures) {
                    if (load.hash.equals(hash)) {
                        load.isSmall = false;
                        return;
                    }
                }

                LoadPicture load = new LoadPicture(hash, picture.isSmall, isStatic);
                load.url = picture.picture.url;

                mCalcPage.resultData.pictures.add(load);
            }
        }
    }

    /**
     * Queues the PDF hash for download when NewManager's findPdfFile returns null for it.
     */
    private void checkPdf(String pdfHash) {
        boolean needLoad = NewManager.getInstance().findPdfFile(pdfHash) != null;
        if (!needLoad) {
            mCalcPage.resultData.pdfFiles.add(pdfHash);
        }
    }

    /**
     * Runs after all sizing. It creates pictures at their final sizes, numbers panel copies, and
     * works out content and scroll sizes from docking. It removes edition buttons that do not
     * apply, places each visible child, and recurses. panelPosition and
     * isSinglePanelInPageContainer carry page-container visibility down the tree.
     */
    private void layout(BasePanel panel, int panelPosition, boolean isSinglePanelInPageContainer) {
        boolean isFullscreenPageContainer = false;
        boolean ownMargins = false;
        boolean isIndicatorAsPicture = false;

        if (panel instanceof Article) {
            Article article = (Article) panel;
            if (article.articleType == 3 && article.indicatorStyle == 2) {
                isIndicatorAsPicture = true;
            }

            if (article.tagPicture != null) {
                // Tag pictures take the article's final size. PDFs (tag type 8) are checked as PDF
                // files, and other tag pictures are checked as non-static.
                article.screenPicture = new ScreenPicture(article.tagPicture, panel.realWidth, panel.realHeight);
                if (article.tagType == 8) {
                    checkPdf(article.screenPicture.picture.hash);
                } else {
                    checkPicture(article.screenPicture, false);
                }
            }
            if (article.tagFocusedPicture != null) {
                article.focusedScreenPicture = new ScreenPicture(article.tagFocusedPicture, panel.realWidth, panel.realHeight);
                checkPicture(article.focusedScreenPicture, false);
            } else if (article.focusedPicture != null) {
                if (isIndicatorAsPicture) {
                    //indicator as picture has own picture size and doesn't depend on panel size
                    article.focusedScreenPicture = new ScreenPicture(article.focusedPicture);
                } else {
                    article.focusedScreenPicture = new ScreenPicture(article.focusedPicture, panel.realWidth, panel.realHeight);
                }
                checkPicture(article.focusedScreenPicture, true);
            }
            // Duplication is finished by the time layout runs, so the list key is cleared.
            article.duplicateKey = null;
            if (article.isCmdTagText) {
                // An OPEN_PAGE command in the tag text is converted against the stack item's
                // article. The article then takes that command's target id, when there is one, and
                // always its link.
                article.cmdData = CmdData.create(article.tagText.toString(), article.id);
                if (article.cmdData != null && article.cmdData.command == Command.OPEN_PAGE) {
                    //Open Page command
                    article.cmdData.convert(mModel, mCalcPage.mainStackItem.article);

                    if (article.cmdData.articleId != null) {
                        article.id = article.cmdData.articleId;
                    }
                    article.link = article.cmdData.link;
                }
            }
        } else {
            Panel containerPanel = (Panel) panel;
            //scrollable panels place their items by own margins
            ownMargins = containerPanel.scrollType > 0 && containerPanel.panelType > 0;
            if (containerPanel.isPageContainer()) {
                //panel.panelPageNumber could be saved
                int savedValue = mStackItem.getSavedScroll(containerPanel.id, containerPanel.baseArticleId);
                if (savedValue != -1) {
                    containerPanel.panelPageNumber = savedValue;
                }
                isFullscreenPageContainer = containerPanel.pagingStyle > 0;
            }
        }
        if (panel.picture != null && panel.screenPicture == null) {
            if (isIndicatorAsPicture) {
                panel.screenPicture = new ScreenPicture(panel.picture);
            } else {
                panel.screenPicture = new ScreenPicture(panel.picture, panel.realWidth, panel.realHeight);
            }
            checkPicture(panel.screenPicture, true);
        }
        if (panel instanceof Panel) {
            Panel containerPanel = (Panel) panel;
            //Common panels
            containerPanel.numberOfPanel = mBuiltBasePanels.get(containerPanel.id, 0) + 1;
            mBuiltBasePanels.put(containerPanel.id, containerPanel.numberOfPanel);

            if (containerPanel.pagingStyle == 2 || containerPanel.duplicateLimit == -1) {
                //width of all panels item can exceed panel width
                //let's adjust width for every item so it to fit
                int visibleItemsCount = panel.items.size();
                if (!containerPanel.isHorizontalPanel() && panel.items.size() > 0) {
                    BasePanel first = panel.items.get(0);
                    if (first.isHorizontal() && first.realWidth > 0) {
                        int fitItemWidth = first.realWidth + first.margin.horizontal();
                        // Starting from the current item count, the count grows while one more
                        // item of the first item's full width still fits. Example: 2 items of 300
                        // in 1000 grow to 3, since 3×300 < 1000 but 4×300 does not fit. Each child
                        // then gets 1000/3 = 333 minus its margins, and its subtree is re-sized.
                        while ((visibleItemsCount + 1) * (fitItemWidth) < containerPanel.realWidth) {
                            visibleItemsCount++;
                        }

                        //for one visible panel width has already calculated early
                        if (visibleItemsCount > 1) {
                            int newItemWidth = containerPanel.realWidth / visibleItemsCount;
                            for (BasePanel child : panel.items) {
                                child.realWidth = newItemWidth - child.margin.horizontal();
                                resolveWidth(child);
                            }
                        }
                    }
                }
            }
        }

        Rect free = null;
        int internalWidth = panel.realWidth;
        int internalHeight = panel.realHeight;
        boolean leftDone = false;
        boolean topDone = false;
        boolean rightDone = false;
        boolean bottomDone = false;
        if (!ownMargins) {
            if (panel instanceof Panel) {
                // Totals used here: items docked top and bottom add heights, left and right add
                // widths, align 4 and floating items count by maximum.
                int dockLeft = 0;
                int dockRight = 0;
                int dockTop = 0;
                int dockBottom = 0;
                int dockWidthCenter = 0;
                int dockWidth = 0;
                int floatingWidth = 0;
                int dockHeight = 0;
                int floatingHeight = 0;

                //Docking algorithm
                List<BasePanel> removed = new ArrayList<BasePanel>();
                boolean removeItems = false;
                for (BasePanel item : panel.items) {
                    //pre-build mode, no need to go through all articles
                    if (removeItems) {
                        mStackItem.preBuild.wereArticlesRemoved = true;
                        removed.add(item);
                        continue;
                    }

                    int width = item.realWidth + item.margin.horizontal();
                    int height = item.realHeight + item.margin.vertical();

                    if (item.isFloating()) {
                        floatingWidth = Math.max(floatingWidth, width);
                        floatingHeight = Math.max(height, floatingHeight);
                        continue;
                    }
                    switch (item.align) {
                        case 0:
                            dockTop += height;
                            dockWidth = Math.max(dockWidth, width);
                            break;
                        case 1:
                            dockBottom += height;
                            dockWidth = Math.max(dockWidth, width);
                            break;
                        case 2:
                            dockLeft += width;
                            dockHeight = Math.max(height, dockHeight);
                            break;
                        case 3:
                            dockRight += width;
                            dockHeight = Math.max(height, dockHeight);
                            break;
                        case 4:
                            dockWidthCenter = Math.max(width, dockWidthCenter);
                            dockHeight = Math.max(height, dockHeight);
                            break;
                    }

                    // In pre-build mode a vertical panel keeps items only until the docked height
                    // plus padding passes its real height. The item that crosses the limit is
                    // kept.
                    if (mStackItem.isPreBuild() && panel.isVerticalPanel()) {
                        if (dockTop + dockBottom + dockHeight + (panel.padding.vertical()) > panel.realHeight) {
                            removeItems = true;
                        }
                    }
                }
                panel.items.removeAll(removed);

                int realWidth = Math.max(Math.max(dockWidth, floatingWidth), dockLeft + dockRight + dockWidthCenter) + panel.padding.horizontal();
                int realHeight = Math.max(floatingHeight, dockTop + dockBottom + dockHeight) + panel.padding.vertical();
                Panel containerPanel = (Panel) panel;
                // Example: docked tops of 300, 300 and 400 with no padding give content height
                // 1000. In a panel of 800, overHeight is 200.
                containerPanel.overWidth = Math.max(realWidth - containerPanel.realWidth, 0);
                containerPanel.overHeight = Math.max(realHeight - containerPanel.realHeight, 0);
                if (containerPanel.isHorizontalPanel() && containerPanel.overWidth > 0) {
                    // A horizontal scroll starts at 0 when left-docked width is at least
                    // right-docked width, otherwise at the far end. A saved scroll, when present,
                    // wins but is clamped to overWidth. The free area widens to the full content.
                    containerPanel.startScroll = (dockLeft >= dockRight ? 0 : containerPanel.overWidth);

                    int savedValue = mStackItem.getSavedScroll(containerPanel.id, containerPanel.baseArticleId);
                    if (savedValue != -1) {
                        containerPanel.startScroll = Math.min(savedValue, containerPanel.overWidth);
                    }
                    internalWidth = realWidth;
                } else if (containerPanel.isVerticalPanel() && containerPanel.overHeight > 0) {
                    // Otherwise a saved scroll, when present, is clamped to overHeight. The free
                    // area grows to the full content height.
                    if (containerPanel.parent == null && containerPanel.page.hasBigHTML) {
                        //for pages with big HTML text panels we need to have start scroll - top
                        containerPanel.startScroll = 0;
                    }
                    else {
                        int savedValue = mStackItem.getSavedScroll(containerPanel.id, containerPanel.baseArticleId);
                        containerPanel.startScroll = (dockTop >= 0 ? 0 : containerPanel.overHeight);
                        if (savedValue != -1) {
                            containerPanel.startScroll = Math.min(savedValue, containerPanel.overHeight);
                        }
                    }

                    internalHeight = realHeight;
                }
            }
            // The free area is in the panel's own coordinates, starting at 0,0. Docked items
            // shrink it from the side they dock to.
            free = new Rect(0, 0, internalWidth, internalHeight);
        }

        int count = panel.items.size();
        List<BasePanel> toRemoving = new ArrayList<BasePanel>();
        for (int i = 0; i < count; ++i) {
            BasePanel item = panel.items.get(i);
            if (item instanceof Article) {
                Article article = (Article) item;
                // Edition and epub buttons need a template or epub URL. DOWNLOAD_EDITION stays
                // only while the item is neither downloaded nor downloading; the other three stay
                // only once it is downloaded. Example: a downloaded edition hides its download
                // button but keeps its open button.
                if (article.command == Command.OPEN_EDITION || article.command == Command.ARCHIVE_EDITION ||
                        article.command == Command.DOWNLOAD_EDITION || article.command == Command.OPEN_EPUB) {
                    article.checkOnTemplateUrl();
                    if (article.templateUrl == null && article.epubUrl == null) {
                        toRemoving.add(item);
                        continue;
                    }

                    boolean isDownloaded;
                    boolean isDownloading;
                    if (article.templateUrl != null) {
                        isDownloaded = NewManager.getInstance().isTemplateDownloaded(article.templateUrl);
                        isDownloading = NewManager.getInstance().isDownloadTemplateInProgress(article.templateUrl.url);
                    } else {
                        isDownloaded = NewManager.getInstance().isEpubDownloaded(article.epubUrl);
                        isDownloading = NewManager.getInstance().isDownloadTemplateInProgress(article.epubUrl.url);
                    }

                    if ((isDownloaded || isDownloading) && article.command == Command.DOWNLOAD_EDITION ||
                            !isDownloaded && article.command != Command.DOWNLOAD_EDITION) {
                        toRemoving.add(item);
                    }
                }
            }
        }
        panel.items.removeAll(toRemoving);
        toRemoving.clear();

        int freeItemsCount = panel.items.size();
        boolean updatePosition = false;
        // Only the outermost fullscreen page container assigns positions. Its children get first
        // 0, middle 1 and last 2, and a lone child is marked single. Nested calls keep the
        // position they were given.
        if (panelPosition < 0 && isFullscreenPageContainer) {
            updatePosition = true;
        }
        for (int i = 0; i < freeItemsCount; ++i) {
            BasePanel item = panel.items.get(i);
            if (updatePosition) {
                if (i == 0) {
                    panelPosition = 0;
                }
                else if (i == freeItemsCount - 1) {
                    panelPosition = 2;
                }
                else {
                    panelPosition = 1;
                }

                if (freeItemsCount == 1) {
                    isSinglePanelInPageContainer = true;
                }
                else {
                    isSinglePanelInPageContainer = false;
                }
            }

            // A link article whose only child is an article of tag type 2 or 3 that has text loses
            // its own text. It becomes tag type 0, so only the child's content is shown.
            if (item instanceof Article && ((Article)item).tagType == 4) {
                Article linkArticle = (Article) item;
                if (item.items.size() == 1) {
                    BasePanel inLinkItem = item.items.get(0);
                    if (inLinkItem instanceof Article) {
                        Article art = (Article)inLinkItem;
                        if ((art.tagType == 2 || art.tagType == 3) && (art.text != null || art.tagText != null)) {
                            linkArticle.tagType = 0;
                            linkArticle.text = "";
                            linkArticle.setTagText("");
                        }
                    }
                }
            }

            // Padding is added only for the first item docked to each side. Example: top padding
            // 10 and two top items of height 100 with no margins give tops 10 and 120.
            int itemPaddingLeft = (leftDone ? 0 : panel.padding.left);
            int itemPaddingTop = (topDone ? 0 : panel.padding.top);
            int itemPaddingRight = (rightDone ? 0 : panel.padding.right);
            int itemPaddingBottom = (bottomDone ? 0 : panel.padding.bottom);

            boolean visible = isPageElementVisible(item, panelPosition, isSinglePanelInPageContainer);
            if (visible) {
                if (ownMargins) {
                    item.realLeft = item.margin.left + itemPaddingLeft;
                    item.realTop = item.margin.top + itemPaddingTop;
                    layout(item, panelPosition, isSinglePanelInPageContainer);
                    continue;
                }

                switch (item.align) {
                    case 0:
                        // Items with align 0 stack down from free.top. Floating items and
                        // alignType 3 items sit at the panel's top-left padding and take up no
                        // free space.
                        if (!item.isFloating() && item.alignType != 3)
                        {
                            item.realLeft = item.margin.left + itemPaddingLeft;
                            item.realTop = free.top + item.margin.top + itemPaddingTop;
                            free.top += item.realHeight + item.margin.vertical() + itemPaddingTop;
                            topDone = true;
                        }
                        else
                        {
                            item.realLeft = item.margin.left + panel.padding.left;
                            item.realTop = item.margin.top + panel.padding.top;
                            // Direct children of the root on a page with negative top are moved
                            // down by that amount.
                            if (item.page.top < 0 && item.parent != null && item.parent.parent == null)
                            {
                                //pages with negative top are shifted back into view
                                item.realTop -= item.page.top;
                            }
                        }
                        break;
                    case 2:
                        if (!item.isFloating() && item.alignType != 3)
                        {
                            item.realTop = free.top + item.margin.top + itemPaddingTop;
                            item.realLeft = free.left + item.margin.left + itemPaddingLeft;
                            free.left += item.realWidth + item.margin.horizontal() + itemPaddingLeft;
                            leftDone = true;
                        }
                        else
                        {
                            item.realLeft = item.margin.left + panel.padding.left;
                            item.realTop = item.margin.top + panel.padding.top;
                        }
                        break;
                    case 1:
                        // Items with align 1 stack up from free.bottom. Floating and alignType 3
                        // items are put against the panel's bottom edge.
                        if (!item.isFloating() && item.alignType != 3)
                        {
                            item.realLeft = item.margin.left + itemPaddingLeft;
                            item.realTop = free.bottom - item.realHeight - item.margin.bottom - itemPaddingBottom;
                            free.bottom -= item.realHeight + item.margin.vertical() + itemPaddingBottom;
                            bottomDone = true;
                        }
                        else
                        {
                            item.realLeft = item.margin.left + panel.padding.left;
                            item.realTop = panel.realHeight - item.realHeight - item.margin.bottom - panel.padding.bottom;
                        }
                        break;
                    case 3:
                        // Items with align 3 stack leftwards from free.right. Floating and
                        // alignType 3 items are put against the panel's right edge.
                        if (!item.isFloating() && item.alignType != 3)
                        {
                            item.realTop = free.top + item.margin.top + itemPaddingTop;
                            item.realLeft = free.right - item.realWidth - item.margin.right - itemPaddingRight;
                            free.right -= item.realWidth + item.margin.horizontal() + itemPaddingRight;
                            rightDone = true;
                        }
                        else
                        {
                            item.realLeft = panel.realWidth - item.realWidth - item.margin.right - panel.padding.right;
                            item.realTop = item.margin.top + panel.padding.top;
                        }
                        break;
                    case 4:
                        // Placed at the current free corner. It then marks every side as done, so
                        // later items get no padding, and it takes up no free space.
                        item.realLeft = free.left + item.margin.left + itemPaddingLeft;
                        item.realTop = free.top + item.margin.top + itemPaddingTop;
                        rightDone = true;
                        bottomDone = rightDone;
                        leftDone = rightDone;
                        topDone = rightDone;
                        break;
                    case 5:
                        item.realLeft = item.margin.left + itemPaddingLeft;
                        // Example: inner height 800 and item height 200 give top 300. Centring
                        // uses the whole inner size, not the remaining free area.
                        item.realTop = (internalHeight - item.realHeight) / 2;
                        break;
                    case 6:
                        item.realTop = free.top + item.margin.top + itemPaddingTop;
                        item.realLeft = (internalWidth - item.realWidth) / 2;
                        break;
                    case 7:
                        item.realTop = (internalHeight - item.realHeight) / 2;
                        item.realLeft = (internalWidth - item.realWidth) / 2;
                        break;
                }

                layout(item, panelPosition, isSinglePanelInPageContainer);
            }
            else
            {
                // A hidden item still takes up its docked space, so its siblings keep the
                // positions they would have beside it. Then it is removed from the panel.
                if (!ownMargins) {
                    switch (item.align) {
                        case 0:
                            free.top += item.realHeight + item.margin.vertical() + itemPaddingTop;
                            topDone = true;
                            break;
                        case 2:
                            free.left += item.realWidth + item.margin.horizontal() + itemPaddingLeft;
                            leftDone = true;
                            break;
                        case 1:
                            free.bottom -= item.realHeight + item.margin.vertical() + itemPaddingBottom;
                            bottomDone = true;
                            break;
                        case 3:
                            free.right -= item.realWidth + item.margin.horizontal() + itemPaddingRight;
                            rightDone = true;
                            break;
                    }
                }

                toRemoving.add(item);
            }
        }
        panel.items.removeAll(toRemoving);
    }

    /**
     * Bits 1, 2 and 4 of visible stand for first, middle and last position in a page container.
     * With regularVisibility a set bit shows the item; without it a set bit hides it. Example:
     * visible 5 with regular visibility shows at positions 0 and 2 and hides at 1. A lone child
     * with visible below 7 is hidden. visible 0 or position -1 means shown.
     */
    private boolean isPageElementVisible(BasePanel item, int panelPosition, boolean isSinglePanelInPageContainer) {
        if (item.visible != 0) {
            if (item.visible < 7 && isSinglePanelInPageContainer) {
                //single panel in full page container
                return false;
            }

            switch (panelPosition) {
                case 0:
                    if (item.regularVisibility) {
                        return (item.visible & 1) > 0;
                    }
                    return (item.visible & 1) == 0;
                case 1:
                    if (item.regularVisibility) {
                        return (item.visible & 2) > 0;
                    }
                    return (item.visible & 2) == 0;
                case 2:
                    if (item.regularVisibility) {
                        return (item.visible & 4) > 0;
                    }
                    return (item.visible & 4) == 0;
            }
        }

        return true;
    }

    /**
     * Returns true when the article should be removed. Commercial, plugin, content-type,
     * presented, skipped-collection, list, cart and tag checks run in that order, and the first
     * one that decides returns.
     */
    private boolean checkNoDataArticle(Article article) {
        //inspection data exist?
        if (!checkCommercialVisibilityFlag(article)) {
            return true;
        }
        if (article.command == Command.PLUGIN) {
            if (article.plugIn == null) {
                return true;
            }
            else {
                // A plugin that hides its button may still ask for data. The fetch request is
                // queued so the button can appear on a later build.
                GMPlugIn.CheckButtonResult result = article.plugIn.showActionButton(article.id, article.plugInParameter);
                if (!result.show) {
                    if (result.fetchRequest != null) {
                        mCalcPage.resultData.addFetchRequest(result.fetchRequest);
                    }
                    return true;
                }
            }
        }
        if (article.id == null) {
            return false;
        }
        if (article.contentType != -1) {
            Data data = mModel.getData(article.id);
            if (data != null) {
                String contentType = data.getTagValue(26);
                if (contentType != null) {
                    try {
                        // Tag 26 holds a 1-based number n, and bit n-1 of contentType must be set.
                        // Example: contentType 5 with value "3" passes, since (5>>2)&1 is 1. Value
                        // "2" fails and the article is removed. A value that is not a number is
                        // logged and ignored.
                        int id = Integer.parseInt(contentType) - 1;
                        int isOk = article.contentType >> id;
                        if ((isOk & 1) == 0) {
                            //content type mismatch
                            return true;
                        }
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (article.skipPresentedArticles && mPresentedArticles.contains(article.id)) {
            return true;
        }
        if (article.skipCollections != null) {
            Data data = mModel.getData(article.id);
            if (data != null && data.belongsToCollection(article.skipCollections)) {
                return true;
            }
        }
        // The inspected tag defaults to the article's tag. Tag 97 is inspected as tag 5, and tag
        // 29 never hides the article.
        int inspectionTag = article.inspectionTag != -1 ? article.inspectionTag : article.tagId;
        switch (inspectionTag) {
            case 97:
                inspectionTag = 5;
                break;
        }
        if (inspectionTag == 29) {
            return false;
        }

        // hideNoData 5 removes the article when its list has entries, and 6 when it is empty or
        // missing. isEmpty may queue more collection parts as a side effect.
        if (article.hideNoData == 5 || article.hideNoData == 6) {
            boolean hasData = false;
            if (article.duplicateKey != null) {
                DataDuplicatedItem item = mDataDuplicates.get(article.duplicateKey);
                if (item != null) {
                    hasData = !item.isEmpty();
                }
            }
            return article.hideNoData == 5 ? hasData : !hasData;
        }
        // hideNoData 8 removes the article when its SKU is in the cart, and 7 when it is not. A
        // SKU error counts as not in the cart.
        if (article.hideNoData == 8 || article.hideNoData == 7) {
            boolean inCart = false;
            Data data = mModel.getData(article.id);
            if (data != null) {
                Data.SkuResponse response = data.getSku();
                if (response.errorMessage == null && Cart.getInstance().hasProduct(response.value)) {
                    inCart = true;
                }
            }

            return article.hideNoData == 8 ? inCart : !inCart;
        }
        if (inspectionTag != -1) {
            switch (article.hideNoData) {
                case 0:
                // Without any secured data in Portal, 0 keeps the article and 4 removes it. With
                // secured data, 0 removes when the tag is secured and 4 when it is not.
                case 4: {
                    boolean hasSecuredData = Portal.getInstance().hasSecuredData();
                    if (hasSecuredData) {
                        boolean hasSecuredTag = false;
                        Data data = mModel.getData(article.id);
                        if (data != null) {
                            hasSecuredTag = Portal.getInstance().isDataSecured(inspectionTag, data);
                        }
                        return (article.hideNoData == 0 ? hasSecuredTag : !hasSecuredTag);
                    }
                    else {
                        return (article.hideNoData != 0);
                    }
                }
                // 3 looks at the value even when secured, while 1 looks only at getTagValue. Both
                // remove the article when there is no value; 2 removes it when there is one. Other
                // values keep it.
                case 3: {
                    boolean hasData = false;
                    Data data = mModel.getData(article.id);
                    if (data != null) {
                        hasData = data.getTagValueEvenIfSecured(inspectionTag) != null;
                    }
                    return !hasData;
                }
                case 1: {
                    boolean hasData = false;
                    Data data = mModel.getData(article.id);
                    if (data != null) {
                        hasData = data.getTagValue(inspectionTag) != null;
                    }
                    return !hasData;
                }
                case 2: {
                    boolean hasData = false;
                    Data data = mModel.getData(article.id);
                    if (data != null) {
                        hasData = data.getTagValue(inspectionTag) != null;
                    }
                    return hasData;
                }
            }
        }

        return false;
    }

    /**
     * Same idea as checkNoDataArticle for panels, checked on baseArticleId. Without a base article
     * only the commercial check applies, and hideNoData 5 and 6 never remove a panel.
     */
    private boolean checkNoDataPanel(Panel panel) {
        //inspection data exist?
        if (!checkCommercialVisibilityFlag(panel)) {
            return true;
        }
        if (panel.hideNoData == 5 || panel.hideNoData == 6) {
            return false;
        }
        if (panel.baseArticleId != null) {
            if (panel.contentType != -1) {
                Data data = mModel.getData(panel.baseArticleId);
                if (data != null) {
                    String contentType = data.getTagValue(26);
                    if (contentType != null) {
                        try {
                            int id = Integer.parseInt(contentType) - 1;
                            int isOk = panel.contentType >> id;
                            if ((isOk & 1) == 0) {
                                //content type mismatch
                                return true;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
            if (panel.hideNoData == 8 || panel.hideNoData == 7) {
                boolean inCart = false;
                Data data = mModel.getData(panel.baseArticleId);
                if (data != null) {
                    Data.SkuResponse response = data.getSku();
                    if (response.errorMessage == null && Cart.getInstance().hasProduct(response.value)) {
                        inCart = true;
                    }
                }

                return (panel.hideNoData == 8 ? inCart : !inCart);
            }
            // hideNoData 3 never removes a panel through tags. 0 and 4 follow the secured-data
            // rule, 1 removes when the tag has no value, and every other value removes when it has
            // one.
            if (panel.hideNoData != 3 && panel.inspectionTag != -1) {
                if (panel.hideNoData == 0 || panel.hideNoData == 4) {
                    boolean hasSecuredData = Portal.getInstance().hasSecuredData();
                    if (hasSecuredData) {
                        boolean hasSecuredTag = false;
                        Data data = mModel.getData(panel.baseArticleId);
                        if (data != null) {
                            hasSecuredTag = Portal.getInstance().isDataSecured(panel.inspectionTag, data);
                        }
                        return (panel.hideNoData == 0 ? hasSecuredTag : !hasSecuredTag);
                    } else {
                        return (panel.hideNoData != 0);
                    }
                }

                boolean hasData = false;
                Data data = mModel.getData(panel.baseArticleId);
                if (data != null && data.getTagValue(panel.inspectionTag) != null) {
                    hasData = true;
                }
                if (panel.hideNoData == 1) {
                    return (!hasData);
                }
                return hasData;
            }
        }

        return false;
    }

    /**
     * Used on a freshly filled list entry. Removed items are not visited further, and kept ones
     * are checked recursively. Articles of data types 1, 3, 4 and 5 are skipped, because their own
     * lists decide on them.
     */
    private void checkNoDataItems(BasePanel panel) {
        List<BasePanel> list = new ArrayList<BasePanel>();

        for (BasePanel item : panel.items) {
            boolean remove;
            if (item instanceof Article) {
                Article article = (Article) item;
                if (article.dataType == 1 || article.dataType == 3 || article.dataType == 4 ||
                        article.dataType == 5) {
                    //data and articles already checked
                    continue;
                }
                remove = checkNoDataArticle(article);
            } else {
                Panel containerPanel = (Panel) item;
                remove = checkNoDataPanel(containerPanel) || !isPanelVisible(containerPanel);
            }

            if (remove) {
                list.add(item);
            }
            else {
                checkNoDataItems(item);
            }
        }

        panel.items.removeAll(list);
    }

    /**
     * A panel with visible 0 is marked dynamic show/hide when its resizeType is 0 or 2 and it is
     * the root or its parent's resizeType is not 1. The flag is only changed for visible 0, so a
     * value set earlier stays.
     */
    private boolean isPanelVisible(Panel panel) {
        boolean isVisible = false;

        if (panel.visible == 0) {
            panel.isDynamicShowHidePanel = (panel.resizeType == 0 || panel.resizeType == 2) && (panel.parent == null || panel.parent.resizeType != 1);
        }

        //dynamic show-hide panels are not checked against the hidden panels list
        if (panel.isDynamicShowHidePanel) {
            isVisible = true;
        }
        else if (!mModel.hiddenPanels.isHidden(panel.id, panel.baseArticleId, panel.baseCollection)) {
            isVisible = true;
        }

        return isVisible;
    }

    /**
     * Bit 0x80 together with regular visibility always hides the element. Each condition bit
     * present adds one test, and meeting any one counts as a fit. Example: bit 0x400 with regular
     * visibility shows the element while favourites are empty and hides it otherwise; without
     * regular visibility this is reversed.
     */
    private boolean checkVisibilityFlag(BasePanel panel) {
        if ((panel.visible & 0x80) > 0 && panel.regularVisibility) {
            return false;
        }

        boolean checkVision = false;
        boolean fit = false;
        if ((panel.visible & 0x200) > 0) {
            checkVision = true;
            if (mModel.getSearch().isEmpty()) {
                fit = true;
            }
        }
        if ((panel.visible & 0x400) > 0) {
            checkVision = true;
            if (mModel.getFavorites().isEmpty()) {
                fit = true;
            }
        }
        if ((panel.visible & 0x2000) > 0) {
            checkVision = true;
            if (MediaManager.getInstance().getDownloads().isEmpty()) {
                fit = true;
            }
        }
        if ((panel.visible & 0x20) > 0) {
            checkVision = true;
            if (Portal.getInstance().isLogged()) {
                fit = true;
            }
        }
        if ((panel.visible & 0x800) > 0) {
            checkVision = true;
            if (NewManager.getInstance().getFacebook() != null && NewManager.getInstance().getFacebook().isSessionOpened()) {
                fit = true;
            }
        }
        // The dual-page test needs a MainPageStackItem. For other stack items this bit is not
        // tested at all.
        if ((panel.visible & 0x1000) > 0 && mStackItem instanceof MainPageStackItem) {
            checkVision = true;
            if (SiblingPages.isDualPage((MainPageStackItem) mStackItem)) {
                fit = true;
            }
        }
        if ((panel.visible & 0x4000) > 0) {
            checkVision = true;
            if (!NewManager.getInstance().isNetworkAvailable()) {
                fit = true;
            }
        }

        boolean finalVisibility;
        if (!checkVision) {
            finalVisibility = true;
        } else if (fit) {
            finalVisibility = panel.regularVisibility;
        } else {
            finalVisibility = !panel.regularVisibility;
        }

        return finalVisibility;
    }

    /**
     * With bit 0x8000, the element depends on a commercial article. It is hidden until that ad is
     * known to be good. An ad not yet known good is queued once in resultData.ads, and a bad ad or
     * missing ad id hides it for good.
     */
    private boolean checkCommercialVisibilityFlag(BasePanel panel) {
        if ((panel.visible & 0x8000) > 0) {
            Article commercialArticle = panel.findCommercialArticle();
            if (commercialArticle != null) {
                resolveTagValue(commercialArticle);
                String adId = commercialArticle.getAdID();
                if (adId == null) {
                    return false;
                }

                LoadAd load = commercialArticle.createLoadAd(adId);
                String key = load.getKey();
                if (NewManager.getInstance().isAdBad(key)) {
                    return false;
                }

                if (!NewManager.getInstance().isAdGood(key)) {
                    //add commercial for loading
                    if (!mCalcPage.resultData.ads.contains(load)) {
                        mCalcPage.resultData.ads.add(load);
                    }
                    return false;
                }

                // When the commercial article is another element, its own empty-data rules also
                // decide. When it is this element, the caller goes on with its own checks.
                if (commercialArticle != panel) {
                    //there are no data in other commercial items
                    boolean remove = checkNoDataArticle(commercialArticle);
                    if (remove) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Two steps. First, user fields in the text are replaced by their values: each field that
     * resolves is removed from userFields so it is not filled again, and fields without a value
     * stay for a later call. Second, tagText is rebuilt from the data tag, so calling this again
     * after an id change refreshes it.
     */
    private void resolveTagValue(Article article) {
        if (article.text != null && article.userFields != null) {
            String text = article.text.toString();
            CharSequence cs = text;
            List<FieldBase> removeList = new ArrayList<FieldBase>();

            Data data;
            if (article.id != null) {
                data = article.page.model.getData(article.id);
            } else {
                data = null;
            }
            boolean hasHtml = false;
            for (FieldBase field : article.userFields) {
                String tagValue = null;
                // Tag fields are not filled for data type 15. A tag field of type 5 makes the
                // finished text parse as HTML.
                if (field instanceof FieldTag && article.dataType != 15) {
                    FieldTag cTag = (FieldTag) field;
                    tagValue = cTag.getTagValue(data);
                    if (cTag.tagType == 5) {
                        hasHtml = true;
                    }
                } else if (field instanceof FieldArticle) {
                    FieldArticle cArticle = (FieldArticle) field;
                    tagValue = cArticle.getArticleValue(article);
                }
                if (tagValue != null) {
                    text = text.replace(field.name, tagValue);
                    cs = text;
                    removeList.add(field);
                }
            }

            if (hasHtml) {
                cs = HtmlFixedParser.fromHtml(text);
            }
            article.text = cs;
            article.userFields.removeAll(removeList);
        }
        article.setTagText(null);

        if (article.id != null && article.tagId != -1) {
            Data data = mModel.getData(article.id);
            if (data != null) {
                String tagValue = null;

                // Under orientation 1, tag 5 first tries tag 98 and falls back to tag 5.
                if (article.tagId == 5 && mCalcPage.mainStackItem.orientation == 1) {
                    tagValue = data.getTagValueEvenIfSecured(98);
                }
                if (tagValue == null) {
                    tagValue = data.getTagValueEvenIfSecured(article.tagId);
                }

                if (tagValue != null) {
                    // Text from text-like articles, of types 0 to 2 with tag types 0 or 5, goes
                    // through the model's field formatting with the base article before display.
                    if ((article.articleType == 2 || article.articleType == 0 ||
                            article.articleType == 1) && (article.tagType == 5 ||
                            article.tagType == 0)) {
                        tagValue = mModel.formatStringWithFields(tagValue, mBaseArticle, null, false);
                    }

                    if (article.tagType == 5 &&
                            article.articleType != 4 && article.articleType != 5) {
                        // HTML is parsed once per id and tag and then reused, with the font style
                        // applied before parsing.
                        String key = article.id + "%" + article.tagId;
                        CharSequence cs = mHtmlTexts.get(key);
                        if (cs == null) {
                            if (article.fontStyle != null) {
                                tagValue = article.fontStyle.applyTextReading(tagValue);
                            }
                            cs = HtmlFixedParser.fromHtml(tagValue, null, new HtmlFixedParser.ListHandler());
                            mHtmlTexts.put(key, cs);
                        }
                        article.setTagText(cs);
                    }
                    else {
                        article.setTagText(tagValue);
                    }
                }
                // For tag 97, the picture already held in tagPicture becomes the focused picture,
                // and tag 5's value is parsed as the normal picture.
                if (article.tagId == 97) {
                    article.tagFocusedPicture = article.tagPicture;
                    tagValue = data.getTagValueEvenIfSecured(5);
                    if (tagValue != null) {
                        article.tagPicture = Picture.create(tagValue.toString());
                    }
                }
            }
        }
    }

    /**
     * Height the children need. Fixed and proportional items use their design height. Data-sized
     * items are measured recursively, and zero-height ones are skipped. Others count as 1. Top and
     * bottom items add up, the rest and floating items count by maximum.
     */
    private int getItemsHeight(BasePanel panel, TextColumns textColumns) {
        int dockTop = 0;
        int dockBottom = 0;
        int dockHeightCenter = 0;
        int floatingHeight = 0;
        for (BasePanel item : panel.items) {
            int h;
            if (item.resizeType == 0 || item.resizeType == 3) {
                h = item.resizeType == 0 ? item.height : item.getProportionallyHeight();
                if (item instanceof Article) {
                    Article article = (Article) item;
                    if (article.tagText != null) {
                        String key = article.id + "%" + article.tagId;
                        // A fixed-height text column takes its share from the copy, so the next
                        // column is measured on the text that is left.
                        if (textColumns.has(key)) {
                            TextPaint paint = article.getTextPaint(mCalcPage.textZoom);
                            CharSequence cs = textColumns.get(key);
                            Pair<CharSequence, CharSequence> pair = Utils.getVisibleText(cs, article.realWidth, h, paint, article.lineSpacing);
                            textColumns.update(key, pair.second);
                        }
                    }
                }
                // The result is not used; the call updates dataHeight and moves text columns on
                // for the item's descendants.
                getDataHeight(item, textColumns);
            } else if (item.resizeType == 1) {
                h = getDataHeight(item, textColumns);
                if (h == 0) {
                    continue;
                }
            } else {
                h = 1;
            }

            h += item.margin.vertical();
            if (item.isFloating()) {
                floatingHeight = Math.max(floatingHeight, h);
            } else if (item.align == 0) {
                dockTop += h;
            } else if (item.align == 1) {
                dockBottom += h;
            } else {
                dockHeightCenter = Math.max(h, dockHeightCenter);
            }
        }

        return Math.max(dockTop + dockBottom + dockHeightCenter, floatingHeight);
    }

    /**
     * Also stores the element's own data height in dataHeight, which recalcHeightAfterDuplicating
     * uses as a minimum. Example: text 120 and children 200 with vertical padding 10 give 210;
     * maxHeight 180 caps it at 180.
     */
    private int getDataHeight(BasePanel panel, TextColumns textColumns) {
        panel.dataHeight = getElementDataHeight(panel, textColumns) + panel.padding.vertical();
        int dataContentHeight = getItemsHeight(panel, textColumns) + panel.padding.vertical();

        int result = Math.max(panel.dataHeight, dataContentHeight);
        if (panel.maxHeight != -1) {
            result = Math.min(result, panel.maxHeight);
        }
        return result;
    }

    private int getElementDataHeight(BasePanel panel, TextColumns textColumns) {
        int height = 0;
        if (panel instanceof Article) {
            Article article = (Article) panel;
            switch (article.articleType) {
                case 0:
                case 1:
                case 2:
                    CharSequence cs = null;
                    if (article.tagText != null || article.text != null) {
                        // Articles with these tag types keep their design height whenever they
                        // have text, instead of being measured.
                        if (article.tagType == 3 || article.tagType == 2 ||
                                article.tagType == 4 || article.tagType == 6 ||
                                article.tagType == 8) {
                            height = article.height;
                        }
                    }

                    if (article.tagText != null) {
                        switch (article.tagType) {
                            case 0:
                            case 5:
                                cs = article.tagText;
                                String key = article.id + "%" + article.tagId;
                                if (textColumns.has(key)) {
                                    cs = textColumns.get(key);
                                }
                                break;
                        }
                    }

                    if (cs == null) {
                        cs = article.text;
                    }
                    int textHeight = 0;
                    int imageHeight = 0;

                    if (cs != null) {
                        TextPaint paint = article.getTextPaint(mCalcPage.textZoom);
                        switch (article.rotation) {
                            case 90:
                            case 270:
                                textHeight = article.height;
                                break;
                            default:
                                // Text is measured at the article's real width minus padding.
                                // Rotated text by 90 or 270 uses the design height.
                                int internalWidth = article.realWidth - article.padding.horizontal();
                                textHeight = Utils.getTextHeight(cs, internalWidth, paint, article.lineSpacing);
                                break;
                        }
                    }
                    if (article.tagPicture != null && article.tagPicture.width > 0 && article.tagPicture.height > 0) {
                        switch (article.rotation) {
                            case 90:
                            case 270:
                                // Example: a 400×300 picture at real width 200 needs 150, or 266
                                // when rotated, because the ratio is inverted.
                                imageHeight = (int) ((float) article.tagPicture.width / article.tagPicture.height * article.realWidth);
                                break;
                            default:
                                imageHeight = (int) ((float) article.tagPicture.height / article.tagPicture.width * article.realWidth);
                                break;
                        }
                    }
                    if (height == 0) {
                        height = Math.max(textHeight, imageHeight);
                    }
                    break;
                case 3:
                case 4:
                case 6:
                case 9:
                case 10:
                    height = article.height;
                    break;
                case 5:
                    // Ads take their resolved ad height, scaled to screen pixels.
                    height = (int) (article.resolveAdSize().getHeight() * Utils.sDimensionScale);
                    break;
            }
        }

        return height;
    }

    /**
     * Items that report isHorizontal, or have align 7, take their own width: fixed, a percentage
     * of the panel, or data width. Other items share what is left, scaled by the panel's zoom.
     * Inside page containers and zoom panels every item shares. Example: panel 1000 with a 30%
     * item gives it 300, and a following fill item gets 700 minus margins.
     */
    private void resolveWidth(BasePanel panel) {
        int internalWidth = panel.realWidth - panel.padding.horizontal();
        int freeWidth = internalWidth;
        boolean horizontal = panel.isPageContainer() || panel.scrollType == Panel.ST_ZOOMPANEL;
        // The flag `vertical` holds isHorizontalPanel(). When it is set, widths are not taken from
        // the free width and data widths are not clamped.
        boolean vertical = panel.isHorizontalPanel();
        int scale = 100;

        if (panel instanceof Panel) {
            Panel pBase = (Panel) panel;
            scale = pBase.getZoom();
        }

        for (BasePanel item : panel.items) {
            // Data width is clamped to the free width less margins, unless the flag `vertical` is
            // set.
            if (item.widthType == 2) {
                item.realWidth = getDataWidth(item);
                if (!vertical) {
                    item.realWidth = Math.min(item.realWidth, freeWidth - item.margin.horizontal());
                }
            }

            if (!horizontal && (item.isHorizontal() || item.align == 7)) {
                if (item.widthType != 2) {
                    if (item.widthType == 0) {
                        item.realWidth = item.width;
                    } else {
                        item.realWidth = (int) (panel.realWidth * item.width / 100.0F);
                    }
                }
                if (!vertical && !item.isFloating()) {
                    freeWidth -= item.realWidth + item.margin.horizontal();
                }

                if (item.align == 7 && item.realWidth > internalWidth) {
                    item.realWidth = internalWidth;
                }
            } else if (item.widthType != 2) {
                // Fill items get the free width left at their turn, so their order against
                // fixed-width items matters. Example: zoom 200 with 500 free gives 1000 minus
                // margins.
                item.realWidth = (int) (freeWidth * (scale / 100.0F)) - item.margin.horizontal();
            }
            item.realWidth = Math.max(item.realWidth, 0);
            resolveWidth(item);
        }
    }

    /**
     * Larger of the element's own measured width and its children's widths, each with horizontal
     * padding added.
     */
    private int getDataWidth(BasePanel panel) {
        int dataWidth = getElementDataWidth(panel) + panel.padding.horizontal();
        int contentWidth = getItemsWidth(panel) + panel.padding.horizontal();
        return Math.max(dataWidth, contentWidth);
    }

    private int getElementDataWidth(BasePanel panel) {
        int width = 0;

        if (panel instanceof Article) {
            Article article = (Article) panel;
            switch (article.articleType) {
                case 0:
                case 1:
                case 2:
                    CharSequence cs;
                    if (article.tagText != null && (article.tagType == 0 || article.tagType == 5)) {
                        cs = article.tagText;
                    } else {
                        cs = article.text;
                    }
                    if (cs != null) {
                        TextPaint paint = article.getTextPaint(mCalcPage.textZoom);
                        // Text widths are measured with the paint at the page's current text zoom.
                        width = Utils.getTextWidth(cs, paint);
                    }
                    break;
                case 3:
                case 5:
                case 6:
                case 9:
                case 10:
                    width = article.width;
                    break;
            }
        }

        return width;
    }

    /**
     * Items with align 2 or 3 add their widths side by side. Others and floating items count by
     * maximum. Percentage-width items count as 1, since their width depends on the parent.
     */
    private int getItemsWidth(BasePanel panel) {
        int dockLeft = 0;
        int dockWidthCenter = 0;
        int floatingWidth = 0;
        for (BasePanel item : panel.items) {
            int itemWidth;
            if (item.widthType == 0) {
                itemWidth = item.width;
            } else if (item.widthType == 1) {
                itemWidth = 1;
            } else {
                itemWidth = getDataWidth(item);
            }
            itemWidth += item.margin.horizontal();

            if (item.isFloating()) {
                floatingWidth = Math.max(floatingWidth, itemWidth);
            } else if (item.align == 2 || item.align == 3) {
                dockWidthCenter += itemWidth;
            } else {
                dockLeft = Math.max(dockLeft, itemWidth);
            }
        }

        return Math.max(dockLeft + dockWidthCenter, floatingWidth);
    }

    /**
     * Sets each child's realHeight from the parent's height, recursing. Unless the panel scrolls
     * vertically, children are clamped to the remaining free height. toAdjust is one shared copy
     * of the text columns, so columns met in tree order take text one after another without
     * touching mTextColumns.
     */
    private void resolveHeight(BasePanel panel, TextColumns toAdjust) {
        int internalHeight = panel.realHeight - panel.padding.vertical();
        int freeHeight = internalHeight;
        boolean isVertical = panel instanceof Panel && panel.isVerticalPanel();

        for (BasePanel item : panel.items) {
            int allowableHeight = item.isFloating() ? internalHeight : freeHeight;
            allowableHeight -= item.margin.vertical();

            if (item.isVertical() || item.align == 7) {
                if (item.resizeType == 2) {
                    // Example: design height 1000 shown at 800 turns a 250 item into 200.
                    item.realHeight = panel.realHeight * item.height / panel.height;
                } else {
                    if (item.resizeType == 1) {
                        item.realHeight = getDataHeight(item, toAdjust.makeCopy());
                        // A data-sized item with no content is skipped entirely: no free height
                        // taken, no text-column share, no recursion.
                        if (item.realHeight == 0) {
                            continue;
                        }
                    } else if (item.resizeType == 3) {
                        item.realHeight = item.getProportionallyHeight();
                    } else {
                        item.realHeight = item.height;
                    }
                }
                if (!isVertical && item.realHeight > allowableHeight) {
                    item.realHeight = Math.max(0, allowableHeight);
                }

                // Every non-floating item of this kind takes up free height, except a data-sized
                // item inside a vertically scrolling data-sized panel.
                if ((!isVertical || item.resizeType != 1 || panel.resizeType != 1) && !item.isFloating()) {
                    freeHeight -= item.realHeight + item.margin.vertical();
                    freeHeight = Math.max(0, freeHeight);
                }
            } else if (isVertical && panel.resizeType == 1) {
                // In a vertically scrolling data-sized panel, other items use their data height
                // but never less than the space allowed.
                item.realHeight = getDataHeight(item, toAdjust.makeCopy());
                if (item.realHeight < allowableHeight) {
                    item.realHeight = allowableHeight;
                }
            } else if (item.resizeType == 0 || item.resizeType == 3) {
                item.realHeight = item.resizeType == 0 ? item.height : item.getProportionallyHeight();
                if (!isVertical && item.realHeight > allowableHeight) {
                    item.realHeight = Math.max(0, allowableHeight);
                }
            } else {
                item.realHeight = allowableHeight;
            }

            if (item instanceof Article) {
                Article article = (Article) item;
                if (article.tagText != null) {
                    String key = article.id + "%" + article.tagId;
                    // The column takes the text that fits its final height from toAdjust, so a
                    // following column measures only the remainder.
                    if (toAdjust.has(key)) {
                        TextPaint paint = article.getTextPaint(mCalcPage.textZoom);
                        Pair<CharSequence, CharSequence> pair = Utils.getVisibleText(toAdjust.get(key), article.realWidth, article.realHeight, paint, article.lineSpacing);
                        toAdjust.update(key, pair.second);
                    }
                }
            }
            resolveHeight(item, toAdjust);
        }
    }

    /**
     * Runs after duplication. Data-sized items now take their height from their real children, and
     * never less than the dataHeight stored earlier. Panels left with no children collapse to 0,
     * while childless articles keep their height. Text columns are not touched here.
     */
    private void recalcHeightAfterDuplicating(BasePanel panel) {
        int internalHeight = panel.realHeight - panel.padding.vertical();
        int freeHeight = internalHeight;
        boolean isVertical = panel instanceof Panel && ((Panel) panel).isVerticalPanel();

        for (BasePanel item : panel.items) {
            int allowableHeight = freeHeight - item.margin.vertical();

            if (item.isVertical() || item.align == 7) {
                if (item.resizeType == 1) {
                    if (item.items.size() > 0) {
                        item.realHeight = Math.max(resolveItemsHeightAfterDuplicating(item), 0);
                        item.realHeight = Math.max(item.realHeight, item.dataHeight);
                    }
                    else if (item instanceof Panel) {
                        item.realHeight = 0;
                    }
                }

                if ((!isVertical || item.resizeType != 1 || panel.resizeType != 1) && !item.isFloating()) {
                    freeHeight -= item.realHeight + item.margin.vertical();
                    freeHeight = Math.max(0, freeHeight);
                }
            } else if (isVertical && panel.resizeType == 1) {
                if (item.items.size() > 0) {
                    item.realHeight = Math.max(resolveItemsHeightAfterDuplicating(item), 0);
                    if (item.realHeight < allowableHeight) {
                        item.realHeight = allowableHeight;
                    }
                }
            } else if (item.resizeType == 0 || item.resizeType == 3) {
                item.realHeight = item.resizeType == 0 ? item.height : item.getProportionallyHeight();
                if (!isVertical && item.realHeight > allowableHeight) {
                    item.realHeight = Math.max(0, allowableHeight);
                }
            } else {
                item.realHeight = allowableHeight;
            }
            recalcHeightAfterDuplicating(item);
        }
    }

    /**
     * Height of the children as they are now. An item whose items were all removed counts as 0,
     * unless it is an article with tag text or has resizeType 0. Zero-height items add no margins.
     * An article with a picture needs at least the picture's aspect height at its width.
     */
    private int resolveItemsHeightAfterDuplicating(BasePanel panel) {
        int dockTop = 0;
        int dockBottom = 0;
        int dockHeightCenter = 0;
        int floatingHeight = 0;

        int articleImageMinHeight = 0;
        if (panel instanceof Article) {
            Article article = (Article) panel;
            if (article.tagPicture != null && article.tagPicture.width > 0 && article.tagPicture.height > 0) {
                articleImageMinHeight = (int) ((float) article.tagPicture.height / article.tagPicture.width * article.realWidth);
            }
        }

        for (BasePanel item : panel.items) {
            int h;
            if (item.resizeType == 1 && item.items.size() > 0) {
                h = resolveItemsHeightAfterDuplicating(item);
            }
            else if (item.items.size() == 0 && item.items.size() != item.itemsCount) {
                //all items were removed
                //hide them
                h = 0;
                if (item instanceof Article && ((Article) item).tagText != null) {
                    h = item.realHeight;
                }

                if (item.resizeType == 0) {
                    h = item.realHeight;
                }
            }
            else {
                h = item.realHeight;
            }
            if (h > 0) {
                h += item.margin.vertical();
            }

            if (item.isFloating()) {
                floatingHeight = Math.max(floatingHeight, h);
            }
            else if (item.align == 0) {
                dockTop += h;
            }
            else if (item.align == 1) {
                dockBottom += h;
            }
            else {
                dockHeightCenter = Math.max(h, dockHeightCenter);
            }
        }

        return Math.max(articleImageMinHeight, Math.max(dockTop + dockBottom + dockHeightCenter, floatingHeight));
    }

    /**
     * Walks up from the focused article, adding each level's offset, until the first ancestor that
     * can scroll. Example: item at 900 in a horizontal panel 600 wide starts the scroll at 600,
     * clamped to overWidth. Page containers switch to the item's page, and carousels scroll to its
     * index.
     */
    private void scrollToArticle(BasePanel item, int parentDeltaX, int parentDeltaY) {
        if (item.parent == null) {
            return;
        }

        if (item.parent instanceof Article) {
            Article article = (Article) item.parent;
            // A parent article without its own id that shows the base article stops the walk, and
            // nothing is scrolled.
            if (!article.hasBaseId && article.id != null && article.id.equals(mBaseArticle)) {
                return;
            }
        }

        if (item.parent instanceof Panel) {
            Panel panel = (Panel) item.parent;

            // Root panels of pages with type up to TYPE_DIALOG, and panels with scrollToFocused
            // off, stop the walk without scrolling.
            if ((panel.parent == null && panel.page.type <= Page.TYPE_DIALOG) || !panel.scrollToFocused) {
                return;
            }

            if (panel.isScrollContainer()) {
                if (panel.isHorizontalPanel()) {

                    int itemPos = item.realLeft + parentDeltaX;
                    panel.startScroll = itemPos - panel.realWidth / 2;
                    if (panel.startScroll < 0) {
                        panel.startScroll = 0;
                    } else if (panel.startScroll > panel.overWidth) {
                        panel.startScroll = panel.overWidth;
                    }
                    return;
                } else if (panel.isVerticalPanel()) {
                    int itemPos = item.realTop + parentDeltaY;
                    panel.startScroll = itemPos - panel.realHeight / 2;
                    if (panel.startScroll < 0) {
                        panel.startScroll = 0;
                    } else if (panel.startScroll > panel.overHeight) {
                        panel.startScroll = panel.overHeight;
                    }
                    return;
                }
            } else if (panel.isPageContainer()) {
                panel.panelPageNumber = panel.items.indexOf(item) + 1;
                return;
            }
            else if (panel.isCarousel())
            {
                panel.startScroll = panel.items.indexOf(item);
                return;
            }
        }

        // The delta moves to parent coordinates by adding this item's own position. The first call
        // passes half the article's size, so the article's centre is what gets centred.
        scrollToArticle(item.parent, item.realLeft + parentDeltaX, item.realTop + parentDeltaY);
    }

    /**
     * Used when a template copy or replaced panel gets its real id. Besides swapping ids,
     * needUpdate sets up nested lists, resolves selected and parent ids, and refreshes tag values.
     * Once a nested list is registered, needUpdate is turned off for that subtree, so its items
     * wait for their own duplication. Panels always take newId, unlike the three-argument form.
     */
    private void replaceArticleId(BasePanel panel, String oldId, String newId, boolean needUpdate) {
        if (panel instanceof Article) {
            Article article = (Article) panel;
            if (article.id == null || oldId != null && oldId.equals(article.id)) {
                article.id = newId;
            }
            if (article.dataType == 1) {
                if (article.plugIn != null && article.plugIn.isDataPlugin()) {
                    if (needUpdate) {
                        addPluginDuplicateInfo(article);
                    }
                    needUpdate = false;
                }
            }
            else if (newId != null && article.dataType == 3) {
                if (needUpdate) {
                    addSubArticleDuplicateInfo(article);
                    needUpdate = false;
                }
            }
            else if (newId != null && (article.dataType == 4 || article.dataType == 5)) {
                if (needUpdate) {
                    addCollectionDuplicateInfo(article);
                    needUpdate = false;
                }
            }
            else if (newId != null && article.dataType == 10) {
                //selected article
                if (needUpdate) {
                    if (article.page.isMessageBox()) {
                        article.id = Environment.getInstance().clickedArticleId;
                    }
                    else {
                        article.resolveCollection(true);
                        article.id = mModel.getReplaceCollectionArtId(article.collections);
                    }

                    // The resolved id replaces newId, so descendants inherit it, and the article
                    // becomes plain data and is not resolved again.
                    article.dataType = 0;
                    newId = article.id;
                }
            }
            else if (article.dataType == 7) {
                //parent article
                if (needUpdate) {
                    article.id = mModel.getParentArticleId(article.id);
                    article.dataType = 0;
                    newId = article.id;
                }
            }

            if (needUpdate) {
                resolveTagValue(article);
            }
        } else {
            Panel containerPanel = (Panel) panel;
            containerPanel.baseArticleId = newId;
        }

        for (BasePanel item : panel.items) {
            replaceArticleId(item, oldId, newId, needUpdate);
        }
    }

    /**
     * Only changes ids that are null or equal to oldId, for articles and panels alike. With a null
     * oldId only null ids change. No lists or tag values are touched.
     */
    private void replaceArticleId(BasePanel panel, String oldId, String newId) {
        if (panel instanceof Article) {
            Article article = (Article) panel;
            if (article.id == null || (oldId != null && oldId.equals(article.id))) {
                article.id = newId;
            }
        } else {
            Panel containerPanel = (Panel) panel;
            if (containerPanel.baseArticleId == null || (oldId != null && oldId.equals(containerPanel.baseArticleId))) {
                containerPanel.baseArticleId = newId;
            }
        }

        for (BasePanel item : panel.items) {
            replaceArticleId(item, oldId, newId);
        }
    }

    /**
     * Returns false when the caller should remove the element. A text-column article takes the
     * text that fits its size. A list article takes the next entry that passes the empty-data
     * checks. A panel is filled with copies of its last non-static item until the lists and
     * columns it depends on run out, or a count or space limit is hit.
     */
    private boolean resolveDuplicates(BasePanel panel) {
        if (panel instanceof Article) {
            Article article = (Article) panel;
            String key = article.id + "%" + article.tagId;
            if (mTextColumns.has(key)) {
                //text column - one article for the page
                CharSequence cs = mTextColumns.get(key);
                if (cs != null) {
                    TextPaint paint = article.getTextPaint(mCalcPage.textZoom);
                    // Example: 30 lines of text in an article fitting 12 shows 12, and 18 are left
                    // for the next column. wrapToHeight is set only when text was both shown and
                    // left over.
                    Pair<CharSequence, CharSequence> pair = Utils.getVisibleText(cs, article.realWidth, article.realHeight, paint, article.lineSpacing);

                    mTextColumns.update(key, pair.second);
                    article.setTagText(pair.first);
                    article.wrapToHeight = pair.first.length() > 0 && pair.second.length() > 0;
                } else {
                    //no more text for this column -> hide article
                    article.setTagText("");
                }
            } else if (article.duplicateKey != null && mDataDuplicates.containsKey(article.duplicateKey)) {
                //data list
                DataDuplicatedItem duplItem = mDataDuplicates.get(article.duplicateKey);
                if (duplItem == null || duplItem.isEmpty()) {
                    //no more data -> delete article
                    return false;
                }
                if (article.dataType != 2) {
                    article.dataType = 0;
                }

                // With hideNoData 5 or 6 the article takes no entry. It only checks whether the
                // list is empty, after refreshing itself with its current id.
                if (article.hideNoData == 6 || article.hideNoData == 5) {
                    //we don't need present article from data list
                    //we need check, whether data list nonempty
                    replaceArticleId(article, article.id, article.id, true);
                    if (checkNoDataArticle(article)) {
                        //data list doesn't contain data, that satisfies condition
                        return false;
                    }
                }
                else {
                    //update article, check there are presented data
                    String oldId = article.id;
                    String newId = null;
                    // Entries that fail the empty-data check are used up and dropped. For cart
                    // lists the entry's SKU is set first, so SKU-based checks see it.
                    while (!duplItem.isEmpty()) {
                        Data data = duplItem.getNextData();
                        article.id = data.id;
                        if (duplItem instanceof CartDataDuplicatedItem) {
                            CartDataDuplicatedItem cartItem = (CartDataDuplicatedItem) duplItem;
                            article.setSku(cartItem.currentSku);
                        }
                        if (!checkNoDataArticle(article)) {
                            newId = data.id;
                            break;
                        }
                    }

                    if (newId == null) {
                        //no more data -> delete article
                        return false;
                    }

                    // The old id is put back so replaceArticleId finds the descendants that share
                    // it, then the whole subtree moves to the entry's id and resolves its tags.
                    article.id = oldId;
                    replaceArticleId(article, article.id, newId, true);
                    mPresentedArticles.add(newId);
                }

                // The filled copy has new content, so its empty children are pruned, its columns
                // registered, and its size recomputed. For data-sized articles height comes from
                // the data.
                checkNoDataItems(article);
                updateTextColumnsRecursive(article);
                resolveWidth(article);
                if (article.resizeType == 1 &&
                        (article.isVertical() || article.align == 7 || article.align == 4)) {
                    article.realHeight = getDataHeight(article, mTextColumns.makeCopy());
                }
                resolveHeight(article, mTextColumns.makeCopy());
            }
            // The first such article to run records itself as the linked panel's article, since
            // later ones see a replacement already present.
            if (article.linkTo == 1 && article.id != null && article.command != Command.SHOW_HIDE_PANEL && article.command != Command.SCROLL_TO_PANEL &&
              article.command != Command.SCROLL_PANEL_LEFT && article.command != Command.SCROLL_PANEL_RIGHT && article.command != Command.SHOW_PANEL && article.command != Command.HIDE_PANEL) {
                //update article ID for panel inside link
                Panel linkPanel = article.findPanelByLink();
                if (linkPanel != null) {
                    String articleId = mCalcPage.mainStackItem.getArticleForReplacement(linkPanel.id, linkPanel.baseArticleId);
                    if (articleId == null) {
                        mCalcPage.mainStackItem.replacePanelArticle(linkPanel.id, linkPanel.baseArticleId, article.id);
                    }
                }
            }

            List<BasePanel> list = new ArrayList<BasePanel>();
            // Children are handled after the article's own id is settled, so their lists and
            // columns use it.
            for (int i = 0; i < panel.items.size(); i++) {
                BasePanel item = panel.items.get(i);
                if (resolveDuplicates(item)) {
                    continue;
                }

                list.add(item);
            }
            panel.items.removeAll(list);
        }
        else {
            Panel p = (Panel) panel;
            // Stack-item replacements for this panel are applied to its children with full
            // updates, since preBuild left them for this point.
            String articleId = mCalcPage.mainStackItem.getArticleForReplacement(p.id, p.baseArticleId);
            if (articleId != null){
                for (BasePanel item : p.items) {
                    replaceArticleId(item, p.baseArticleId, articleId, true);
                }
            }

            BasePanel last = null;
            if (p.pagingStyle > 0) {
                //the last non-static item is the template for duplicating
                for (int i = p.items.size() - 1; last == null && i >= 0; i--) {
                    last = panel.items.get(i);

                    if (p.panelType != Panel.PT_MAP && last.isFloating() || last.alignType == 3) {
                        last = null;
                    }
                }
            }

            List<BasePanel> list = new ArrayList<BasePanel>();
            for (int i = 0; i < panel.items.size(); i++) {
                BasePanel item = panel.items.get(i);
                if (item == last) {
                    continue;
                }

                if (resolveDuplicates(item)) {
                    continue;
                }

                list.add(item);
            }
            panel.items.removeAll(list);
            if (last != null) {
                // duplicateLimit 0 or below means no count limit. -1, or pagingStyle 2, also stops
                // when no space remains for another item.
                int count = p.duplicateLimit;
                boolean processBySize = (p.pagingStyle == 2 || count == -1);

                if (count <= 0) {
                    count = Integer.MAX_VALUE;
                }

                //Sets of keys (data lists and text columns) for dependent items
                final Set<String> ids = new HashSet<String>();
                final Set<String> collections = new HashSet<String>();

                getDependedKeys(last, ids, collections);

                // Each dependent list sets externalCollection to the first of its collections with
                // a next part above 0, so with several lists the last one checked wins.
                if (p.pagingStyle == 3) {
                    //choose external collection
                    for (String id : ids) {
                        DataDuplicatedItem item = mDataDuplicates.get(id);
                        if (item != null && item.collections != null) {
                            for (String s : item.collections) {
                                int next = mModel.getNextCollectionPart(s);
                                if (next > 0) {
                                    p.externalCollection = s;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (last instanceof Article) {
                    Article article = (Article) last;
                    //subarticles are duplicated as one item, without additional duplicating
                    if (article.dataType == 3) {
                        collections.clear();
                    }
                }

                panel.items.remove(last);

                // Each pass copies the template and fills it. A copy that finds no data is dropped
                // but the loop keeps going until every list and column is finished, and count
                // drops only for added copies. Example: limit 3 with 5 entries adds 3 copies and
                // leaves 2 entries unused.
                while (count > 0 && !dataFinished(ids, collections)) {
                    BasePanel item = last.makeCopy();
                    if (resolveDuplicates(item)) {
                        boolean needUpdateText = true;
                        boolean removeItem = false;
                        if (item instanceof Article) {
                            Article a = (Article) item;
                            if (a.duplicateKey != null && mDataDuplicates.containsKey(a.duplicateKey)) {
                                // List articles were already re-sized inside resolveDuplicates, so
                                // only copies driven by text columns are re-sized here.
                                needUpdateText = false;
                            }
                            if (a.duplicateKey == null) {
                                removeItem = checkNoDataArticle(a);
                                if (!removeItem) {
                                    //if article is OK -> check subArticles
                                    checkNoDataItems(a);
                                }
                            }
                        }

                        if (!removeItem){
                            if (needUpdateText) {
                                updateTextColumnsRecursive(item);
                                if (last.resizeType == 1 && last.isVertical()) {
                                    item.realHeight = getDataHeight(item, mTextColumns.makeCopy());
                                }
                                resolveWidth(item);
                                resolveHeight(item, mTextColumns.makeCopy());
                            }
                            panel.items.add(item);
                            if (processBySize) {
                                if (!isThereAvailableSpaceForMoreItem((Panel)panel)) {
                                    break;
                                }
                            }
                            count--;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only standard panels are limited. The last item counts double so another one of its size
     * would still fit. Example: height 1000 with items of 300: after two, 300 + 600 fits; after
     * three, 300 + 300 + 600 = 1200 does not, so duplication stops with three.
     */
    private boolean isThereAvailableSpaceForMoreItem(Panel panel) {
        boolean result = true;
        if (panel.panelType == Panel.PT_STANDART) {
            //for last item we need double size
            //to avoid empty space for next item
            int internalWidth = panel.realWidth;
            int internalHeight = panel.realHeight;

            int count = panel.items.size();
            for (int i = 0; i < count; ++i) {
                BasePanel item = panel.items.get(i);

                int width = item.realWidth + item.margin.horizontal();
                int height = item.realHeight + item.margin.vertical();

                if (i == count - 1) {
                    width *= 2;
                    height *= 2;
                }

                switch (item.align) {
                    case 2:
                    case 3:
                        internalWidth -= width;
                        break;
                    case 0:
                    case 1:
                        internalHeight -= height;
                        break;
                    case 4:
                        internalWidth -= width;
                        internalHeight -= height;
                        break;
                }
            }

            if (internalWidth < 0 || internalHeight < 0) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Collects the keys a template depends on. Articles of data type 1 or more with a key add a
     * list key and stop the descent, because nested lists belong to each copy. Plain articles
     * whose key is a registered text column add a column key.
     */
    private void getDependedKeys(BasePanel panel, Set<String> ids, Set<String> collections) {
        if (panel instanceof Article) {
            Article article = (Article)panel;
            if (article.duplicateKey != null) {
                if (article.dataType >= 1) {
                    ids.add(article.duplicateKey);
                    return;
                }

                if (article.duplicateKey != null && mTextColumns.has(article.duplicateKey)) {
                    collections.add(article.duplicateKey);
                }
            }
        }

        for (BasePanel item : panel.items) {
            getDependedKeys(item, ids, collections);
        }
    }

    /**
     * True only when every column's remaining text is empty and every list is empty. isEmpty may
     * queue the next collection part on the way.
     */
    private boolean dataFinished(Set<String> ids, Set<String> collections) {
        for (String key : collections) {
            CharSequence text = mTextColumns.get(key);
            if (text.length() > 0) {
                return false;
            }
        }

        for (String key : ids) {
            IData item = mDataDuplicates.get(key);
            if (!item.isEmpty()) {
                return false;
            }
        }
        return  true;
    }

    /**
     * The key joins the plugin class's simple name, the article id and any parameter, so each
     * distinct call gets one list per build. When collections are checked, an empty list asks for
     * more parts in hour-glass mode.
     */
    private boolean addPluginDuplicateInfo(Article article) {
        article.duplicateKey = article.plugIn.getClass().getSimpleName() + article.id;
        if (!TextUtils.isEmpty(article.plugInParameter)) {
            article.duplicateKey += article.plugInParameter;
        }
        if (!mDataDuplicates.containsKey(article.duplicateKey)) {
            GMPlugIn.GetArticlesResult result = article.plugIn.getArticles(article);
            List<Data> list = result.datas != null ? new ArrayList<Data>(result.datas) : new ArrayList<Data>();
            DataDuplicatedItem dup = new DataDuplicatedItem(list);
            if (article.plugIn.checkCollections()) {
                article.resolveCollection(false);
                dup.collections = article.collections;
                dup.checkFully = true;
                dup.mode = TaskRunMode.HOUR_GLASS;
            }
            mDataDuplicates.put(article.duplicateKey, dup);

            if (result.fetchRequest != null) {
                mCalcPage.resultData.addFetchRequest(result.fetchRequest);
            }
        }

        return true;
    }

    /**
     * The key adds the nearest ancestor article's key, so the same sub-article under different
     * list entries draws from separate lists of its own children.
     */
    private void addSubArticleDuplicateInfo(Article article) {
        if (article.id != null) {
            article.duplicateKey = article.id + "%" + article.collections.toString();
            String parentDuplicateKey = null;
            BasePanel parent = article.parent;
            while (parent != null && parentDuplicateKey == null) {
                if (parent instanceof Article) {
                    Article parentArticle = (Article) parent;
                    parentDuplicateKey = parentArticle.duplicateKey;
                }

                parent = parent.parent;
            }
            if (parentDuplicateKey != null) {
                article.duplicateKey += parentDuplicateKey;
            }

            if (!mDataDuplicates.containsKey(article.duplicateKey)) {
                List<Data> list = mModel.getChildArticles(article.collections, article.id);
                DataDuplicatedItem dup = new DataDuplicatedItem(list);
                mDataDuplicates.put(article.duplicateKey, dup);
            }
        }
    }

    /**
     * The key is the collections' text plus the nearest ancestor article's key, unless the two are
     * equal. Data type 5 passes false and other types true as the second argument to
     * getArticlesByCollection.
     */
    private void addCollectionDuplicateInfo(Article article) {
        article.resolveCollection(false);
        if (article.collections.size() != 0) {
            article.duplicateKey = article.collections.toString();
            String parentDuplicateKey = null;
            BasePanel parent = article.parent;
            while (parent != null && parentDuplicateKey == null) {
                if (parent instanceof Article) {
                    Article parentArticle = (Article) parent;
                    parentDuplicateKey = parentArticle.duplicateKey;
                }
                parent = parent.parent;
            }
            if (parentDuplicateKey != null && !TextUtils.equals(parentDuplicateKey, article.duplicateKey)) {
                article.duplicateKey += parentDuplicateKey;
            }

            if (!mDataDuplicates.containsKey(article.duplicateKey)) {
                List<Data> list;
                if (article.dataType == 5) {
                    list = mModel.getArticlesByCollection(article.collections, false, true);
                } else {
                    list = mModel.getArticlesByCollection(article.collections, true, true);
                }

                DataDuplicatedItem dup = new DataDuplicatedItem(list);
                dup.collections = article.collections;
                mDataDuplicates.put(article.duplicateKey, dup);

                // For the "remote" collection with a credit article, entries without tag 13 get
                // one from Billing's price for the value in tag 18. The value is written into the
                // Data itself.
                if (article.collections.contains("remote") && article.hasCreditArticle()) {
                    //updating price for credit
                    for (Data data : list) {
                        String price = data.getTagValue(13);
                        if (price == null) {
                            String sku = data.getTagValue(18);
                            if (sku != null) {
                                price = Billing.getInstance().getPrice(sku);
                                if (price != null) {
                                    data.putTagValue(13, price);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lets dataFinished ask any list whether it is empty.
     */
    private interface IData {
        boolean isEmpty();
    }

    /**
     * A queue of entries for one key, taken from the front. collections, checkFully and mode only
     * matter when the queue runs dry.
     */
    private class DataDuplicatedItem implements IData {
        List<Data> datas;
        List<String> collections;
        boolean checkFully;
        TaskRunMode mode = TaskRunMode.BG;

        public DataDuplicatedItem(List<Data> content) {
            datas = content;
        }

        @Override
        public boolean isEmpty() {
            // When empty with known collections, each collection is queued for loading: with
            // checkFully when its next part is not -1, otherwise only when the part is 0. The next
            // build can then show more entries.
            boolean empty = datas.size() == 0;
            if (empty && collections != null) {
                for (String s : collections) {
                    int part = mModel.getNextCollectionPart(s);
                    if (checkFully ? part != -1 : part == 0) {
                        mCalcPage.resultData.addCollection(s, checkFully, mode);
                    }
                }
            }

            return empty;
        }

        /**
         * Returns null when empty, so callers test isEmpty first.
         */
        Data getNextData() {
            if (datas.size() > 0) {
                Data data = datas.get(0);
                datas.remove(data);
                return data;
            } else {
                return null;
            }
        }
    }

    /**
     * Hands out the SKU at the same index as each cart entry, so the article being filled can read
     * it from currentSku.
     */
    private class CartDataDuplicatedItem extends DataDuplicatedItem {
        List<String> sku;
        String currentSku;

        public CartDataDuplicatedItem(List<Data> content, List<String> sku) {
            super(content);
            this.sku = sku;
        }

        @Override
        Data getNextData() {
            if (datas.size() > 0) {
                Data data = datas.get(0);
                datas.remove(data);

                currentSku = sku.get(0);
                sku.remove(0);
                return data;
            } else {
                return null;
            }
        }
    }
}
