/*
 * Finds the pages that sit beside an open page in each swipe direction, for one stack item of an
 * edition model. A static factory builds a SiblingPages holding the item, its open article and any
 * scroll collection, then runs one DirectionSiblingPages search per physical side. Each search
 * walks outward from the base page and tries, as the source flags allow, menu-panel entries, the
 * page's own left/right links, the next article in a scroll collection or item list, and the next
 * article under the same parent. A walk stops at disabled paging, at the model's internet page, on
 * meeting a collection that must be loaded first, or once enough pages are found. The dual-page
 * helpers use an article's position among the menu-panel items to decide how landscape spreads
 * pair pages.
 */
package com.cybetec.model;

import android.text.TextUtils;

import com.cybetec.epub.EpubBook;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Page;
import com.cybetec.ui.Environment;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;

import java.util.ArrayList;
import java.util.List;

public class SiblingPages {

  /**
   * Directions in reading order; which physical side they mean depends on page.isLeftToRight, as
   * create shows.
   */
  public static final int PREVIOUS = 0;
  public static final int NEXT = 1;

  /**
   * Bit flags for the sources argument, combined with OR; ALL enables every source.
   */
  public static final int MENU_PANEL = 0x01;
  public static final int PAGE = 0x02;
  public static final int ARTICLE_IN_COLLECTION = 0x04;
  public static final int ARTICLE = 0x08;
  public static final int ALL = MENU_PANEL | PAGE | ARTICLE_IN_COLLECTION | ARTICLE;
  
  public boolean scrollByDrag;
  
  /**
   * index is the 1-based position of an article among the menu-panel items and count is how many
   * items there are, as filled by getPagePosition.
   */
  public static class PagePosition {
    public int index;
    public int count;
    
    private PagePosition(int index, int count) {
      this.index = index;
      this.count = count;
    }
  }
  
  /**
   * Inner class that reads the outer model, stack item, article and scroll collection; its
   * constructor runs the whole search, and results are read afterwards through getPage and
   * getCollectionToLoad.
   */
  public class DirectionSiblingPages {
    
    /**
     * Stays null until the first sibling is added, so every reader checks for null.
     */
    private List<OpenPageBody> mPages;
    /**
     * Set when the next sibling is a whole collection rather than an article; a non-null value
     * ends the walk.
     */
    private String mCollectionToLoad;
    /**
     * Article the walk currently stands on; it moves with each dynamic sibling, so collection and
     * parent lookups step one article further on each pass.
     */
    private String mCurArticle = mArticle;
    
