/*
 * Shows one EPUB content file in a WebView, splits it into horizontal pages with CSS columns, and
 * maps taps, text selection, highlights and search hits between the page and the book model.
 * load() registers a JavaScript bridge named HTMLOUT. When the page finishes, it injects helper
 * functions and styles. In paged mode it then asks the page for anchor positions, page count and
 * width before paginate() runs. The bridge replies fill mPageCount, mPageWidth and mIsRTL, which
 * showPage and the tap and search mapping then read. updateSelections draws highlights and search
 * hits, and the bridge sends their on-screen rectangles back to the book, while selections and
 * tapped highlights open action modes whose menus come from a template model and whose actions
 * call into mBook.
 */
package com.cybetec.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cybetec.Fonts;
import com.cybetec.NewManager;
import com.cybetec.Preferences;
import com.cybetec.image.BitmapLoader;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.Picture;
import com.cybetec.share.ShareTask;
import com.cybetec.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WebView that reaches the page through loadUrl("javascript:...") calls and the HTMLOUT bridge;
 * measurements from the page are CSS pixels and are multiplied by display density before
 * scrolling.
 */
public class EpubWebView extends WebView {
    // Helper script injected into every page; %s receives the optional font-family rule
    private static final String JS_FUNCTIONS = "javascript:function getAnchorPos(anchor) { var fullH = document.getElementById(anchor).getBoundingClientRect().top;var ourH = window.innerHeight;return Math.floor(fullH/ourH);}javascript:function getPageCount() { var d = document.getElementsByTagName('body')[0];var ourH = window.innerHeight;var fullH = d.offsetHeight; return Math.floor(fullH/ourH)+1;}javascript:function getPageWidth() { return window.innerWidth;}javascript:function paginate() { var d = document.getElementsByTagName('body')[0];var ourH = window.innerHeight; var ourW = window.innerWidth; var pageCount = getPageCount();var currentPage = 0; var newW = pageCount*ourW; d.style.height = ourH+'px';d.style.width = newW+'px';d.style.margin = 0;d.style.padding = 1+'px'; d.style.webkitColumnCount = pageCount;return d.getAttribute('dir');}javascript:function fixLineHeight() { var d = document.getElementsByTagName('body')[0].style.lineHeight = 1;}javascript:function GMInit() { var fonts = initFonts();var GMStyle = document.createElement(\"style\");GMStyle.appendChild(document.createTextNode(\"\"));document.head.appendChild(GMStyle);GMStyle.sheet.insertRule('body { direction:ltr !important; margin-left:0 !important;  margin-right:0 !important;}', GMStyle.sheet.cssRules.length);GMStyle.sheet.insertRule('.gm-class-s0 { background-color:#fae769 !important; }', GMStyle.sheet.cssRules.length);GMStyle.sheet.insertRule('.gm-class-s1 { background-color:#bce86f !important; }', GMStyle.sheet.cssRules.length);GMStyle.sheet.insertRule('.gm-class-s2 { background-color:#aad3fa !important; }', GMStyle.sheet.cssRules.length);GMStyle.sheet.insertRule('.gm-class-s3 { background-color:#faacc6 !important; }', GMStyle.sheet.cssRules.length);GMStyle.sheet.insertRule('.gm-class-s4 { background-color:#d4affa !important; }', GMStyle.sheet.cssRules.length);GMStyle.sheet.insertRule('.gm-class-s5 { border-bottom: 1px solid red !important; }', GMStyle.sheet.cssRules.length);GMStyle.sheet.insertRule('.gm-class-s6 { background-color:#c0ffff !important; border-top: 1px solid #4040c0 !important; border-bottom: 1px solid #4040c0 !important; }', GMStyle.sheet.cssRules.length);%s }javascript:function GMSelection() { var range = window.getSelection().getRangeAt( 0 );  var preSelectionRange = range.cloneRange();  preSelectionRange.selectNodeContents(document.body);  preSelectionRange.setEnd(range.startContainer, range.startOffset);  var start = preSelectionRange.toString();  var end = preSelectionRange.toString().length + range.toString().length;return start.length + \"§±§\" + end + \"§±§\" + range.toString() + \"§±§\" + start.slice(Math.max(0, start.length - 28)) + \"§±§\" + document.body.textContent.slice(end, end + 28);}javascript:function GMRemove() {  var elems = document.querySelectorAll(\".gm-class-s0, .gm-class-s1, .gm-class-s2, .gm-class-s3, .gm-class-s4, .gm-class-s5, .gm-class-s6\");  [].forEach.call(elems, function(el) { el.classList.remove(\"gm-class-s0\", \"gm-class-s1\",    \"gm-class-s2\", \"gm-class-s3\", \"gm-class-s4\", \"gm-class-s5\", \"gm-class-s6\"); });}javascript:function GMRange(start, length) {  var charIndex = 0, range = document.createRange(), nodeStack = [document.body], node, foundStart = false, stop = false;  while(!stop && (node = nodeStack.pop())) {    if(node.nodeType == 3) {      var nextCharIndex = charIndex + node.length;      if(!foundStart && start >= charIndex && start < nextCharIndex) {        range.setStart(node, start - charIndex);        foundStart = true;      }      if(foundStart && start + length >= charIndex && start + length < nextCharIndex) {        range.setEnd(node, start + length - charIndex);        stop = true;      }      else if(!nodeStack.length)        range.setEnd(node, node.length);      charIndex = nextCharIndex;    } else {      var i = node.childNodes.length;      while (i--) nodeStack.push(node.childNodes[i]);    }  }  return range;}javascript:function GMFind(start, length) {  var range = GMRange(start, length), rects = range.getClientRects(), result = \"\", i = rects.length;  while(i--) if(rects[i].width > 1) result = result + (rects[i].left + window.pageXOffset) + \"~\" +    (rects[i].top + window.pageYOffset) + \"~\" + rects[i].width + \"~\" + rects[i].height + \"~\";  return result;}javascript:function GMHighlight(start, length, style) { var charIndex = 0, nodeStack = [document.body], node, foundStart = false;  while((node = nodeStack.pop()))    if(node.nodeType == 3) {      var nextCharIndex = charIndex + node.length;      if(!foundStart && start >= charIndex && start < nextCharIndex) {        if(start != charIndex) {          nodeStack.push(node.splitText(start - charIndex));          nextCharIndex = charIndex + node.length;        } else foundStart = true;      }      if(foundStart && start + length >= charIndex && start + length < nextCharIndex) {        if(start + length < nextCharIndex) node.splitText(start + length - charIndex);        var span = document.createElement(\"span\");        span.appendChild(document.createTextNode(node.nodeValue));        span.classList.add(\"gm-class-s\" + style);        node.parentNode.replaceChild(span, node);        return GMFind(start, length);      }      if(foundStart) {        var span = document.createElement(\"span\");        span.appendChild(document.createTextNode(node.nodeValue));        span.classList.add(\"gm-class-s\" + style);        node.parentNode.replaceChild(span, node);      }      charIndex = nextCharIndex;    } else {      var i = node.childNodes.length;      while(i--) nodeStack.push(node.childNodes[i]);    }  return GMFind(start, length);}";
    /**
     * Page colours, swapped between background and text by updateSettings depending on the night
     * preference.
     */
    private static final String COLOR_LIGHT = "#ffffff";
    private static final String COLOR_DARK = "#000000";

