/*
 * Turns an unpacked EPUB folder into numbered book pages, each exposed as a model article, along
 * with chapters, bookmarks, highlights and search hits. Loading runs in two stages: the Loader
 * parses container.xml, the OPF and the optional NCX into PageFile and Chapter objects, then
 * paginates each file in its own EpubWebView, one at a time, starting with the saved current file.
 * After each file is ready, fillReadFile renumbers every ready page and rebuilds all model
 * collections, so numbers shift as more files arrive. Current page, zoom step, bookmarks and
 * highlights are kept in a SharedPreferences file per book and restored against the loaded files.
 */
package com.cybetec.epub;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.TaskRunMode;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.ui.Environment;
import com.cybetec.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EpubBook {
    /**
     * Model collection names are lowercased once here, and every article created below is tagged
     * with one of them so reset() and the rebuild steps can drop a whole group with
     * removeCollection.
     */
    public static final String COLLECTION_PAGE = "ePubPage".toLowerCase();
    private static final String COLLECTION_CHAPTER = "ePubContent".toLowerCase();
    private static final String COLLECTION_BOOKMARK = "ePubBookmark".toLowerCase();
    private static final String COLLECTION_HIGHLIGHT = "ePubHighlights".toLowerCase();
    private static final String COLLECTION_SEARCH = "ePubSearch".toLowerCase();

    private static final String PREF_CURRENT_PAGE = "current";
    private static final String PREF_TEXT_ZOOM_NUMBER = "text_zoom_number";

    /**
     * Caps how many search hits get a model article; hits past the first 100 still exist as
     * SearchItems and are still drawn in their views.
     */
    private static final int MAX_SEARCH_ARTICLES = 100;

    private ViewGroup mContainer;
    private EditionModel mModel;
    private String mContentType;
    private File mPath;
    private String mBookArticleId;
    private SharedPreferences mPrefs;
    private boolean mIsParsed;

    private int mTemplatePageId;
    /**
     * Spine files in reading order; a PageFile's index is its position in this list, which
     * fileIndex values elsewhere rely on.
     */
    private List<PageFile> mFilesList = new ArrayList<PageFile>();
    /**
     * Pages of the ready files only, in book order, so the element at position n-1 holds book page
     * n.
     */
    private List<Page> mPagesList = new ArrayList<Page>();
    /**
     * Keyed by each page's article id; entries are only removed in reset().
     */
    private Map<String, Page> mPagesMap = new HashMap<String, Page>();

    /**
     * Saved reading position, used both as the start point for loading and as the file whose
     * highlights and search hits are drawn.
     */
    private CachePageItem mCurrentPage;
    private CachePageItems<CachePageItem> mBookmarks;
    private CachePageItems<HighlightItem> mHighlights;
    /**
     * A hit's id is its position in this list, because search() assigns ids in the same order it
     * appends.
     */
    private List<SearchItem> mSearchItems = new ArrayList<SearchItem>();

    /**
     * Index into Environment.ZOOM_ARRAY, kept in 0..length-1 by the zoom methods below.
     */
    private int mTextZoomNumber;
    /**
     * Size given to every paginating web view; set in load() before any file is read.
     */
    private Rect mWebRect;
    private Loader mLoader;
    private CompleteListener mSearchCompleteListener;
    
    /**
     * Highlight whose notes were last opened; setNotes writes to this item.
     */
    private HighlightItem mCurrentHighlightItem;

    /**
     * Each book gets its own preferences file, named from the book folder's name.
     */
    public static String getPrefsName(String bookName) {
        return "epub_" + bookName;
    }

    /**
     * Reads the content type from tag 26 of the book's own article so every generated article can
     * copy it. The state saved in preferences is read here, but bookmarks and highlights are
     * matched to pages only once files are loaded.
     */
    public EpubBook(File path, ViewGroup container, EditionModel model, String articleId) {
        mPath = path;
        mContainer = container;
        mModel = model;
        // tag 26: content type
        mContentType = mModel.getData(articleId).getTagValue(26);
        // Every generated article becomes a child of this book article through addBookArticle.
        mBookArticleId = articleId;
        mPrefs = container.getContext().getSharedPreferences(getPrefsName(getName()), 0);

        // Bookmarks are stored as one string under "bookmarks"; apply() writes it to disk
        // asynchronously.
        mBookmarks = new CachePageItems<CachePageItem>() {
            @Override
            protected CachePageItem newItem(String token) {
                return new CachePageItem(token);
            }

            @Override
            protected void saveInPrefs(String value) {
                mPrefs.edit().putString("bookmarks", value).apply();
            }

            @Override
            protected String restoreFromPrefs() {
                return mPrefs.getString("bookmarks", null);
            }
        };

        // Highlights are stored under "highlights" and override separator(), which the bookmark
        // store does not.
        mHighlights = new CachePageItems<HighlightItem>() {
            @Override
            protected HighlightItem newItem(String token) {
                return new HighlightItem(token);
            }

            @Override
            protected void saveInPrefs(String value) {
                mPrefs.edit().putString("highlights", value).apply();
            }

            @Override
            protected String restoreFromPrefs() {
                return mPrefs.getString("highlights", null);
            }

            @Override
            protected String separator() {
                return "§%§";
            }
        };

        // With no saved position the stored value is null, and that null is what goes to
        // CachePageItem.
        mCurrentPage = new CachePageItem(mPrefs.getString(PREF_CURRENT_PAGE, null));
        // Zoom step defaults to index 2 on first open.
        mTextZoomNumber = mPrefs.getInt(PREF_TEXT_ZOOM_NUMBER, 2);
    }

    public int getTemplatePageId() {
        return mTemplatePageId;
    }

    public void setTemplatePageId(int id) {
        mTemplatePageId = id;
    }

    public String getName() {
        return mPath.getName();
    }

    /**
     * Reads the page resolved for the current position; this depends on restore having run in
     * readFiles.
     */
    public int getCurrentBookNumber() {
        return mCurrentPage.page.bookNumber;
    }

    /**
     * bookNumber is 1-based, so book page 1 is list element 0; a value outside 1..getPageCount()
     * makes get() throw.
     */
    public String getPageId(int bookNumber) {
        return mPagesList.get(bookNumber - 1).articleId;
    }

    public int getPageCount() {
        return mPagesList.size();
    }

    public String getPageChapter(int bookNumber) {
        String pageId = getPageId(bookNumber);
        if (pageId != null) {
            // tag 3: title
            return mModel.getData(pageId).getTagValue(3);
        } else {
            return null;
        }
    }

    /**
     * Leaves mIsParsed and the PageFile list in place, so the next load() skips parsing and
     * paginates the same files again. Setting the loader to canceled stops any pagination callback
     * that is still pending from chaining further files.
     */
    public void reset() {
        if (mLoader != null) {
            mLoader.cancel();
            mLoader = null;
        }
        for (PageFile pageFile : mFilesList) {
            pageFile.reset();
        }
        for (SearchItem item : mSearchItems) {
            item.reset();
        }
        mPagesList.clear();
        mPagesMap.clear();
        mBookmarks.reset();
        mHighlights.reset();
        mCurrentPage.reset();
        // Removes every generated article from the model, including ones whose items have just
        // been reset.
        mModel.removeCollection(COLLECTION_PAGE);
        mModel.removeCollection(COLLECTION_CHAPTER);
        mModel.removeCollection(COLLECTION_BOOKMARK);
        mModel.removeCollection(COLLECTION_HIGHLIGHT);
        mModel.removeCollection(COLLECTION_SEARCH);
    }

    public void destroy() {
        reset();
    }

    /**
     * minTime is in milliseconds and is compared against System.currentTimeMillis in readFiles;
     * listener callbacks follow the timing rules described there.
     */
    public void load(Rect webRect, int minTime, LoadListener listener) {
        mWebRect = webRect;
        mLoader = new Loader(listener, minTime);
        mLoader.start();
    }

    //
    // Views and pages
    //

    public EpubWebView getViewForPage(String articleId) {
        // A file's pages share one web view, so the page's position inside its file is shown on
        // that view before the view is returned.
        Page page = mPagesMap.get(articleId);
        if (page != null) {
            page.file.view.showPage(page.fileNumber);
            return page.file.view;
        } else {
            return null;
        }
    }

    /**
     * Uses commit(), which writes synchronously, so the position is on disk before this returns;
     * ids not in the page map are ignored.
     */
    public void onBookPageOpened(String articleId) {
        Page page = mPagesMap.get(articleId);
        if (page != null) {
            mCurrentPage = new CachePageItem(page);
            mPrefs.edit().putString(PREF_CURRENT_PAGE, mCurrentPage.toToken()).commit();
        }
    }

    /**
     * Returns 0 for an unknown id, because book numbers start at 1.
     */
    public int getPageNumber(String articleId) {
        Page page = mPagesMap.get(articleId);
        return page != null ? page.bookNumber : 0;
    }

    //
    // Book articles
    //

    private void addBookArticle(Data article) {
        // Sets both the parent link and tag 26 on the article before it is registered, so every
        // book-derived article sits under the book and has its content type.
        article.parentId = mBookArticleId;

        article.putTagValue(26, mContentType);

        mModel.addExternalData(article);
    }

    //
    // Bookmarks
    //

    public boolean addToBookmarks(String pageId) {
        // Returns false for a null id, an existing bookmark, or an id with no loaded page, so a
        // duplicate is never added.
        if (pageId != null && !isInBookmarks(pageId)) {
            Page page = mPagesMap.get(pageId);
            if (page != null) {
                CachePageItem item = new CachePageItem(page);
                mBookmarks.addItem(item);
                item.data = addBookmarkArticle(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the model article first and then the item, because the item holds the article
     * reference.
     */
    public boolean removeFromBookmarks(String pageId) {
        if (pageId != null && isInBookmarks(pageId)) {
            CachePageItem item = mBookmarks.getItem(pageId);
            mModel.removeExternalData(item.data);
            mBookmarks.removeItem(item);
            return true;
        }
        return false;
    }

    /**
     * Tries removal first, so a bookmarked page is removed and any other page is added.
     */
    public void toggleToBookmarks(String pageId) {
        if (!removeFromBookmarks(pageId)) {
            addToBookmarks(pageId);
        }
    }

    public boolean isInBookmarks(String pageId) {
        return mBookmarks.getItem(pageId) != null;
    }

    // Tags: 1 page number, 2 total pages, 3 title, 4 chapter number,
    // 12 excerpt, 13 notes, 26 content type
    private Data addBookmarkArticle(final CachePageItem item) {
        String articleId = BaseDataManager.getNextArticleId();
        // Tag values are computed each time they are read, so page number and total stay right
        // after fillReadFile renumbers pages.
        Data data = new ExternalData(articleId) {
            @Override
            public String getExternalTagData(int tagId) {
                switch (tagId) {
                    case 3:
                        return item.page.title;
                    case 1:
                        return String.valueOf(item.page.bookNumber);
                    case 2:
                        return String.valueOf(getPageCount());
                    case 26:
                        return String.valueOf(mContentType);
                }
                return null;
            }
        };
        data.addCollection(COLLECTION_BOOKMARK);
        addBookArticle(data);
        return data;
    }

    //
    // Settings
    //

    public void updateSettings() {
        // Files that have not finished pagination have no view yet, so they are skipped.
        for (PageFile pageFile : mFilesList) {
            if (pageFile.isReady()) {
                pageFile.view.updateSettings();
            }
        }
    }

    //
    // Highlights and selection
    //

    public HighlightItem addToHighlights(BookRegion region, int color) {
        // The highlight is always tied to the current page; if an existing item has the same id,
        // that item is returned and nothing is added.
        HighlightItem highlightItem = new HighlightItem(mCurrentPage.page, region, color);
        HighlightItem item = mHighlights.getItem(highlightItem.getId());
        if (item == null) {
            mHighlights.addItem(highlightItem);
            highlightItem.data = addHighlightArticle(highlightItem);
            // Redraws the current file so the new mark appears right away.
            refreshSelections();
            item = highlightItem;
        }
        return item;
    }

    public void removeFromHighlights(HighlightItem item) {
        mHighlights.removeItem(item);
        mModel.removeExternalData(item.data);
        refreshSelections();
    }

    public void refreshSelections() {
        refreshSelections(mCurrentPage.fileIndex, false);
    }

    /**
     * Sends the view the full set of highlights and search hits for one file; withCallback is true
     * only from search().
     */
    private void refreshSelections(int fileIndex, boolean withCallback) {
        PageFile pageFile = mFilesList.get(fileIndex);
        pageFile.view.updateSelections(getHighlightsForFile(fileIndex), getSearchItemsForFile(fileIndex), withCallback);
    }

    private List<HighlightItem> getHighlightsForFile(int fileIndex) {
        ArrayList<HighlightItem> result = new ArrayList<HighlightItem>();
        for (HighlightItem item : mHighlights.getItems()) {
            if (item.fileIndex == fileIndex) {
                result.add(item);
            }
        }
        return result;
    }

    private List<SearchItem> getSearchItemsForFile(int fileIndex) {
        ArrayList<SearchItem> result = new ArrayList<SearchItem>();
        for (SearchItem item : mSearchItems) {
            if (item.fileIndex == fileIndex) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Stores the on-screen rectangles for a highlight, which handleClick later tests; unknown ids
     * are ignored.
     */
    public void updateHighlightRect(String id, List<Rect> rectList) {
        HighlightItem item = mHighlights.getItem(id);
        if (item != null) {
            item.rectList.clear();
            item.rectList.addAll(rectList);
        }
    }

    private Data addHighlightArticle(final HighlightItem highlightItem) {
        // Same lazy tag scheme as bookmarks, plus tag 12 for the selected text and tag 13 for the
        // notes, both read when asked for.
        Data article = new ExternalData(BaseDataManager.getNextArticleId()) {
            @Override
            public String getExternalTagData(int tagId) {
                switch (tagId) {
                    case 1:
                        return String.valueOf(highlightItem.page.bookNumber);
                    case 2:
                        return String.valueOf(getPageCount());
                    case 3:
                        return highlightItem.page.title;
                    case 12:
                        return highlightItem.region.getHtmlText();
                    case 13:
                        return highlightItem.notes;
                    case 26:
                        return String.valueOf(mContentType);
                }
                return null;
            }
        };
        article.addCollection(COLLECTION_HIGHLIGHT);
        addBookArticle(article);
        return article;
    }

    /**
     * Only the current file's highlights are tested, and the first one whose area contains the
     * point is returned.
     */
    HighlightItem handleClick(int x, int y) {
        List<HighlightItem> highlightItems = getHighlightsForFile(mCurrentPage.fileIndex);
        for (HighlightItem item : highlightItems) {
            if (item.checkClick(x, y)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Saves and redraws only when the color really changes.
     */
    void setHighlightColor(HighlightItem item, int color) {
        if (color != item.color) {
            item.color = color;
            mHighlights.save();
            refreshSelections();
        }
    }

    /**
     * The notes field is filled before the command URL runs so that whatever the URL opens can
     * show the existing notes; the item is kept for setNotes.
     */
    void openNotes(HighlightItem item, String url) {
    	mCurrentHighlightItem = item;
    	FieldManager.getInstance().setFieldValue(FieldName.NOTES, item.notes);
        NewManager.getInstance().handleCommandUrl(url);
    }
    
    /**
     * Does nothing before openNotes has been called at least once; later calls always write to the
     * most recently opened item.
     */
    public void setNotes(String note) {
        if (mCurrentHighlightItem != null) {
        	mCurrentHighlightItem.notes = note;
        	mHighlights.save();
        }
    }

    //
    // Search
    //

    void openSearch(String key, final String url) {
        FieldManager.getInstance().setFieldValue(FieldName.SEARCH, key);
        // The URL is handled only after the search completes, which means after its articles exist
        // when there are hits.
        search(key, new CompleteListener() {
            @Override
            public void complete() {
                NewManager.getInstance().handleCommandUrl(url);
            }
        });
    }

    public void search(String key, CompleteListener listener) {
        // The key is trimmed first, so an all-blank key acts like an empty one and clears the
        // search.
        key = Utils.trimString(key);

        // Files that had hits before are remembered so their old marks can be redrawn away even if
        // the new key finds nothing there.
        Set<Integer> oldSearchFiles = new HashSet<Integer>();
        for (SearchItem item : mSearchItems) {
            oldSearchFiles.add(item.fileIndex);
        }

        // Old search articles are removed before the new hits are built; new articles are added
        // later by checkSearchItems.
        mModel.removeCollection(COLLECTION_SEARCH);

        mSearchItems.clear();
        // Ids run across all files in match order, for example 3 hits in file 0 and 2 in file 1
        // give ids 0..4, matching list positions.
        int id = 0;
        for (PageFile pageFile : mFilesList) {
            boolean hasItems = false;
            if (!TextUtils.isEmpty(key) && pageFile.content != null) {
                // The key is quoted so regex characters match literally and wrapped in word
                // boundaries, so "cat" matches "cat" but not "category"; the match is
                // case-sensitive.
                String stringPattern = "\\b" + Pattern.quote(key) + "\\b";
                Pattern pattern = Pattern.compile(stringPattern);
                Matcher matcher = pattern.matcher(pageFile.content);
                while (matcher.find()) {
                    int endIndex = matcher.end();
                    int startIndex = matcher.start();
                    // Keeps up to 28 characters of context on each side, clipped at the text ends;
                    // a match starting at index 10 gets a 10-character prefix.
                    String prefix = pageFile.content.substring(Math.max(0, startIndex - 28), startIndex);
                    String suffix = pageFile.content.substring(endIndex, Math.min(pageFile.content.length(), endIndex + 28));
                    SearchItem item = new SearchItem();
                    item.id = id;
                    item.fileIndex = pageFile.index;
                    item.region = new BookRegion(startIndex, endIndex, key, prefix, suffix);
                    mSearchItems.add(item);
                    id++;
                    hasItems = true;
                }
            }
            // Only files whose hit set may have changed are redrawn.
            if (hasItems || oldSearchFiles.contains(pageFile.index)) {
                refreshSelections(pageFile.index, true);
            }
        }

        // With hits, a waiting dialog stays up and the listener is held until checkSearchItems
        // sees every hit placed on a page; with none, the listener runs right away.
        if (mSearchItems.size() > 0) {
            NewManager.getInstance().showWaitingDialog(TaskRunMode.DIM);
            mSearchCompleteListener = listener;
        } else if (listener != null) {
            listener.complete();
        }
    }

    public void clearSearch() {
        search("", null);
    }

    /**
     * Posts to the container's message queue, so the runnable runs later on the thread that owns
     * the container.
     */
    void runOnUI(Runnable run) {
        mContainer.post(run);
    }

    void updateSearchItemPage(int itemId, int relativePage) {
        // itemId is the hit's list position; ids from an older, larger search are ignored.
        if (itemId < mSearchItems.size()) {
            SearchItem item = mSearchItems.get(itemId);
            if (item.page == null) {
                PageFile pageFile = mFilesList.get(item.fileIndex);
                // Clamps an overshooting page to the file's last page; with 4 pages, relative page
                // 5 becomes 3.
                if (relativePage >= pageFile.count) {
                    relativePage = pageFile.count - 1;
                }
                Page page = pageFile.pages.get(relativePage);
                item.init(page);
            }
            // Runs after every report, including for already-placed hits, so completion is checked
            // each time.
            checkSearchItems();
        }
    }

    /**
     * Returns early until every hit has a page, so articles are built and the listener fires once
     * per search.
     */
    void checkSearchItems() {
        for (SearchItem item : mSearchItems) {
            if (item.page == null) {
                return;
            }
        }

        // Only the first 100 hits in id order get articles.
        int articlesCount = MAX_SEARCH_ARTICLES;
        for (SearchItem item : mSearchItems) {
            if (articlesCount > 0) {
                item.data = addSearchArticle(item);
                articlesCount--;
            }
        }
        // Closes the dialog opened in search(); it is closed even when the hit list is empty at
        // this point.
        NewManager.getInstance().closeWaitingDialog();
        if (mSearchCompleteListener != null) {
            mSearchCompleteListener.complete();
            mSearchCompleteListener = null;
        }
    }

    private Data addSearchArticle(final SearchItem item) {
        // Tag 12 holds the matched text from the hit's region; other tags follow the bookmark
        // scheme.
        Data article = new ExternalData(BaseDataManager.getNextArticleId()) {
            @Override
            public String getExternalTagData(int tagId) {
                switch (tagId) {
                    case 26:
                        return String.valueOf(mContentType);
                    case 1:
                        return String.valueOf(item.page.bookNumber);
                    case 2:
                        return String.valueOf(getPageCount());
                    case 3:
                        return item.page.title;
                    case 12:
                        return item.region.getHtmlText();
                }
                return null;
            }
        };
        article.addCollection(COLLECTION_SEARCH);
        addBookArticle(article);
        return article;
    }

    //
    // Text zoom
    //

    public boolean decreaseFont() {
        // Returns false at the lowest step; each change is written synchronously with commit().
        if (mTextZoomNumber == 0) {
            return false;
        }
        mTextZoomNumber--;
        mPrefs.edit().putInt(PREF_TEXT_ZOOM_NUMBER, mTextZoomNumber).commit();
        return true;
    }

    /**
     * The upper bound follows the length of Environment.ZOOM_ARRAY.
     */
    public boolean increaseFont() {
        if (mTextZoomNumber == Environment.ZOOM_ARRAY.length - 1) {
            return false;
        }
        mTextZoomNumber++;
        mPrefs.edit().putInt(PREF_TEXT_ZOOM_NUMBER, mTextZoomNumber).commit();
        return true;
    }

    /**
     * Returns false for the current step or for an index outside ZOOM_ARRAY, so true always means
     * a stored change.
     */
    public boolean setTextZoomNumber(int zoomNumber) {
        if (mTextZoomNumber == zoomNumber || zoomNumber < 0 || zoomNumber >= Environment.ZOOM_ARRAY.length) {
            return false;
        }
        mTextZoomNumber = zoomNumber;
        mPrefs.edit().putInt(PREF_TEXT_ZOOM_NUMBER, mTextZoomNumber).commit();
        return true;
    }
    
    public int getTextZoomNumber() {
        return mTextZoomNumber;
    }

    //
    // Context menu
    //

    public boolean isContextMenuOpened() {
        // The current file's view is null until that file has been read, and that case reports
        // false.
        PageFile file = mFilesList.get(mCurrentPage.fileIndex);
        return file.view != null && file.view.isContextMenuOpened();
    }

    //
    // Inner classes
    //

    private class Loader {
        /**
         * Wall-clock start in milliseconds, compared with timeout in readFiles to hold back the
         * first callback.
         */
        long startTime;
        int timeout;
        boolean canceled;
        LoadListener listener;
        String parseError;

        /**
         * timeout is the minimum load time passed to load().
         */
        private Loader(LoadListener listener, int timeout) {
            this.listener = listener;
            this.timeout = timeout;
        }

        /**
         * Only sets a flag; callbacks that are already running check it and stop reporting or
         * chaining.
         */
        void cancel() {
            canceled = true;
        }

        /**
         * The first load parses on a background thread; later loads, with mIsParsed set, read
         * files straight away on the calling thread.
         */
        void start() {
            LogSystem.d("book: start load");
            startTime = System.currentTimeMillis();
            if (mIsParsed) {
                readFiles();
            } else {
                BackgroundThread bt = new BackgroundThread();
                bt.addTask(new Runnable() {
                    @Override
                    public void run() {
                        LogSystem.d("book: parse start");
                        parse();
                    }
                }, new CompleteListener() {
                    @Override
                    public void complete() {
                        // A canceled loader neither marks the book as parsed nor reports anything.
                        if (!canceled) {
                            LogSystem.d("book: parse finished");
                            // Any parse exception is stored as its message and sent to onError
                            // instead of starting the read.
                            if (parseError == null) {
                                mIsParsed = true;
                                readFiles();
                            } else {
                                listener.onError(parseError);
                            }
                        }
                    }
                });
                bt.start();
            }
        }

        void parse() {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                // container.xml gives the OPF path through the full-path attribute of its first
                // rootfile element.
                File containerFile = new File(mPath, "META-INF/container.xml");
                Document doc = builder.parse(new FileInputStream(containerFile));
                NodeList userEntry = doc.getElementsByTagName("rootfile");
                String attrValue = ((Element) userEntry.item(0)).getAttribute("full-path");
                File opfFile = new File(mPath, attrValue);
                doc = builder.parse(new FileInputStream(opfFile));

                // Spine order sets file order; items marked linear="no" and the one with idref
                // "cover" are left out.
                NodeList itemRefNodes = doc.getElementsByTagName("itemref");
                int fileNumber = 0;
                Map<String, PageFile> fileMap = new HashMap<String, PageFile>();
                for (int i = 0; i < itemRefNodes.getLength(); i ++) {
                    Element element = (Element) itemRefNodes.item(i);
                    String linearAttr = element.getAttribute("linear");
                    if ("no".equalsIgnoreCase(linearAttr)) {
                        continue;
                    }
                    String idAttr = element.getAttribute("idref");
                    if (idAttr.equals("cover")) {
                        continue;
                    }

                    // Spine entries with no matching manifest element are skipped without using up
                    // a file number, so indexes stay contiguous.
                    Element manifestElement = doc.getElementById(idAttr);
                    if (manifestElement != null) {
                        // The href resolves against the OPF's folder, and that path string becomes
                        // the key NCX entries must match.
                        File fileSource = new File(opfFile.getParent(), manifestElement.getAttribute("href")) ;
                        PageFile pageFile = new PageFile(fileNumber, fileSource);
                        pageFile.needPaginate = true;
                        mFilesList.add(pageFile);
                        fileMap.put(fileSource.getPath(), pageFile);
                        fileNumber++;
                    }
                }

                // With an NCX manifest item, chapters come from its navMap; without one, each file
                // gets one chapter titled by its 1-based position.
                Element ncxElement = doc.getElementById("ncx");
                if (ncxElement != null) {
                    File ncxFile = new File(opfFile.getParent(), ncxElement.getAttribute("href"));
                    doc = builder.parse(new FileInputStream(ncxFile));
                    NodeList navElement = doc.getElementsByTagName("navMap");
                    parseChapters((Element) navElement.item(0), new Chapter(), ncxFile.getParent(), 0, fileMap);
                } else {
                    for (int i = 0; i < mFilesList.size(); i++) {
                        PageFile pageFile = mFilesList.get(i);
                        Chapter chapter = new Chapter();
                        chapter.title = String.valueOf(i + 1);
                        pageFile.addChapter(chapter);
                    }
                }
            } catch (Exception e) {
                // Errors from any stage end in this single handler, and files and chapters already
                // added by then remain in their lists.
                parseError = e.getMessage();
                e.printStackTrace();
            }
        }

        /**
         * Walks one navMap or navPoint level depth-first. navLabel sets the title, content ties
         * the chapter to a file, and each nested navPoint becomes a numbered child. Returns the
         * last number used so siblings keep counting: A holding B, then C, gives 1, 2, 3.
         */
        int parseChapters(Element navMapElement, Chapter chapter, String path, int chapterNumber, Map<String, PageFile> fileMap) {
            NodeList mapNode = navMapElement.getChildNodes();
            for (int i = 0; i < mapNode.getLength(); i++) {
                Node mapChild = mapNode.item(i);
                if (mapChild instanceof Element) {
                    Element mapChildElement = (Element) mapChild;
                    if ("navLabel".equalsIgnoreCase(mapChildElement.getTagName())) {
                        chapter.title = mapChildElement.getElementsByTagName("text").item(0).getTextContent();
                    } else if ("content".equalsIgnoreCase(mapChildElement.getTagName())) {
                        // src resolves against the NCX folder; it finds a file only when the
                        // resolved path equals the OPF-based key in fileMap.
                        String src = new File(path, mapChildElement.getAttribute("src")).getPath();
                        int anchorIndex = src.lastIndexOf('#');
                        // Splits off the fragment after '#' so it can be mapped to a page within
                        // the file once it is paginated.
                        if (anchorIndex > 0) {
                            chapter.anchor = src.substring(anchorIndex + 1);
                            src = src.substring(0, anchorIndex);
                        }
                        PageFile pageFile = fileMap.get(src);
                        if (pageFile != null) {
                            pageFile.addChapter(chapter);
                        }
                    } else if ("navPoint".equalsIgnoreCase(mapChildElement.getTagName())) {
                        Chapter child = new Chapter();
                        // Numbered with pre-increment before recursion, so a parent gets a lower
                        // number than its children.
                        child.number = ++chapterNumber;
                        chapter.addChild(child);
                        chapterNumber = parseChapters(mapChildElement, child, path, chapterNumber, fileMap);
                    }
                }
            }
            return chapterNumber;
        }

        void readFiles() {
            final int size = mFilesList.size();
            // A book with no spine files fails here rather than opening an empty book.
            if (size != 0) {
                // Current file first, then its neighbours alternating outward
                final int[] order = new int[size];
                // Builds the read order outward from the current file; with 5 files and current
                // file 1 it gives 1, 2, 0, 3, 4.
                order[0] = mCurrentPage.fileIndex;
                int orderPos = 1;
                for (int i = 1; true; i++) {
                    int after = order[0] + i;
                    int before = order[0] - i;
                    // Stops once both directions have run past the ends; every index is written
                    // once, so order is filled exactly.
                    if (after >= size && before < 0) {
                        break;
                    } else {
                        if (after < size) {
                            order[orderPos++] = after;
                        }
                        if (before >= 0) {
                            order[orderPos++] = before;
                        }
                    }
                }
                // The first callback waits for the current file and its neighbours: 3 files in the
                // middle, 2 at either end, and never more than the file count.
                final int firstFilesCount = Math.min(order[0] == 0 || order[0] == size - 1 ? 2 : 3, size);
                readFile(order, 0, new ReadListener() {
                    long updateTime;
                    @Override
                    public void onFileRead(int position) {
                        // position is a place in the read order, not a file index.
                        int fileIndex = order[position];
                        fillReadFile(fileIndex);
                        // The saved position can be matched to a page only after its own file,
                        // which is always read first, has pages.
                        if (position == 0) {
                            mCurrentPage.restore(mFilesList);
                        }

                        long now = System.currentTimeMillis();
                        boolean last = position == size - 1;
                        // Nothing is reported until the neighbour files are ready as well.
                        if (position < firstFilesCount - 1) {
                            return;
                        }

                        // Until the minimum time has passed, callbacks are held back; if the last
                        // file finishes in that window, onFirstPageLoaded is posted for the
                        // remaining time.
                        long waitTime = startTime + timeout - now;
                        if (waitTime > 0) {
                            if (last) {
                                mContainer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFirstPageLoaded();
                                    }
                                }, waitTime);
                            }
                            return;
                        }

                        // After the minimum time, the first callback is onFirstPageLoaded and
                        // later ones are onUpdated at most once per 2000 ms.
                        if (updateTime == 0) {
                            updateTime = System.currentTimeMillis();
                            listener.onFirstPageLoaded();
                        } else {
                            waitTime = updateTime + 2000 - System.currentTimeMillis();
                            if (waitTime <= 0) {
                                updateTime = System.currentTimeMillis();
                                listener.onUpdated();
                            } else if (last) {
                                // A throttled final file still gets a delayed onUpdated, so the
                                // last page count is always reported.
                                mContainer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onUpdated();
                                    }
                                }, waitTime);
                            }
                        }
                    }
                });
            } else {
                // onError receives the literal message "pages count 0".
                listener.onError("pages count 0");
            }
        }

        /**
         * Files are read one after another, since the next readFile starts only from the previous
         * file's pagination callback.
         */
        void readFile(final int[] order, final int orderIndex, final ReadListener listener) {
            final int fileIndex = order[orderIndex];
            final PageFile pageFile = mFilesList.get(fileIndex);
            // A new view is created for each file, made invisible and sized to the page area, and
            // attached to the container so it can lay out and paginate.
            final EpubWebView view = new EpubWebView(mContainer.getContext(), EpubBook.this);
            view.setVisibility(View.INVISIBLE);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(mWebRect.width(), mWebRect.height());
            view.setLayoutParams(layoutParams);
            mContainer.addView(view);
            final EpubWebView.PaginateListener paginateListener = new EpubWebView.PaginateListener() {
                @Override
                public void onPaginated(int count, Map<String, Integer> anchorPageMap) {
                    // The view is detached and made visible again even when canceled; a canceled
                    // load then neither stores it nor chains to the next file.
                    mContainer.removeView(view);
                    view.setVisibility(View.VISIBLE);
                    if (!canceled) {
                        pageFile.count = count;
                        // Anchors found during pagination set each chapter's page offset within
                        // its file; unmatched chapters keep their filePosition.
                        for (Chapter chapter : pageFile.chapters) {
                            if (chapter.anchor != null && anchorPageMap.containsKey(chapter.anchor)) {
                                chapter.filePosition = anchorPageMap.get(chapter.anchor);
                            }
                        }
                        pageFile.onReady(view);
                        listener.onFileRead(orderIndex);
                        if (orderIndex < order.length - 1) {
                            readFile(order, orderIndex + 1, listener);
                        }
                    }
                }
            };

            // The web view's zoom is the chosen ZOOM_ARRAY entry plus 0.5 on tablets or 0.25
            // otherwise, taken when the file is loaded.
            final float offset = Utils.sIsTabletDevice ? 0.5f : 0.25f;
            final float zoom = Environment.ZOOM_ARRAY[mTextZoomNumber] + offset;
            // Loading is delayed 50 ms after the view is attached.
            mContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.load(pageFile.file, zoom, pageFile.needPaginate, pageFile.anchors, paginateListener);
                }
            }, 50);
        }

        /**
         * Runs after each file is read and rebuilds numbering and every collection from scratch
         * across all ready files. Only the file just read gets new Page objects; other ready files
         * keep theirs and are renumbered. Files 0 (3 pages) and 2 (2 pages) are pages 1-3 and 4-5,
         * and once file 1 (4 pages) is ready, file 2 becomes 8-9.
         */
        private void fillReadFile(final int currentFileIndex) {
            // The model collections and the page list are cleared because every number may shift;
            // mPagesMap keeps its entries, since page ids are unique.
            mModel.removeCollection(COLLECTION_CHAPTER);
            mModel.removeCollection(COLLECTION_PAGE);
            mPagesList.clear();
            int pageNumber = 1;
            for (PageFile pageFile : mFilesList) {
                // Files not yet paginated are skipped, so numbers stay contiguous over what is
                // loaded.
                if (!pageFile.isReady()) {
                    continue;
                }
                pageFile.bookNumber = pageNumber;

                for (final Chapter chapter : pageFile.chapters) {
                    // A chapter's book page is its file's first book page plus its offset; offset
                    // 2 in a file starting at page 5 gives 7.
                    chapter.bookNumber = pageNumber + chapter.filePosition;

                    // Chapter articles are created once and re-added on each pass, because the
                    // collection was removed above.
                    if (chapter.data == null) {
                        chapter.data = new ExternalData(BaseDataManager.getNextArticleId()) {
                            @Override
                            public String getExternalTagData(int tagId) {
                                switch (tagId) {
                                    case 1:
                                        return String.valueOf(chapter.bookNumber);
                                    case 2:
                                        return String.valueOf(getPageCount());
                                    case 3:
                                        return chapter.title;
                                    case 4:
                                        return String.valueOf(chapter.number);
                                    case 26:
                                        return String.valueOf(mContentType);
                                }
                                return null;
                            }
                        };
                        chapter.data.addCollection(COLLECTION_CHAPTER);
                    }
                    addBookArticle(chapter.data);
                }

                // currentFileIndex is the file just read, not the saved reading position.
                if (pageFile.index == currentFileIndex) {
                    int chCount = pageFile.chapters.size();
                    int chIndex = 0;
                    Chapter chapter = chCount > chIndex ? pageFile.chapters.get(chIndex) : null;
                    // Chapters are walked alongside the pages in list order, which assumes they
                    // are sorted by page.
                    Chapter chapterPlus1 = chCount > 1 ? pageFile.chapters.get(1) : null;
                    for (int pageInFile = 0; pageInFile < pageFile.count; pageInFile++) {
                        // Each page gets a fresh article id that is used as its key in the page
                        // map and as its article's id.
                        String fakeId = BaseDataManager.getNextArticleId();
                        final Page page = new Page(fakeId, pageNumber, pageFile, pageInFile);
                        pageFile.pages.add(page);
                        mPagesMap.put(fakeId, page);
                        mPagesList.add(page);
                        if (chapter != null) {
                            // Moves to the next chapter once the page reaches where it starts;
                            // with chapters at 5 and 7, pages 5 and 6 get the first title and page
                            // 7 on get the second.
                            while (chapterPlus1 != null && page.bookNumber >= chapterPlus1.bookNumber) {
                                chIndex++;
                                chapter = chapterPlus1;
                                if (chCount > chIndex + 1) {
                                    chapterPlus1 = pageFile.chapters.get(chIndex + 1);
                                } else {
                                    chapterPlus1 = null;
                                }
                            }
                            page.title = chapter.title;
                        } else {
                            page.title = null;
                        }

                        // Like the other article types, values are read live, so the page number
                        // and total stay right after later renumbering.
                        page.data = new ExternalData(page.articleId) {
                            @Override
                            public String getExternalTagData(int tagId) {
                                switch (tagId) {
                                    case 1:
                                        return String.valueOf(page.bookNumber);
                                    case 2:
                                        return String.valueOf(getPageCount());
                                    case 3:
                                        return page.title;
                                    case 26:
                                        return String.valueOf(mContentType);
                                }
                                return null;
                            }
                        };
                        page.data.addCollection(COLLECTION_PAGE);
                        addBookArticle(page.data);
                        pageNumber++;
                    }
                } else {
                    // Pages of earlier files are renumbered in place and their existing articles
                    // re-added.
                    for (Page page : pageFile.pages) {
                        mPagesList.add(page);
                        addBookArticle(page.data);
                        page.bookNumber = pageNumber;
                        pageNumber++;
                    }
                }
            }

            // Bookmarks are matched to pages again each pass; ones whose page is not loaded yet
            // are left out until a later pass.
            mModel.removeCollection(COLLECTION_BOOKMARK);
            mBookmarks.restore(mFilesList);
            for (CachePageItem item : mBookmarks.getItems()) {
                if (item.page != null) {
                    if (item.data != null) {
                        addBookArticle(item.data);
                    } else {
                        item.data = addBookmarkArticle(item);
                    }
                }
            }

            // Highlights follow the same restore pattern as bookmarks, reusing an existing article
            // when there is one.
            mModel.removeCollection(COLLECTION_HIGHLIGHT);
            mHighlights.restore(mFilesList);
            for (HighlightItem item : mHighlights.getItems()) {
                if (item.page != null) {
                    if (item.data != null) {
                        addBookArticle(item.data);
                    } else {
                        item.data = addHighlightArticle(item);
                    }
                }
            }

            // Search hits are re-placed on pages and, as in checkSearchItems, at most 100 get
            // articles.
            int articlesCount = MAX_SEARCH_ARTICLES;
            for (SearchItem item : mSearchItems) {
                item.restore(mFilesList);
                if (item.page != null && articlesCount > 0) {
                    if (item.data != null) {
                        addBookArticle(item.data);
                    } else {
                        item.data = addSearchArticle(item);
                    }
                    articlesCount--;
                }
            }
            // Redraws marks for the file just read, without the search callback.
            refreshSelections(currentFileIndex, false);
        }
    }

    /**
     * onFirstPageLoaded fires once per load after the minimum time and the first files; onUpdated
     * reports later files.
     */
    public interface LoadListener {
        void onFirstPageLoaded();
        void onUpdated();
        void onError(String errorMessage);
    }

    /**
     * position is the index into the read-order array handed to readFile.
     */
    private interface ReadListener {
        void onFileRead(int position);
    }
}