    private DirectionSiblingPages(Page basePage, int direction, int sources, int count, 
        boolean ignoreDisablePaging) {
      
      Page nextPage = basePage;
      // Step number, passed to getMenuPanelPage as an offset from the base page, so menu-panel
      // siblings are counted from where the walk started rather than from the last page found.
      int i = 1;
      // True when the direction moves to the physical left: a left-to-right page going PREVIOUS,
      // or a right-to-left page going NEXT.
      boolean left = basePage.isLeftToRight && direction == PREVIOUS || 
          !basePage.isLeftToRight && direction == NEXT ? true : false;
      // count is decremented per added page, so it caps how many siblings this side collects.
      while (count > 0 && nextPage != null && mCollectionToLoad == null
          && nextPage.id != mModel.internetPage) {
        Page page = nextPage;
        nextPage = null;
        
        // if page is disabled for paging in this direction then we stop search here
        boolean disablePaging = page.disablePaging == 3 || 
            page.disablePaging == 1 && left || 
            page.disablePaging == 2 && !left;
        // disablePaging 3 blocks both sides, 1 blocks the left and 2 the right; getPage passes
        // ignoreDisablePaging so a single lookup can cross such a page.
        if (!ignoreDisablePaging && disablePaging) {
          break;
        }
        
        OpenPageBody sibling = null;
        boolean dynamic = false;
        
        // Uses basePage with offset i, not the walked page, so each pass picks the entry i places
        // away from the starting entry.
        if ((sources & MENU_PANEL) > 0 && basePage.menuPanel != -1) {
          sibling = getMenuPanelPage(basePage, i, direction);
        }
        
        if (sibling == null && (sources & PAGE) > 0) {
          sibling = getStandartPage(page, direction);
        }
        
        if (sibling == null && (sources & ARTICLE_IN_COLLECTION) > 0) {
          sibling = getArticlePageInCollection(page, direction);
          dynamic = true;
          if (sibling != null && "".equals(sibling.baseArticle)) { // sibling is collection
            // Returning here keeps any pages already found; callers must load this collection
            // before the rest of this side can be searched.
            mCollectionToLoad = sibling.baseCollection;
            return;
          }
        }
        
        if (sibling == null && (sources & ARTICLE) > 0) {
          sibling = getArticlePage(page, direction);
          dynamic = true;
        }
        
        // A dynamic sibling that leads back to the open article, for example in a one-item
        // circular collection, is dropped, which also ends the walk because nextPage stays null.
        if (sibling != null && dynamic && TextUtils.equals(mArticle, sibling.baseArticle)) {
          sibling = null;
        }
        
        if (sibling != null) {
          // slideDirection 1 marks a page entering from the left and 0 one entering from the
          // right.
          if (left) {
            sibling.slideDirection = 1;
          }
          else {
            sibling.slideDirection = 0;
          }
          sibling.isSliding = true;
          // Menu-panel bodies already carry their page; others are resolved by id in the item's
          // group and orientation, and an unresolved id ends the walk.
          if (sibling.page == null) {
            sibling.page = mModel.findPageById(sibling.pageId, mStackItem.group, mStackItem.orientation);
            if (sibling.page == null) {
              sibling = null;
            }
          }
          if (sibling != null) {
            // Records whether the page the walk came from had paging disabled toward this side.
            sibling.disablePaging = disablePaging;
            // the second half of a dual page is skipped and does not count
            if (!isSecondHalfOfDualPage(mStackItem, sibling.baseArticle, sibling.baseCollection)) {
              addPage(sibling);
              count--;
            }
            // The walk goes on from the sibling's page, and a dynamic sibling's article, even when
            // it was skipped as a second half, so a dual spread moves the search two pages.
            nextPage = sibling.page;
            if (dynamic) {
              mCurArticle = sibling.baseArticle;
            }
          }
        }
        i++;
      }
    }
    
    public OpenPageBody getPage() {
      return mPages != null && mPages.size() > 0 ? mPages.get(0) : null;
    }
    
    public String getCollectionToLoad() {
      
      return mCollectionToLoad;
    }
    
    private void addPage(OpenPageBody page) {
      if (mPages == null) {
        mPages = new ArrayList<OpenPageBody>();
      }
      mPages.add(page);
    }
    
    /**
     * Picks the physical link for the direction: a left-to-right page going NEXT uses pageRight,
     * otherwise pageLeft. A missing link (zero or less) falls back to the model's previous or next
     * magazine page unless the page repeats on scroll, and a link to the page itself yields no
     * sibling.
     */
    private OpenPageBody getStandartPage(Page page, int direction) {
      
      if (page.type == Page.TYPE_STANDARD) {
        int pageId;
        if ((page.isLeftToRight && direction == NEXT || !page.isLeftToRight && direction == PREVIOUS)) {
          pageId = page.pageRight;
        }
        else {
          pageId = page.pageLeft;
        }
        if (pageId <= 0 && !page.duplicateOnScroll) {
          if (direction == PREVIOUS) {
            pageId = mModel.findPrevMagazinePageById(page.id, mStackItem.group, mStackItem.orientation);
          }
          else {
            pageId = mModel.findNextMagazinePageById(page.id, mStackItem.group, mStackItem.orientation);
          }
        }
        if (pageId > 0 && pageId != page.id) {
          return OpenPageBody.newBuilder(pageId).build();
        }
      }
      return null;
    }
    