    private EpubBook mBook;
    /**
     * Text size in percent, from load's zoom factor times 100; e.g. 1.25 gives 125 and a font-size
     * of 125%.
     */
    private int mTextZoom;
    /**
     * Number of horizontal pages reported by getPageCount, or 1 when the file is loaded without
     * pagination.
     */
    private int mPageCount;
    /**
     * Page currently scrolled to, in layout order; -1 until the first showPage so page 0 is not
     * skipped as unchanged.
     */
    private int mPage = -1;
    /**
     * Window inner width in CSS pixels as reported by the page; getPageWidth turns it into view
     * pixels.
     */
    private int mPageWidth;
    /**
     * True when the body's dir is rtl; page numbers and tap and search coordinates are then
     * mirrored.
     */
    private boolean mIsRTL;

    /**
     * mShouldActive is the state requested by setActive; mIsActive becomes true only on the next
     * touch down, and it gates long clicks and the selection action mode.
     */
    private boolean mIsActive;
    private boolean mShouldActive;

    private Handler mHandler;
    /**
     * Time the last load became ready; showPage holds back non-first pages for two seconds after
     * it.
     */
    private long mPaginatedTime;

    /**
     * Whether search-hit rectangles from the last updateSelections should be turned into page
     * numbers for mBook.
     */
    private boolean mSelectWithCallback;
    /**
     * One-shot callbacks: each bridge reply takes and clears its callback, so a reply finds
     * whichever callback was stored last.
     */
    private SelectionCallback mSelectionCallback;
    private FullContentCallback mFullContentCallback;

    /**
     * Action mode currently shown, either for a text selection or for a tapped highlight; null
     * when none.
     */
    private ActionMode mActionMode;
    private GestureDetector mGestureDetector;

    public EpubWebView(Context context, EpubBook book) {
        super(context);
        mBook = book;
        // Pages are changed by scrollTo from showPage and the handler, so the scrollbars are
        // hidden.
        setScrollContainer(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming move events keeps a drag from scrolling the WebView off its page;
                // other actions go on to onTouchEvent.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // While inactive the long click is consumed, so the WebView does not begin its own
                // text selection.
                return !mIsActive;
            }
        });
        setLongClickable(false);

        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // what 0 is a delayed showPage retry carrying the unmirrored page number in arg1;
                // any other what scrolls horizontally to arg1.
                if (msg.what == 0)
                    showPage(msg.arg1);
                else
                    EpubWebView.this.scrollTo(msg.arg1, 0);
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap is moved into document coordinates by adding the scroll offset, and for
                // RTL books by removing the width of the pages before mPage. It is then divided by
                // density to get CSS pixels, e.g. density 2, x 100, scrollX 1600 gives 850.
                float scale = getPageScale();
                float x = e.getX() + EpubWebView.this.getScrollX();
                if (mIsRTL)
                    x -= getPageWidth() * mPage;
                float y = e.getY() + EpubWebView.this.getScrollY();
                // A hit on a stored highlight opens the highlight menu; a tap elsewhere closes any
                // open action mode.
                HighlightItem item = mBook.handleClick((int)(x / scale), (int)(y / scale));
                if (item != null)
                    startHighlightActionMode(item);
                else
                    closeActionMode();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Only a touch down after setActive(true) switches selection on; the gesture detector is
        // fed the events that reach here to catch single taps.
        if (event.getAction() == MotionEvent.ACTION_DOWN && mShouldActive)
            mIsActive = true;
        mGestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    private float getPageWidth() {
        // Page width in view pixels: the CSS width reported by the page times display density,
        // e.g. 400 * 2 = 800.
        return mPageWidth * getPageScale();
    }

    private float getPageScale() {
        return getResources().getDisplayMetrics().density;
    }

    public interface PaginateListener {
        public void onPaginated(int totalPages, Map<String, Integer> anchors);
    }

    /**
     * Loads the file and calls listener once paging, or plain loading, is done; zoom is a factor
     * where 1 means 100% text. anchors are element ids whose page indexes are returned in the
     * listener's map.
     */
    public void load(File file, float zoom, final boolean needPaginate, final List<String> anchors, final PaginateListener listener) {
        mTextZoom = (int)(zoom * 100f);
        getSettings().setJavaScriptEnabled(true);
        // Bridge object exposed to page scripts as HTMLOUT; WebView calls its methods off the UI
        // thread, so work that touches views or listeners is posted back.
        final class JSCallbacks {
            /**
             * Anchor id to page index, filled by the onAnchor calls that are issued before
             * onPaginated hands the map to the listener.
             */
            Map<String,Integer> anchorResults = new HashMap<>();

            @JavascriptInterface
            public void onAnchor(String anchor, String response) {
                // response is getAnchorPos's floor(top / window height), the page the anchor falls
                // on before columns are applied.
                anchorResults.put(anchor, Integer.parseInt(response));
            }

            @JavascriptInterface
            public void onPageCount(String response) {
                mPageCount = Integer.parseInt(response);
            }

            @JavascriptInterface
            public void onPaginated(String response) {
                // paginate() answers the body's dir attribute
                mIsRTL = "rtl".equalsIgnoreCase(response);
                // Posted to the UI thread so onReady's timestamp and the listener see the page
                // count and width set by the earlier bridge calls.
                EpubWebView.this.post(new Runnable() {
                    @Override
                    public void run() {
                        onReady();
                        if (listener != null)
                            listener.onPaginated(mPageCount, anchorResults);
                    }
                });
            }

            @JavascriptInterface
            public void onPageWidth(String response) {
                mPageWidth = Integer.parseInt(response);
            }

            @JavascriptInterface
            public void onSelection(String response) {
                // A null region leaves the already cleared callback uncalled.
                final BookRegion region = BookRegion.fromToken(response, true);
                final SelectionCallback callback = mSelectionCallback;
                mSelectionCallback = null;
                if (region != null) {
                    EpubWebView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onSelection(region);
                        }
                    });
                }
            }

            @JavascriptInterface
            public void onFullContent(String response) {
                FullContentCallback callback = mFullContentCallback;
                mFullContentCallback = null;
                if (callback != null)
                    callback.onFullContent(response);
            }

            @JavascriptInterface
            public void onHighlight(String response) {
                // Limit -1 keeps the empty rectangle list after the id when GMHighlight found no
                // rectangles, e.g. "5;" gives two parts, so params[1] exists.
                String[] params = response.split(";", -1);
                mBook.updateHighlightRect(params[0], parseRegions(params[1]));
            }

            @JavascriptInterface
            public void onSearch(String response) {
                if (mSelectWithCallback) {
                    String[] params = response.split(";", -1);
                    final int id = Utils.parseInteger(params[0], 0);
                    List<Rect> regions = parseRegions(params[1]);
                    // Only the first rectangle's left edge places the hit; with no rectangles x
                    // falls back to 0.
                    int x = regions.size() > 0 ? regions.get(0).left : 0;
                    final int i = x;
                    mBook.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            // Converts CSS x to view pixels and divides by page width for the page
                            // index, e.g. x 900 at density 2 with 400px pages gives 1800 / 800 =
                            // page 2; for RTL x is mirrored against one page width first.
                            float x = i * getPageScale();
                            if (mIsRTL)
                                x = getPageWidth() - x;
                            int page = (int)(x / getPageWidth());
                            mBook.updateSearchItemPage(id, page);
                        }
                    });
                }
            }

            // Parses "left~top~width~height~" groups into rectangles
            private List<Rect> parseRegions(String rect) {
                // split drops the trailing empty piece after the last ~, so each full group of
                // four values adds one rectangle and a partial group is ignored; e.g.
                // "10.5~20~30~12~" gives Rect(10, 20, 40, 32).
                String[] values = rect.split("~");
                List<Rect> items = new ArrayList<>();
                for (int index = 3; index < values.length; index += 4) {
                    int x = (int) Utils.parseFloat(values[index - 3], 0);
                    int y = (int) Utils.parseFloat(values[index - 2], 0);
                    int w = (int) Utils.parseFloat(values[index - 1], 0);
                    int h = (int) Utils.parseFloat(values[index], 0);
                    items.add(new Rect(x, y, x + w, y + h));
                }
                return items;
            }
        }
        // Registered before the URL loads so the injected scripts can reach window.HTMLOUT.
        addJavascriptInterface(new JSCallbacks(), "HTMLOUT");

        if (needPaginate) {
            // Paged mode wraps content to the view width; unpaged mode shows the whole document
            // zoomed out as one page.
            getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        } else {
            getSettings().setUseWideViewPort(true);
            getSettings().setLoadWithOverviewMode(true);
            setInitialScale(1);
            mPageCount = 1;
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A null or "-" font name means no override; otherwise a font-family rule fills
                // the %s slot inside GMInit.
                String fontName = Preferences.getInstance().getFontName();
                String fontCSS = fontName == null || fontName.equals("-") ? "" : String.format("GMStyle.sheet.insertRule('html, body, div, p, span, a, h1, h2, h3, h4, h5, h6 { font-family:%s !important; }', GMStyle.sheet.cssRules.length);", fontName);
                // initFonts must be injected before GMInit runs, since GMInit calls initFonts() to
                // add the @font-face rules.
                initFonts();
                loadUrl(String.format(JS_FUNCTIONS, fontCSS));
                loadUrl("javascript:GMInit();");
                updateSettings();
                // Anchors are measured before paginate() reshapes the body into columns, and page
                // count and width are reported before onPaginated so the listener sees them set.
                if (needPaginate) {
                    for (String anchor : anchors) {
                        // Ids go in as escaped literals so quotes and other symbols in them arrive
                        // as plain text inside the script string.
                        String anchorLiteral = toJsStringLiteral(anchor);
                        loadUrl("javascript:window.HTMLOUT.onAnchor(" + anchorLiteral + ",getAnchorPos(" + anchorLiteral + "));");
                    }
                    loadUrl("javascript:window.HTMLOUT.onPageCount(getPageCount());");
                    loadUrl("javascript:window.HTMLOUT.onPageWidth(getPageWidth());");
                    loadUrl("javascript:window.HTMLOUT.onPaginated(paginate());");
                } else {
                    // Unpaged files are ready at once; posting runs the listener after
                    // onPageFinished returns, with an empty anchor map.
                    EpubWebView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            onReady();
                            if (listener != null)
                                listener.onPaginated(mPageCount, new HashMap<String, Integer>());
                        }
                    });
                }
            }
        });
        String url = Utils.encodeURL("file://" + file.getPath());
        loadUrl(url);
    }

    private void onReady() {
        // Starts showPage's two-second settling window.
        mPaginatedTime = System.currentTimeMillis();
    }

    // Quotes a value as a JavaScript string literal; non-alphanumeric chars become \\uXXXX escapes
    private static String toJsStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
                sb.append(c);
            else
                sb.append(String.format("\\u%04x", (int) c));
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * number counts pages in reading order and is mirrored for RTL books, e.g. with 5 pages number
     * 0 becomes layout page 4; out-of-range numbers and the current page are ignored.
     */
    public void showPage(int number) {
        int page = number;
        if (mIsRTL)
            page = mPageCount - number - 1;
        if (mPageCount > 0 && page >= 0 && page < mPageCount && page != mPage) {
            // Any pending retry is dropped so only the newest request is retried.
            mHandler.removeMessages(0);
            // Right after pagination, non-first pages are hidden and retried later
            if (System.currentTimeMillis() - mPaginatedTime > 2000 || page == 0) {
                setVisibility(View.VISIBLE);
                mPage = page;
                // Scroll offset is page index times page width in view pixels, e.g. page 3 with
                // 800px pages scrolls to 2400.
                scrollTo((int)(getPageWidth() * page), 0);
            } else {
                setVisibility(View.INVISIBLE);
                // The retry carries the original number, not the mirrored page, because showPage
                // mirrors again; 2001 ms is past the 2000 ms window, so the retry passes the time
                // check.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(0, number, 0), 2001);
            }
        }
    }

    public void updateSettings() {
        // Night mode swaps the two colours; font size is mTextZoom from the last load.
        boolean isNight = Preferences.getInstance().isEpubNight();
        String jsBackground = isNight ? COLOR_DARK : COLOR_LIGHT;
        String jsForeground = isNight ? COLOR_LIGHT : COLOR_DARK;
        String jsFontSize = "" + mTextZoom + "%";
        String js = "javascript:document.body.style.setProperty(\"background-color\", \"%1$s\");" +
                "javascript:document.body.style.setProperty(\"color\", \"%2$s\");" +
                "javascript:document.body.style.setProperty(\"font-size\", \"%3$s\");";
        loadUrl(String.format(js, jsBackground, jsForeground, jsFontSize));
    }

    private void initFonts() {
        StringBuilder result = new StringBuilder();
        // Defines initFonts() in the page with one @font-face per Fonts.FONTS entry, pointing at
        // the Fonts.SOURCES file with the same index under the app assets, so SOURCES needs at
        // least as many entries as FONTS.
        result.append("javascript:function initFonts() {var newStyle = document.createElement('style');");
        for (int i = 0; i < Fonts.FONTS.length; i++) {
            String name = Fonts.FONTS[i];
            String path = "file:///android_asset/" + Fonts.SOURCES[i];
            String data = "@font-face {    font-family: '%1$s';    src: url('%2$s');}";
            String javascript = String.format("newStyle.appendChild(document.createTextNode(\"" + data + "\"));", name, path);
            result.append(javascript);
        }
        result.append("document.head.appendChild(newStyle);return 0;}");
        loadUrl(result.toString());
    }

    public void updateSelections(final List<HighlightItem> items, List<SearchItem> searchItems, boolean withCallback) {
        // Remembered for onSearch replies, which compute pages only when this is true.
        mSelectWithCallback = withCallback;
        StringBuilder js = new StringBuilder();
        // All gm-class spans are cleared first, then each highlight is re-applied with its colour
        // style and each search hit with style 6; each GMHighlight result returns through
        // onHighlight or onSearch, prefixed by the item id and a semicolon.
        js.append("javascript:GMRemove();");
        for (HighlightItem item : items)
            js.append("javascript:window.HTMLOUT.onHighlight(\"" + item.getId() + ";\" + GMHighlight(").append(item.region.start).append(",").append(item.region.length()).append(",").append(item.color).append("));");
        for (int i = 0; i < searchItems.size(); i++) {
            SearchItem item = searchItems.get(i);
            js.append("javascript:window.HTMLOUT.onSearch(\"" + item.id + ";\" + GMHighlight(").append(item.region.start).append(",").append(item.region.length()).append(",6));");
        }
        loadUrl(js.toString());
    }

    private void getSelection(SelectionCallback callback) {
        // Replaced, not queued: the reply takes whichever callback was stored last.
        mSelectionCallback = callback;
        // GMSelection returns the selection's start and end text offsets, its text, and up to 28
        // characters on each side, joined by a separator token for BookRegion.fromToken.
        loadUrl("javascript:window.HTMLOUT.onSelection(GMSelection());");
    }

    public void getFullContent(FullContentCallback callback) {
        mFullContentCallback = callback;
        // A length far past any text makes GMRange end at the last text node, so the whole body
        // text comes back; the callback runs on the bridge thread, not posted.
        loadUrl("javascript:window.HTMLOUT.onFullContent(GMRange(0, 1000000000).toString());");
    }

    public boolean isContextMenuOpened() {
        return mActionMode != null;
    }

    /**
     * mActionMode is cleared here as well as in onDestroyActionMode, so a following start can set
     * a new one.
     */
    public void closeActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    public void setActive(boolean active) {
        // Resets mIsActive so activation waits for the next touch down.
        mShouldActive = active;
        mIsActive = false;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        // Both overloads route the WebView's own selection menu through startMyActionMode, which
        // replaces its items with the book's.
        return startMyActionMode(callback);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return startMyActionMode(callback);
    }

    private ActionMode startMyActionMode(ActionMode.Callback actionModeCallback) {
        ViewParent parent = getParent();
        // Returning null when inactive or detached means no selection menu is shown.
        if (parent != null && mIsActive) {
            ActionItem[] items = new ActionItem[] {ActionItem.HIGHLIGHT, ActionItem.NOTE, ActionItem.SEARCH};
            // The WebView's callback is wrapped so its onDestroyActionMode still runs; item clicks
            // first ask the page for the selection, then act on the returned region.
            ActionMode.Callback actionCallback = new ActionModeCallback(items, actionModeCallback) {
                @Override
                protected void onActionItemClicked(final ActionMode mode, final ActionItem action) {
                    getSelection(new SelectionCallback() {
                        @Override
                        public void onSelection(BookRegion region) {
                            switch (action) {
                                case HIGHLIGHT: {
                                    closeActionMode();
                                    // New highlights start with style 0, the gm-class-s0 rule, and
                                    // the highlight menu opens on them at once.
                                    HighlightItem item = mBook.addToHighlights(region, 0);
                                    startHighlightActionMode(item);
                                    break;
                                }
                                case NOTE: {
                                    closeActionMode();
                                    HighlightItem item = mBook.addToHighlights(region, 0);
                                    mBook.openNotes(item, action.command);
                                    break;
                                }
                                case SEARCH: {
                                    closeActionMode();
                                    mBook.openSearch(region.content, action.command);
                                    break;
                                }
                            }
                        }
                    });
                }
            };
            // The typed overload exists from API 23; older versions use the untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                mActionMode = parent.startActionModeForChild(this, actionCallback, ActionMode.TYPE_PRIMARY);
            else
                mActionMode = parent.startActionModeForChild(this, actionCallback);
            return mActionMode;
        } else
            return null;
    }

    private void startHighlightActionMode(final HighlightItem item) {
        // Menu order sets the item ids used by ActionModeCallback; the colour items map to style
        // indexes 0 to 5 in changeColor, matching gm-class-s0 to gm-class-s5.
        ActionItem[] items = new ActionItem[] {
                ActionItem.HIGHLIGHT_NOTE,
                ActionItem.HIGHLIGHT_DELETE,
                ActionItem.HIGHLIGHT_SHARE,
                ActionItem.COLOR_YELLOW,
                ActionItem.COLOR_GREEN,
                ActionItem.COLOR_BLUE,
                ActionItem.COLOR_RED,
                ActionItem.COLOR_PURPLE,
                ActionItem.UNDERLINE
        };
        ActionMode.Callback callback = new ActionModeCallback(items) {
            @Override
            protected void onActionItemClicked(ActionMode mode, ActionItem action) {
                switch (action) {
                    case COLOR_YELLOW:
                        changeColor(0);
                        break;
                    case COLOR_GREEN:
                        changeColor(1);
                        break;
                    case COLOR_BLUE:
                        changeColor(2);
                        break;
                    case COLOR_RED:
                        changeColor(3);
                        break;
                    case COLOR_PURPLE:
                        changeColor(4);
                        break;
                    case UNDERLINE:
                        changeColor(5);
                        break;
                    case HIGHLIGHT_NOTE:
                        mBook.openNotes(item, action.command);
                        break;
                    case HIGHLIGHT_DELETE:
                        mBook.removeFromHighlights(item);
                        closeActionMode();
                        break;
                    case HIGHLIGHT_SHARE:
                        closeActionMode();
                        ShareTask task = ShareTask.create(getContext(), 4);
                        task.shareMessage(item.region.content, null, null);
                        break;
                }
            }

            private void changeColor(int color) {
                // Closes the menu before the book updates the colour.
                closeActionMode();
                mBook.setHighlightColor(item, color);
            }
        };
        mActionMode = getParent().startActionModeForChild(this, callback);
    }

    interface SelectionCallback {
        void onSelection(BookRegion region);
    }

    interface FullContentCallback {
        void onFullContent(String content);
    }

    /**
     * Builds a menu from ActionItem constants and dispatches clicks back to the matching constant;
     * the optional wrapped callback receives only onDestroyActionMode.
     */
    private abstract class ActionModeCallback implements ActionMode.Callback {
        private ActionItem[] mItems;
        private ActionMode.Callback mCallback;

        public ActionModeCallback(ActionItem[] items) {
            mItems = items;
        }

        public ActionModeCallback(ActionItem[] items, ActionMode.Callback callback) {
            this(items);
            mCallback = callback;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mCallback != null)
                mCallback.onDestroyActionMode(mode);
            // Cleared only when the ending mode is still the current one, so a mode started after
            // closing is kept.
            if (mActionMode == mode)
                mActionMode = null;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Each item's title, icon and command come from the template model entry with the
            // item's dataId; items without an entry are left out but the rest keep their array
            // index as menu id.
            EditionModel model = NewManager.getInstance().getTemplateModel();
            for (int index = 0; index < mItems.length; index++) {
                ActionItem item = mItems[index];
                Data data = model.getDataByBaseId(item.dataId);
                if (data != null) {
                    MenuItem menuItem = menu.add(Menu.NONE, index, Menu.NONE, data.getTitle());
                    // The first six array positions show on the bar and the rest go to overflow;
                    // e.g. in the highlight menu RED, PURPLE and UNDERLINE, at indexes 6 to 8,
                    // overflow.
                    menuItem.setShowAsAction(index <= 5 ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
                    String icon = data.getTagValue(5);
                    if (icon != null) {
                        Picture picture = Picture.create(icon);
                        BitmapLoader loader = NewManager.getInstance().findLargePicture(picture.hash);
                        if (loader != null) {
                            Bitmap bitmap = loader.getBitmap(0, 0, 0, 0);
                            if (bitmap != null) {
                                Drawable drawable = new BitmapDrawable(NewManager.getInstance().getContext().getResources(), bitmap);
                                menuItem.setIcon(drawable);
                            }
                        }
                    }
                    // The command is stored on the ActionItem constant itself and later passed to
                    // openNotes or openSearch.
                    item.command = data.getTagValue(16);
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Menu ids are indexes into mItems, set in onCreateActionMode.
            onActionItemClicked(mode, mItems[item.getItemId()]);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        protected abstract void onActionItemClicked(ActionMode mode, ActionItem action);
    }
}