    private OpenPageBody getArticlePageInCollection(Page page, int direction) {
      
      // A repeating standard page keeps its own id and swaps in the next article of the scroll
      // collection, wrapping at the ends; it needs a default collection, an open article and a
      // scroll collection.
      if (page.type == Page.TYPE_STANDARD && page.duplicateOnScroll) {
        if (page.defCollection != null && mArticle != null && mScrollCollection != null) {
          String nextArticle;
          if (direction == PREVIOUS) {
            nextArticle = mModel.findPrevArticleInCollection(mCurArticle, mScrollCollection, true);
          }
          else {
            nextArticle = mModel.findNextArticleInCollection(mCurArticle, mScrollCollection, true);
          }
          if (nextArticle != null) {
            return OpenPageBody.newBuilder(page.id)
                .updateArticle(nextArticle).updateCollection(mScrollCollection).build();
          }
        }
      }
      else if (page.type == Page.TYPE_FLOATING) {
        String nextArticle = null;
        OpenPageBody.Builder body = OpenPageBody.newBuilder(page.id);
        
        // An explicit item list on the stack item takes precedence over the scroll collection, and
        // the list is copied into the new body.
        if (mStackItem.scrollCollectionItems != null) {
          if (direction == PREVIOUS) {
            nextArticle = mModel.findPrevArticleInList(mCurArticle, mStackItem.scrollCollectionItems, true);
          }
          else {
            nextArticle = mModel.findNextArticleInList(mCurArticle, mStackItem.scrollCollectionItems, true);
          }
          
          body.copyScrollCollectionItems();
        }
        else if (mScrollCollection != null) {
          // Lookups wrap around at the ends, except in EpubBook.COLLECTION_PAGE, where the walk
          // stops at the first or last article.
          boolean circular = !EpubBook.COLLECTION_PAGE.equals(mScrollCollection);
          if (direction == PREVIOUS) {
            nextArticle = mModel.findPrevArticleInCollection(mCurArticle, mScrollCollection, circular);
          }
          else {
            nextArticle = mModel.findNextArticleInCollection(mCurArticle, mScrollCollection, circular);
          }
        }
        
        if (nextArticle != null) {
          body.updateArticle(nextArticle);
          
          String defCollection;
          // A scroll collection is kept as the scroll collection; otherwise the open article's
          // first collection is attached as a non-scroll collection.
          if (mScrollCollection != null) {
            defCollection = mScrollCollection;
            body.updateCollection(defCollection);
          }
          else if (mArticle != null) {
            
            // try to get collection from current article
            defCollection = mModel.getFirstCollection(mArticle);
            
            body.updateNonScrollCollection(defCollection);
          }
          
          defCollection = mScrollCollection;
          if (mArticle != null && defCollection == null) {
            defCollection = mModel.getFirstCollection(mArticle);
          }          
          
          return body.build();
        }
      }
      return null;
    }
    
    /**
     * Steps to the previous or next article under the same parent, with the wrap-around flag set,
     * keeping the page id; the body carries no collection.
     */
    private OpenPageBody getArticlePage(Page page, int direction) {
      
      if ((page.type == Page.TYPE_STANDARD && page.duplicateOnScroll) ||
            page.type == Page.TYPE_FLOATING) {
        
        String nextArticle;
        if (direction == PREVIOUS) {
          nextArticle = mModel.findPrevArticleInParent(mCurArticle, true);
        }
        else {
          nextArticle = mModel.findNextArticleInParent(mCurArticle, true);
        }
        
        if (nextArticle != null) {
          return OpenPageBody.newBuilder(page.id).updateArticle(nextArticle).build();  
        }
      }
      
      return null;
    }
    
    /**
     * count is an offset from the matching entry, wrapped around the list. For example, with
     * length 5, i 1 and count 3, PREVIOUS gives index 3. A list with one entry gives no sibling.
     */
    private OpenPageBody getMenuPanelPage(Page page, int count, int direction) {
      
      // The matching entry links to this page and either the page cannot have a base article or
      // the entry's id equals the open article; fewer than two items give no sibling.
      List<Article> articles = mStackItem.getMenuPanelItems();
      if (articles != null) {
        int index;
        int length = articles.size();
        if (length > 1) {
          for (int i = 0; i < length; i++) {
            Article article = articles.get(i);
            if (article.link == page.id && (page.cantHaveBaseArticle() ||
                TextUtils.equals(article.id, mArticle))) {
              
              if (direction == PREVIOUS) {
                // Java's % keeps the sign of the dividend, so a negative result is moved back into
                // range by adding length.
                index = (i - count) % length;
                if (index < 0) {
                  index += length;
                }
              }
              else {
                index = (i + count) % length;
                if (index > length - 1) {
                  index -= length;
                }
              }
              return createOpenPageForMenuPanel(articles.get(index));
            }
          }
        }
      }
      return null;
    }
    
    /**
     * Builds the body for a menu-panel entry and attaches the resolved page, so the search
     * constructor skips its own page lookup.
     */
    private OpenPageBody createOpenPageForMenuPanel(Article article) {

      OpenPageBody body = null;
      Page page = mModel.findPageById(article.link, mStackItem.group, mStackItem.orientation);
      if (page != null) {
        OpenPageBody.Builder openBody = OpenPageBody.newBuilder(article.link);
        if (page.type == Page.TYPE_FLOATING || page.duplicateOnScroll) {
          String curArticle = article.id;
          
          String collectionRef = article.getFirstCollection();
          
          // Article falls back from the entry's id to the page's default article, then to the
          // first article of the page's default collection.
          if (page.duplicateOnScroll) {
            if (curArticle == null) {
              curArticle = page.defArticleId;
              if (curArticle == null && page.defCollection != null) {
                curArticle = mModel.getFirstArticleOfCollection(page.defCollection);
              }
            }
          }

          // Collection falls back from the entry's first collection to the article's first
          // collection, then to the page's default collection.
          if (collectionRef == null) {
            if (curArticle != null) {
              collectionRef = mModel.getFirstCollection(curArticle);
            }
            if (collectionRef == null) {
              collectionRef = page.defCollection;
            }
          }

          openBody.updateArticle(curArticle).updateCollection(collectionRef);
        }
        else {
          // A page that neither floats nor repeats on scroll gets only its default collection and
          // no article.
          openBody.updateCollection(page.defCollection);
        }

        body = openBody.build();
        body.setPage(page);
      }
      return body;
    }
  }
  
  private EditionModel mModel;
  private MainPageStackItem mStackItem;
  
  /**
   * Open article; the public constructors may replace the stack item's value.
   */
  private String mArticle;
  /**
   * Set only when the stack item scrolls through a collection; null otherwise.
   */
  private String mScrollCollection;
  
  /**
   * Sides in physical terms, filled only by create.
   */
  private DirectionSiblingPages mLeftPages;
  private DirectionSiblingPages mRightPages;
  
  private SiblingPages(EditionModel model, MainPageStackItem item) {
    mModel = model;
    mStackItem = item;
    mArticle = item.article;
    if (mStackItem.isScrollCollection) {
      mScrollCollection = mStackItem.collection;
    }
  }
  
  public SiblingPages(EditionModel model, MainPageStackItem item, String article) {
    this(model, item);
    mArticle = article;
  }
  
  /**
   * Used by checkOpenPage to search as though the given article and collection were open.
   */
  private SiblingPages(EditionModel model, MainPageStackItem item, String article, String collection) {
    this(model, item, article);
    mArticle = article;
    mScrollCollection = collection;
  }
  
  /**
   * Left pages come first, then right pages, each nearest first.
   */
  public List<OpenPageBody> getAllPages() {

    List<OpenPageBody> pages = new ArrayList<OpenPageBody>();
    if (mLeftPages != null && mLeftPages.mPages != null) {
      pages.addAll(mLeftPages.mPages);
    }
    if (mRightPages != null && mRightPages.mPages != null) {
      pages.addAll(mRightPages.mPages);
    }
    return pages;
  }
  
  public OpenPageBody getLeftPage() {
    
    return mLeftPages != null ? mLeftPages.getPage() : null;
  }
  
  public String getLeftCollectionToLoad() {
    
    return mLeftPages != null ? mLeftPages.mCollectionToLoad : null;
  }
  
  public OpenPageBody getRightPage() {
    
    return mRightPages != null ? mRightPages.getPage() : null;
  }
  
  public String getRightCollectionToLoad() {
    
    return mRightPages != null ? mRightPages.mCollectionToLoad : null;
  }
  
  /**
   * True when either side stopped at a collection that must be loaded before its siblings can be
   * found.
   */
  public boolean needLoadCollection() {
    return getLeftCollectionToLoad() != null || getRightCollectionToLoad() != null;
  }
  
  /**
   * For a left-to-right page the left side is PREVIOUS; count caps the pages per side, and
   * disabled paging is respected.
   */
  public static SiblingPages create(EditionModel model, MainPageStackItem item,
      Page page, int sources, int count) {
    SiblingPages siblings = new SiblingPages(model, item);
    siblings.mLeftPages = siblings. new DirectionSiblingPages(page, 
        page.isLeftToRight ? PREVIOUS : NEXT, sources, count, false);
    siblings.mRightPages = siblings. new DirectionSiblingPages(page, 
        page.isLeftToRight ? NEXT : PREVIOUS, sources, count, false);
    return siblings;
  }
  
  public static DirectionSiblingPages getPage(EditionModel model, MainPageStackItem item,
      int direction, int source) {
    
    // One step from the item's own page in the given direction, ignoring disabled paging.
    SiblingPages siblings = new SiblingPages(model, item);
    return siblings. new DirectionSiblingPages(item.page, direction, source, 1, true);
  }
  
  // if page should be dual
  public static boolean isDualPage(MainPageStackItem item) {
    // Only in landscape; pagingMode 1 makes odd positions start a spread and other nonzero modes
    // even ones, and the last item cannot start one. With 5 items in mode 1, position 3 is dual
    // and position 5 is not.
    boolean result = false;
    if (item.page.pagingMode != 0 && 
        Environment.getInstance().isInLandscape()) {
      PagePosition position = getPagePosition(item);
      if (position != null) {
        if (item.page.pagingMode == 1) {
          result = position.index % 2 == 1 && position.index < position.count;
        }
        else {
          result = position.index % 2 == 0 && position.index < position.count;
        }
      }
    }
    return result;
  }
  
  // if we got this article from dual page or not
  public static boolean isSecondHalfOfDualPage(MainPageStackItem item, String article, String collection) {
    // Mode 2 pairs 2-3, 4-5, so odd positions other than 1 are second halves; other nonzero modes
    // pair 1-2, 3-4, so even positions are.
    boolean result = false;
    if (item.page.pagingMode != 0 && 
        Environment.getInstance().isInLandscape()) {
        PagePosition position = getPagePosition(item, article, collection);
      if (position != null) {
        if (item.page.pagingMode == 2) {
          result = (position.index % 2 == 1 && position.index != 1);
        }
        else {
          result = (position.index % 2 == 0);
        }
      }
    }
    return result;
  }
  
  /**
   * For a body that opens a second half, searches one step PREVIOUS as though that article were
   * open and returns the article of the first half; otherwise returns null.
   */
  public static String checkOpenPage(EditionModel model, MainPageStackItem item, OpenPageBody body) {
    String article = null;
    
    String curArticle = body.baseArticle;
    // The collection is passed only when the body scrolls through it.
    String curCollection = body.isScrollCollection ? body.baseCollection : null;
    
    if (isSecondHalfOfDualPage(item, curArticle, curCollection)) {
      SiblingPages siblings = new SiblingPages(model, item, curArticle, curCollection);
      DirectionSiblingPages sibling = siblings.new DirectionSiblingPages(item.page,
          PREVIOUS, SiblingPages.ALL, 1, false);
      if (sibling.getPage() != null) {
        article = sibling.getPage().baseArticle;
      }
    }
    return article;
  }
  
  private static PagePosition getPagePosition(MainPageStackItem item) {
    return getPagePosition(item, item.article, item.collection);
  }
  
  private static PagePosition getPagePosition(MainPageStackItem item, String article, String collection) {
    // Returns the 1-based index of the menu-panel item that links to the item's page id with the
    // given article id, or null when there is no menu panel or no match.
    if (item.page.menuPanel != -1) {
      List<Article> articles = item.getMenuPanelItems();
      if (articles != null) {
        int index = 0;
        int count = articles.size();
        for (Article _article: articles) {
          index++;
          if (_article.link == item.pageId && 
              TextUtils.equals(_article.id, article)) {
            return new PagePosition(index, count);
          }
        }
      }
    }
    return null;
  }
}
