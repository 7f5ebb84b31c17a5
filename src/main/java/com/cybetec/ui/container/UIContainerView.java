/*
 * Builds and runs one container of a magazine-style page. It turns each child of a UINodeContainer
 * into a nested container view, a standard or third-party Android view placed at the node's
 * rectangle, or a canvas painter drawn by this view. createViews sets the layout params and
 * creates the ClickDetector that both touch overrides use, so it must run before touch events
 * arrive. Drawing goes in three layers: under painters, then child views, then over painters.
 * Static helpers walk the view tree to load or unload images and to tell dynamic images and
 * IScreenChanged views whether they are inside the visible area. Editable views register in
 * cartFieldListeners so page code can refresh, clear, check and upload their values.
 */
package com.cybetec.ui.container;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.TaskRunMode;
import com.cybetec.WebActivity;
import com.cybetec.epub.EpubBook;
import com.cybetec.epub.EpubWebView;
import com.cybetec.field.FieldBase;
import com.cybetec.field.FieldComboItem;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldProduct;
import com.cybetec.field.FieldTag;
import com.cybetec.image.MovieBody;
import com.cybetec.media.AudioView;
import com.cybetec.media.PlaylistVideoView;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.data.EditionModel;
import com.cybetec.model.data.FontStyle;
import com.cybetec.model.data.Picture;
import com.cybetec.model.touch.ClickDetector;
import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.ui.UINode;
import com.cybetec.model.ui.UINodeAdView;
import com.cybetec.model.ui.UINodeAudio;
import com.cybetec.model.ui.UINodeCartFieldCommon;
import com.cybetec.model.ui.UINodeCartFieldEdited;
import com.cybetec.model.ui.UINodeCheckbox;
import com.cybetec.model.ui.UINodeColor;
import com.cybetec.model.ui.UINodeComboBox;
import com.cybetec.model.ui.UINodeContainer;
import com.cybetec.model.ui.UINodeContainerFlipper;
import com.cybetec.model.ui.UINodeContainerPanel;
import com.cybetec.model.ui.UINodeContainerScroll;
import com.cybetec.model.ui.UINodeContainerZoom;
import com.cybetec.model.ui.UINodeDrawObject;
import com.cybetec.model.ui.UINodeEpub;
import com.cybetec.model.ui.UINodeFacebook;
import com.cybetec.model.ui.UINodeImage;
import com.cybetec.model.ui.UINodeIndicatorColor;
import com.cybetec.model.ui.UINodeIndicatorPictures;
import com.cybetec.model.ui.UINodeKidoz;
import com.cybetec.model.ui.UINodeMap;
import com.cybetec.model.ui.UINodeNowPlayingIndicator;
import com.cybetec.model.ui.UINodePdf;
import com.cybetec.model.ui.UINodePhotoVideo;
import com.cybetec.model.ui.UINodePlayMedia;
import com.cybetec.model.ui.UINodeProgressBar;
import com.cybetec.model.ui.UINodeSlider;
import com.cybetec.model.ui.UINodeText;
import com.cybetec.model.ui.UINodeTextBase;
import com.cybetec.model.ui.UINodeTextIndicator;
import com.cybetec.model.ui.UINodeVideo;
import com.cybetec.model.ui.UINodeVideoOutput;
import com.cybetec.model.ui.UINodeView;
import com.cybetec.model.ui.UINodeWeb;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.Environment;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.VisibilityControllerGlobal;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.view.MapContainerView;
import com.cybetec.ui.view.MyWebView;
import com.cybetec.ui.view.PDFDrawView;
import com.cybetec.ui.view.PhotoImageView;
import com.cybetec.ui.view.ProgressView;
import com.cybetec.util.HtmlFixedParser;
import com.cybetec.util.LinkSpan;
import com.cybetec.util.NinePatchBitmapFactory;
import com.cybetec.util.TextFormatter;
import com.cybetec.util.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.kidoz.sdk.api.FeedButton;
import com.kidoz.sdk.api.KidozBanner;
import com.kidoz.sdk.api.PanelView;
import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener;
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONObject;

/**
 * Base of every container created by processNodeView. As IScreenPosition it reports its node
 * rectangle and zero scroll unless a subclass overrides that. The screen-visibility walk uses
 * those values only when the view has not been laid out yet. As a focus listener it only redraws,
 * so dispatchDraw can decide again whether to paint the focus rectangle.
 */
public abstract class UIContainerView extends FrameLayout implements IScreenPosition, View.OnFocusChangeListener {

    /**
     * Filled from the NewManager singleton in the constructor. Inner views use it for video
     * activities, banners, the template model and the waiting dialog.
     */
    protected NewManager mManager;
    /**
     * Null when the two-argument constructor is used. getBasePageView, getPageContainer and
     * getMagContainer all start from this field, and so does the tab-order setup in
     * ViewFieldEditText.
     */
    protected PageContainerView mPageView;
    protected UINodeContainer mNodeContainer;
    protected Context mContext;

    /**
     * Created in createViews rather than in the constructor. onInterceptTouchEvent and
     * onTouchEvent both call it without a null check.
     */
    protected ClickDetector mClickDetector;
    private RectF mFocusRect;
    private Paint mFocusPaint;
    /**
     * Holds every painter of this container, whether it draws under or over the children. The
     * static image load and unload walks and the screen-visibility walks go through this list.
     * underPainters and overPainters only decide the drawing layer.
     */
    public List<DrawObjectBase> painters = new ArrayList<DrawObjectBase>();
    public List<DrawObjectBase> overPainters = new ArrayList<DrawObjectBase>();
    public List<DrawObjectBase> underPainters = new ArrayList<DrawObjectBase>();
    /**
     * collect all input views on this page that allows user to enter and edit values for cart<br/>
     * they all must implement {@link CartFieldListener}
     */
    public List<CartFieldListener> cartFieldListeners = new ArrayList<CartFieldListener>();

    /**
     * The bottom banner view that last ran create(). It is shared by all containers, so a newly
     * visible bottom ad can snapshot the banner currently on show.
     */
    private static ViewAd sCurrentAdView;
    /**
     * A single snapshot shared by every bottom ViewAd. updateBitmap recycles it before replacing
     * it. dispatchDraw paints it while a view's own ad is not ready yet.
     */
    private static Bitmap sBannerBitmap;
    /**
     * Set when the text of a search field becomes empty. The next ViewEditTextPanel built for a
     * search field reads it once, clears it and opens the keyboard.
     */
    private static boolean sShowKeyboardForSearchField;
    /**
     * A single web view shared by every ViewWeb whose node has sport1Page. The view moves from one
     * parent to the next instead of being rebuilt, and onDelete hides it through script rather
     * than destroying it.
     */
    private static MyWebView sport1WebView;

    /**
     * The ViewEpub that holds the live epub web view, set when one gains focus. Other ViewEpub
     * instances show a bitmap snapshot. It is cleared only by that same view's onDelete.
     */
    static ViewEpub currentViewEpub;

    /**
     * The node is stored first. mPageView may be null here, so anything that goes through the page
     * container must wait until after construction.
     */
    public UIContainerView(Context context, UINodeContainer node, PageContainerView pageView) {
        super(context);
        setNodeContainer(node);
        mContext = context;
        mManager = NewManager.getInstance();
        mPageView = pageView;
        setWillNotDraw(false);
    }

    public static void createSport1WebViewIfNeeded(final FrameLayout parent) {
        // template check, always false in this build
        if (sport1WebView == null && "AppAlpha".equals("AppBeta")) {
            // When this runs, it builds the shared web view once. It loads the portal page with
            // the advertiser id and keeps the view invisible and full size inside parent. A later
            // ViewWeb with sport1Page then takes the view over and does not load it again.
            final MyWebView web = new MyWebView(parent.getContext());
            web.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    web.onPageFinished();
                }
            });
            web.loadHttpUrl(String.format("http://portal.example/app_white?AdiD=%s#mobile",
                    Utils.sAdvertiserId));

            web.callJSFunction("javascript:window.show_webview();");
            // It stays hidden until a ViewWeb with sport1Page makes it visible in its own layout.
            web.setVisibility(View.INVISIBLE);
            parent.addView(web, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            sport1WebView = web;
        }
    }

    /**
     * Returns null until either createSport1WebViewIfNeeded or the first sport1Page ViewWeb has
     * created the shared view.
     */
    public static MyWebView getSport1WebView() {
        return sport1WebView;
    }

    public UIContainerView(Context context, UINodeContainer node) {
        this(context, node, null);
    }

    public void setNodeContainer(UINodeContainer node) {
        mNodeContainer = node;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size grows to the largest width and the largest height found among the
        // child nodes, each taken separately. Example: measured 300x200 with children of 400x100
        // and 250x500 gives 400x500. Only rectangle sizes are compared, not right or bottom edges.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maxWidth = getMeasuredWidth();
        int maxHeight = getMeasuredHeight();
        for (UINode n : mNodeContainer.childs) {
            maxWidth = Math.max(maxWidth, n.rect.width());
            maxHeight = Math.max(maxHeight, n.rect.height());
        }

        // A scroll container that has a scroll rectangle also grows to that rectangle's size, so
        // its content can be larger than its frame.
        if (mNodeContainer instanceof UINodeContainerScroll) {
            UINodeContainerScroll nodeContainer = (UINodeContainerScroll) mNodeContainer;
            if (nodeContainer.scrollRect != null) {
                setMeasuredDimension(
                        Math.max(maxWidth, nodeContainer.scrollRect.width()),
                        Math.max(maxHeight, nodeContainer.scrollRect.height()));
                return;
            }
        }

        setMeasuredDimension(maxWidth, maxHeight);
    }

    /**
     * view to be added to the parent container
     * 
     * @return
     */
    public ViewGroup getViewToAttach() {
        // processNodeView attaches whatever this returns. An override can therefore wrap the
        // container in another view group while createViews still sets params on the container
        // itself.
        return this;
    }

    /**
     * Walks mPageView, then its base page view, then the simple page container, then the mag
     * container. Every link must exist.
     */
    public MagPageViewContainer getMagContainer() {
        return getPageContainer().getMagContainer();
    }

    public BasePageContainerView getBasePageView() {
        return mPageView.getParentView();
    }

    public SimplePageContainer getPageContainer() {
        return getBasePageView().getParentView();
    }

    public UINodeContainer getNode() {
        return mNodeContainer;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Checks which events the touch nodes under the point are bound to. The detector is fed
        // every event passing through this container, including events a child will consume later.
        int events = ContainerUtils.getBindedEvents(
                this, mNodeContainer.touchChilds, (int) ev.getX(), (int) ev.getY());

        mClickDetector.onTouch(ev, events);

        // Returns the default result, so this container does not take the gesture away from its
        // children just by watching it.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached only when no child consumed the event. The detector's answer decides whether the
        // gesture stays with this container.
        return mClickDetector.onTouch(ev);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only redraws. dispatchDraw checks isFocused again and adds or leaves out the focus
        // rectangle.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // draw painters under child's
        drawPainters(canvas, underPainters);

        // Any error thrown while drawing the children is printed and swallowed. The over painters
        // and the focus rectangle are still drawn.
        try {
            super.dispatchDraw(canvas);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        // draw painters over child's
        drawPainters(canvas, overPainters);

        // The focus outline is drawn only when the node allows focus and the view currently has
        // it. It is drawn last, on top of everything.
        if (mNodeContainer.focusable && isFocused()) {
            canvas.drawRect(mFocusRect, mFocusPaint);
        }
    }

    protected void drawPainters(Canvas canvas, List<DrawObjectBase> paintersOver) {
        // Painters are drawn in list order, so a later painter covers an earlier one. The order
        // comes from the order of the node's children in fillNodes.
        for (DrawObjectBase painter : paintersOver) {
            painter.drawOnCanvas(canvas);
        }
    }

    public void clearPainters() {
        // Only empties the lists. Releasing image loaders happens in unloadStaticImages or a
        // painter's onDelete, so call that first if the loaders must stop.
        underPainters.clear();
        overPainters.clear();
        painters.clear();
    }

    public void createViews() {
        // The container takes its node rectangle. The left and top margins place it inside a
        // FrameLayout parent, with TOP gravity so the margins are measured from the top-left
        // corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                mNodeContainer.rect.width(), mNodeContainer.rect.height());
        params.gravity = Gravity.TOP;
        params.leftMargin = mNodeContainer.rect.left;
        params.topMargin = mNodeContainer.rect.top;
        setLayoutParams(params);

        // Each callback turns a point and a touch node from this container's coordinates into page
        // coordinates, then passes the work to the mag container.
        mClickDetector = new ClickDetector(new ClickDetector.OnClickListener() {
            @Override
            public void touchEvent(final TouchNode node, final Point point) {
                // Touches that hit no node, or give no point, are dropped before any coordinates
                // are worked out.
                if (point == null || node == null) {
                    return;
                }
                // Works on a copy, so the detector's own Point is never shifted.
                final Point flashPoint = new Point(point);

                View cur = UIContainerView.this;
                int flashX = node.rect.left;
                int flashY = node.rect.top;
                int imageX = node.rect.left;
                int imageY = node.rect.top;
                // Climbs the view parents up to the BasePageContainerView, adding each view's
                // offset minus its scroll at every step. Example: a node at (10,20) in a container
                // placed at (100,50) with scrollY 30 gives imageX 110 and imageY 40 after the
                // first step. The flash position also subtracts scroll at each level, but it does
                // not add the page view's own offset, so it ends up in the page view's local
                // coordinates.
                do {
                    flashPoint.x += cur.getLeft() - cur.getScrollX();
                    flashPoint.y += cur.getTop() - cur.getScrollY();

                    imageX += cur.getLeft() - cur.getScrollX();
                    imageY += cur.getTop() - cur.getScrollY();

                    flashX -= cur.getScrollX();
                    flashY -= cur.getScrollY();

                    if (cur instanceof BasePageContainerView) {
                        // The flash runs only for nodes that ask for it and have no click image.
                        // Those nodes show focus on their image instead.
                        if (node.flash && node.clickImageNode == null) {
                            Rect flashRect = new Rect(flashX, flashY, flashX
                                    + node.rect.width(), flashY + node.rect.height());
                            ((BasePageContainerView) cur).flashArea(flashRect);
                        }
                        break;

                    } else {

                        // If the chain ends before a page view is found, the loop stops with the
                        // offsets gathered so far.
                        final ViewParent parent = cur.getParent();
                        if (parent != null && parent instanceof View) {
                            flashX += cur.getLeft();
                            flashY += cur.getTop();
                            cur = (View) parent;
                        } else {
                            break;
                        }
                    }
                } while (true);

                // Reads the focus state before handling the touch, because handleTouchNode can
                // switch the click image's focus itself.
                final boolean currentFocus = node.clickImageNode != null
                        && node.clickImageNode.currentFocus;

                getMagContainer().handleTouchNode(node, flashPoint, new Rect(
                        imageX, imageY, imageX + node.rect.width(),
                        imageY + node.rect.height()));

                // Turns the click image's focus on only if handling left it unchanged and off.
                // This stops the code from undoing a change that handleTouchNode already made.
                if (node.clickImageNode != null
                        && node.clickImageNode.currentFocus == currentFocus
                        && !node.clickImageNode.currentFocus) {
                    node.clickImageNode.currentFocus = true;
                    invalidate();
                }
            }

            @Override
            public void longTouchEvent(TouchNode node, Point point) {
                // Works the same way as touchEvent but without the flash and without the null
                // guard. Both point and node must be non-null here.
                final Point flashPoint = new Point(point);

                View cur = UIContainerView.this;
                int imageX = node.rect.left;
                int imageY = node.rect.top;
                do {
                    flashPoint.x += cur.getLeft() - cur.getScrollX();
                    flashPoint.y += cur.getTop() - cur.getScrollY();

                    imageX += cur.getLeft() - cur.getScrollX();
                    imageY += cur.getTop() - cur.getScrollY();

                    if (cur instanceof BasePageContainerView) {
                        break;

                    } else {

                        final ViewParent parent = cur.getParent();
                        if (parent != null && parent instanceof View) {
                            cur = (View) parent;
                        } else {
                            break;
                        }
                    }
                } while (true);

                getMagContainer().handleTouchNode(node, flashPoint, new Rect(
                        imageX, imageY, imageX + node.rect.width(),
                        imageY + node.rect.height()));
            }

            @Override
            public void flingEvent(TouchNode touchNode, int fromTransition, int gotoTransition) {
                // Fling, drag and pinch callbacks go to the mag container unchanged. This
                // container adds no coordinate changes for them.
                getMagContainer().handleFlingTouchNode(touchNode, fromTransition, gotoTransition);
            }

            @Override
            public boolean onDragStart(TouchNode pinchingTouchNode, int transition) {
                return getMagContainer().onDragStart(pinchingTouchNode, transition);
            }

            @Override
            public void onDrag(int offsetX, int offsetY) {
                getMagContainer().onDrag(offsetX, offsetY);
            }

            @Override
            public void onDragEnd(float velocityX, float velocityY) {
                getMagContainer().onDragEnd(velocityX, velocityY);
            }

            @Override
            public void spreadPinch(TouchNode pinchingTouchNode, boolean spreadPinch) {
                getMagContainer().handleSpreadPinchNode(pinchingTouchNode, spreadPinch);
            }
        }, mNodeContainer.bindedEvents, mNodeContainer);
    }

    public void loadStaticImages(BackgroundThread thread, CompleteListener listener) {
        // The monitor is incremented once before any loader registers and decremented at the end.
        // This brackets all loaders and the nested containers started in this call. The caller's
        // listener is attached to this monitor.
        final CreationMonitor creationMonitor = new CreationMonitor();
        creationMonitor.setCompleteListener(listener);

        creationMonitor.increment();

        for (DrawObjectBase painter : painters) {
            if (painter instanceof DrawImage) {
                DrawImage drawImage = (DrawImage) painter;
                // Only static images are loaded here. Dynamic ones load and unload through
                // onScreenChanged. onDelete runs first so a second load does not leave the earlier
                // loaders running.
                if (drawImage.nodeImage.isStatic) {
                    drawImage.onDelete();
                    drawImage.init(creationMonitor, thread);
                }
            } else if (painter instanceof DrawPicturesIndicator) {
                // Picture indicators have no static flag and are always reloaded.
                DrawPicturesIndicator indicator = (DrawPicturesIndicator) painter;
                indicator.onDelete();
                indicator.init(creationMonitor, thread);
            }
        }

        // Only sliders that are direct children of this container are started here.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ViewSlider) {
                ViewSlider slider = (ViewSlider) child;
                slider.init(creationMonitor, thread);

            }
        }
        // navigation children
        loadChildStaticImages(this, thread, creationMonitor);
        // Balances the increment made before the loops.
        creationMonitor.decrement();
    }

    protected static void loadChildStaticImages(ViewGroup parent, BackgroundThread thread,
            CreationMonitor creationMonitor) {

        // Walks down through plain view groups until it reaches nested containers. Each nested
        // container loads its own subtree with a fresh listener taken from the same monitor. Views
        // that are not groups are skipped.
        for (int i = 0; i < ContainerUtils.getViewChildCount(parent); i++) {

            View child = ContainerUtils.getViewChildAt(parent, i);

            if (child instanceof ViewGroup == false) {
                continue;
            }
            if (child instanceof UIContainerView) {
                ((UIContainerView) child).loadStaticImages(thread,
                        creationMonitor.createNewListener());
            } else {
                loadChildStaticImages((ViewGroup) child, thread, creationMonitor);
            }
        }
    }

    public void unloadStaticImages() {
        // Mirror of loadStaticImages: static images, picture indicators and direct sliders release
        // their resources, then nested containers do the same.
        for (DrawObjectBase painter : painters) {
            if (painter instanceof DrawImage) {
                DrawImage drawImage = (DrawImage) painter;
                if (drawImage.nodeImage.isStatic) {
                    drawImage.onDelete();
                }
            } else if (painter instanceof DrawPicturesIndicator) {
                ((DrawPicturesIndicator) painter).onDelete();
            }
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ViewSlider) {
                ((ViewSlider) child).onDelete();
            }
        }
        // navigation children
        unloadChildStaticImages(this);
    }

    protected static void unloadChildStaticImages(ViewGroup parent) {
        // Recurses through plain groups and lets each nested container unload its own painters and
        // sliders.
        for (int i = 0; i < ContainerUtils.getViewChildCount(parent); i++) {
            View child = ContainerUtils.getViewChildAt(parent, i);
            if (child instanceof ViewGroup == false) {
                continue;
            }
            if (child instanceof UIContainerView) {
                ((UIContainerView) child).unloadStaticImages();
            } else {
                unloadChildStaticImages((ViewGroup) child);
            }
        }
    }

    // ----------- life cycle ---------------------

    protected void onScreenChanged(boolean visibleOnScreen) {
        // Starts the visibility walk at this container, using its own size as the visible area.
        onScreenChanged(this, visibleOnScreen);
    }

    /**
     * adjust all dynamic images (unload/load, update progresses, etc)
     * 
     * @param parent - page view
     * @param visibleOnScreen
     */
    protected static void onScreenChanged(ViewGroup parent, boolean visibleOnScreen) {
        // The visible area starts as the parent's size, in its own coordinates. A view that has
        // not been laid out reports 0x0, so its IScreenPosition rectangle is used instead. A
        // PullToRefresh wrapper is replaced by the scroll view inside it first.
        int defWidth = parent.getWidth();
        int defHeight = parent.getHeight();
        if (defWidth == 0 && defHeight == 0) {
            if (parent instanceof ScrollContainerView.PullToRefresh) {
                parent =
                        ((ScrollContainerView.PullToRefresh) parent).getScrollView();
            }
            if (parent instanceof IScreenPosition) {
                defWidth = ((IScreenPosition) parent).getSizeRect().width();
                defHeight = ((IScreenPosition) parent).getSizeRect().height();
            }
        }

        // The rectangle starts at the origin. The recursion moves it into each child's coordinates
        // as it goes down.
        Rect visibleRect = new Rect(0, 0, defWidth, defHeight);
        onScreenChanged(parent, visibleOnScreen, visibleRect);
    }

    private static void onScreenChanged(ViewGroup parent, boolean visibleOnScreen, Rect visibleRect) {

        // Whole-screen groups skip clipping. Everything below them gets the parent's flag as it
        // is.
        if (parent instanceof IWholeScreen) {
            onWholeScreenChanged(parent, visibleOnScreen);
            return;
        }

        // For scroll views the visible area moves by the scroll offset, so it is in content
        // coordinates. Example: height 800 with scrollY 500 gives top 500 and bottom 1300. A view
        // that has not been laid out takes its offsets from IScreenPosition.
        if (parent instanceof HorizontalScrollView || parent instanceof ScrollView) {
            int scrollX = parent.getScrollX();
            int scrollY = parent.getScrollY();
            if (parent.getWidth() == 0 && parent.getHeight() == 0
                    && parent instanceof IScreenPosition) {
                scrollX = ((IScreenPosition) parent).getScrollXPos();
                scrollY = ((IScreenPosition) parent).getScrollYPos();
            }
            visibleRect.left += scrollX;
            visibleRect.right += scrollX;
            visibleRect.top += scrollY;
            visibleRect.bottom += scrollY;
        }

        // A hidden parent makes all its content invisible. The flag can only be lowered here,
        // never raised.
        if (visibleOnScreen) {
            visibleOnScreen = parent.getVisibility() == View.VISIBLE;
        }

        if (parent instanceof UIContainerView) {
            for (DrawObjectBase painter : ((UIContainerView) parent).painters) {
                if (painter instanceof DrawImage) {
                    DrawImage drawImage = (DrawImage) painter;
                    // Only dynamic images react. Each one is visible when its node rectangle
                    // overlaps the visible area. The rectangle is copied because Rect.intersect
                    // changes the rectangle it is called on.
                    if (!drawImage.nodeImage.isStatic) {
                        Rect paintRect = new Rect(drawImage.nodeImage.rect);
                        drawImage.onScreenChanged(visibleOnScreen
                                && paintRect.intersect(visibleRect));
                    }
                }// if
            }// for
        }

        for (int i = 0; i < ContainerUtils.getViewChildCount(parent); i++) {
            View child = ContainerUtils.getViewChildAt(parent, i);
            // Children of adapter containers are not clipped. Each group child gets the parent's
            // flag through the whole-screen walk.
            if (parent instanceof IAdapterContainer) {
                if (child instanceof ViewGroup) {
                    onWholeScreenChanged((ViewGroup) child, visibleOnScreen);
                }
            } else {

                // The PullToRefresh wrapper is swapped for its scroll view, so scroll offsets come
                // from the view that actually scrolls.
                if (child instanceof ScrollContainerView.PullToRefresh) {
                    child = ((ScrollContainerView.PullToRefresh) child).getScrollView();
                }

                Rect childRect = new Rect();
                int left = child.getLeft();
                int top = child.getTop();
                int width = child.getWidth();
                int height = child.getHeight();

                // A child that has not been laid out takes its position and size from
                // IScreenPosition, so the clipping still works before the first layout.
                if (width == 0 && height == 0 && child instanceof IScreenPosition) {
                    Rect positionRect = ((IScreenPosition) child).getSizeRect();
                    left = positionRect.left;
                    top = positionRect.top;
                    width = positionRect.width();
                    height = positionRect.height();
                }

                // childRect becomes the visible part of the child in the child's own coordinates.
                // Example: visible area 0..800 by 500..1300 and a child at top 1200, 800x400 wide,
                // gives rows 0..100 of the child.
                childRect.left = 0;
                if (visibleRect.left > left) {
                    childRect.left += visibleRect.left - left;
                }

                childRect.right = width;
                if (visibleRect.right < left + width) {
                    childRect.right -= left + width - visibleRect.right;
                }

                childRect.top = 0;
                if (visibleRect.top > top) {
                    childRect.top += visibleRect.top - top;
                }

                childRect.bottom = height;
                if (visibleRect.bottom < top + height) {
                    childRect.bottom -= top + height - visibleRect.bottom;
                }

                // The child counts as visible only if the parent is, the child itself is VISIBLE,
                // and the clipped rectangle still has positive overlap with the child's bounds. A
                // child lying entirely above the area ends with top at or beyond its height and
                // fails.
                boolean childVisible = visibleOnScreen && child.getVisibility() == View.VISIBLE
                        && childRect.right > 0
                        && childRect.bottom > 0 && childRect.left < width
                        && childRect.top < height;
                // The notice reaches both leaf views and groups that implement IScreenChanged.
                // Groups are then entered with the clipped rectangle, which is already in their
                // coordinates as the recursion expects.
                if (child instanceof IScreenChanged) {
                    ((IScreenChanged) child).onScreenChanged(childVisible);
                }

                if (child instanceof ViewGroup) {
                    onScreenChanged((ViewGroup) child, childVisible, childRect);
                }
            }
        }
    }

    public static void onWholeScreenChanged(ViewGroup parent, boolean visibleOnScreen) {

        // No geometry is used here. Every dynamic image in this container and below follows
        // visibleOnScreen directly.
        if (parent instanceof UIContainerView) {
            for (DrawObjectBase painter : ((UIContainerView) parent).painters) {
                if (painter instanceof DrawImage) {
                    DrawImage drawImage = (DrawImage) painter;
                    if (!drawImage.nodeImage.isStatic) {
                        drawImage.onScreenChanged(visibleOnScreen);
                    }
                }// if
            }// for
        }

        for (int i = 0; i < ContainerUtils.getViewChildCount(parent); i++) {
            View child = ContainerUtils.getViewChildAt(parent, i);
            // A group child is recursed into rather than notified itself. Only views that are not
            // groups receive onScreenChanged directly in this walk.
            if (child instanceof ViewGroup) {
                onWholeScreenChanged((ViewGroup) child, visibleOnScreen);
            } else if (child instanceof IScreenChanged) {
                ((IScreenChanged) child).onScreenChanged(visibleOnScreen);
            }
        }
    }

    protected void fillNodes() {

        // Child nodes are handled in order. Views become children of this container and drawable
        // nodes become painters. Any other kind of node is ignored.
        for (UINode node : mNodeContainer.childs) {
            if (node instanceof UINodeView) {
                processNodeView((UINodeView) node);

            } else if (node instanceof UINodeDrawObject) {
                // The node's overlap flag picks the layer: over the child views or under them.
                processNodeDrawable((UINodeDrawObject) node,
                        ((UINodeDrawObject) node).overlap ? overPainters : underPainters);
            }

        }
    }

    private void processNodeView(UINodeView nodeView) {

        // Container nodes become nested container views. The instanceof checks run in a fixed
        // order, and a node that matches none of the special kinds becomes a plain or responsive
        // container.
        if (nodeView instanceof UINodeContainer) {

            final UINodeContainer nodeContainer = (UINodeContainer) nodeView;
            UIContainerView containerView;

            if (nodeView instanceof UINodeContainerFlipper) {
                containerView = new FlipperContainerView(
                        mContext, (UINodeContainerFlipper) nodeView, mPageView);

            } else if (nodeView instanceof UINodeContainerZoom) {
                containerView = new ZoomContainerView(
                        mContext, (UINodeContainerZoom) nodeView, mPageView);

            } else if (nodeView instanceof UINodeContainerScroll) {
                // scroll children -> no matter all or only one will be visible

                UINodeContainerScroll scrollNode = (UINodeContainerScroll) nodeView;
                // Scroll types up to DISCO use a cover-flow container. Larger types use a regular
                // scroll container.
                if (scrollNode.scrollType <= UINodeContainerScroll.SCROLL_TYPE_DISCO) {
                    containerView = new CoverFlowContainerView(
                            mContext, (UINodeContainerScroll) nodeView, mPageView);
                } else {
                    containerView = new ScrollContainerView(
                            mContext, (UINodeContainerScroll) nodeView, mPageView);
                }

            } else if (nodeView instanceof UINodeContainerPanel) {
                // only one panel will show
                containerView = new SimplePanelContainerView(
                        mContext, (UINodeContainerPanel) nodeView, mPageView);

            } else {

                // The responsive flag is read only for plain containers. Flipper, zoom, scroll and
                // panel nodes ignore it.
                if (nodeContainer.responsive) {

                    containerView = new ResponsiveContainerView(
                            mContext, (UINodeContainer) nodeView, mPageView);

                } else {
                    containerView = new SimpleContainerView(
                            mContext, (UINodeContainer) nodeView, mPageView);
                }
            }

            // createViews sets the new container's layout params and builds its detector, so it
            // must run before the view is attached.
            containerView.createViews();
            addView(containerView.getViewToAttach());

            // all kids are ready now we can update lists
            if (nodeContainer.containsScrollFloatingPanels) {
                // After a container whose node has floating panels is attached, every
                // scroll-container child of this view receives it through fillFloatingPanels,
                // including scroll containers added earlier.
                for (int i = 0; i < getChildCount(); i++) {
                    View ch = getChildAt(i);
                    if (ch instanceof ScrollContainerView.IScrollContainer) {
                        ((ScrollContainerView.IScrollContainer) ch).getScrollContainerView()
                                .fillFloatingPanels(containerView);
                    }
                }
            }

        } else {

            // Leaf nodes get one view each. The view stays null, and nothing is added, for unknown
            // kinds, for social nodes without a manager, for epub nodes without a book, and for
            // the ad banner type, which adds itself.
            View view = null;
            if (nodeView instanceof UINodeText) {
                view = new ViewText(mContext, (UINodeText) nodeView);

            } else if (nodeView instanceof UINodeTextIndicator) {
                view = new ViewTextIndicator(mContext, (UINodeTextIndicator) nodeView);

            } else if (nodeView instanceof UINodeNowPlayingIndicator) {
                view = new ViewMediaNowPlaying(mContext, (UINodeNowPlayingIndicator) nodeView);

            } else if (nodeView instanceof UINodeCartFieldCommon) {
                view = new ViewFieldText(mContext, (UINodeCartFieldCommon) nodeView);
                // Registered so page code can refresh, clear, check and upload this field along
                // with the rest.
                cartFieldListeners.add((CartFieldListener) view);

            } else if (nodeView instanceof UINodeCartFieldEdited) {
                final UINodeCartFieldEdited nodeCart = (UINodeCartFieldEdited) nodeView;
                view = new ViewEditTextPanel(mContext, nodeCart);

                // The inner edit text is registered, not the panel, because the edit text owns the
                // field value.
                cartFieldListeners.add(((ViewEditTextPanel) view).editText);

            } else if (nodeView instanceof UINodeComboBox) {
                view = new ViewFieldTextCombo(mContext, (UINodeComboBox) nodeView);

                cartFieldListeners.add((CartFieldListener) view);

            } else if (nodeView instanceof UINodeProgressBar) {
                view = new ViewProgress(mContext, nodeView);

            } else if (nodeView instanceof UINodeVideoOutput) {
                // The video output view takes no node data. Its size still comes from the node
                // rectangle below.
                view = new ViewVideoOutput(mContext);

            } else if (nodeView instanceof UINodeSlider) {
                view = new ViewSlider(mContext, (UINodeSlider) nodeView);

            } else if (nodeView instanceof UINodeAdView) {
                view = new ViewAd(mContext, (UINodeAdView) nodeView);

            } else if (nodeView instanceof UINodeAudio) {
                view = new ViewAudio(mContext, (UINodeAudio) nodeView);

            } else if (nodeView instanceof UINodeVideo) {
                final UINodeVideo nodeMedia = (UINodeVideo) nodeView;

                if (nodeMedia.insidePage) {
                    view = new ViewVideoInternal(mContext, nodeMedia);
                } else {
                    view = new ViewVideoExternal(mContext, nodeMedia);
                }

            } else if (nodeView instanceof UINodeWeb) {
                final UINodeWeb nodeWeb = (UINodeWeb) nodeView;
                view = new ViewWeb(mContext, nodeWeb);
                // A web view that sizes itself to its content fills the container and returns
                // early, so the node rectangle is not used for its placement. Its real height
                // reaches this container through updateHeight once the page reports it.
                if (nodeWeb.resizeByData) {
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
                    addView(view, params);
                    return;
                }

            } else if (nodeView instanceof UINodeFacebook) {
                // Without a social manager no view is created and the node takes up no space.
                if (NewManager.getInstance().getFacebook() != null) {
                    // type 0 - login button
                    if (((UINodeFacebook) nodeView).type == 0) {
                        view = new LoginButton(mContext);
                    } else {
                        view = new FacebookUserIcon(mContext);
                    }
                }
            } else if (nodeView instanceof UINodePdf) {
                view = new PDFDrawView(mContext, (UINodePdf) nodeView,
                        getPageContainer());

            } else if (nodeView instanceof UINodeMap) {
                view = new MapContainerView(mContext, (UINodeMap) nodeView,
                        getPageContainer());

            } else if (nodeView instanceof UINodePhotoVideo) {
                view = new PhotoImageView(mContext, (UINodePhotoVideo) nodeView);
                cartFieldListeners.add((CartFieldListener) view);

            } else if (nodeView instanceof UINodeKidoz) {
                UINodeKidoz nodeKidoz = (UINodeKidoz) nodeView;
                // The feed button gets the node width as its size. It is then placed at the node
                // rectangle like other views.
                if (nodeKidoz.type == 0) {
                    // feed button
                    view = new FeedButton(mContext, nodeView.rect.width());
                } else if (nodeKidoz.type == 1) {
                    // panel
                    final PanelView panelView = new PanelView(mContext);
                    // The panel opens on its own as soon as it reports that it is ready. The
                    // expand and collapse callbacks do nothing.
                    panelView.setOnPanelViewEventListener(new IOnPanelViewEventListener() {

                        @Override
                        public void onPanelViewExpanded() {
                        }

                        @Override
                        public void onPanelReady() {
                            panelView.expandPanelView();
                        }

                        @Override
                        public void onPanelViewCollapsed() {
                        }
                    });
                    view = panelView;
                } else if (nodeKidoz.type == 2) {
                    // banner
                    final KidozBanner kidozBanner = new KidozBanner(mContext);
                    // The banner shows itself once it has loaded.
                    kidozBanner.setKidozBannerListener(new KidozBannerListener() {
                        @Override
                        public void onBannerReady() {
                            super.onBannerReady();
                            kidozBanner.showBanner();
                        }
                    });

                    // The banner's width wraps its content and it is centred horizontally. It is
                    // added here directly, so view stays null and the common placement below is
                    // skipped.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, nodeView.rect.height());
                    params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                    params.topMargin = nodeView.rect.top;
                    params.leftMargin = nodeView.rect.left;

                    addView(kidozBanner, params);

                }
            } else if (nodeView instanceof UINodeEpub) {
                // An epub node gets a view only when the mag container has a book open.
                EpubBook book = getMagContainer().getEpubBook();
                if (book != null) {
                    view = new ViewEpub(mContext, (UINodeEpub) nodeView, book);
                }
            }

            // Common placement: the size comes from the node rectangle, and the top and left
            // margins give its position from the top-left corner.
            if (view != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        nodeView.rect.width(), nodeView.rect.height());
                params.gravity = Gravity.TOP;
                params.topMargin = nodeView.rect.top;
                params.leftMargin = nodeView.rect.left;

                addView(view, params);
            }
        }
    }

    private void processNodeDrawable(UINodeDrawObject nodeDraw, List<DrawObjectBase> painters2) {
        // Turns a drawable node into a painter. A node that matches none of the listed types adds
        // nothing.
        DrawObjectBase painter = null;
        if (nodeDraw instanceof UINodeIndicatorColor) {
            painter = new DrawCircleIndicator((UINodeIndicatorColor) nodeDraw);

        } else if (nodeDraw instanceof UINodeIndicatorPictures) {
            painter = new DrawPicturesIndicator((UINodeIndicatorPictures) nodeDraw);

        } else if (nodeDraw instanceof UINodeColor) {
            painter = new DrawColor((UINodeColor) nodeDraw);

        } else if (nodeDraw instanceof UINodeImage) {
            painter = new DrawImage((UINodeImage) nodeDraw);

        } else if (nodeDraw instanceof UINodePlayMedia) {
            painter = new DrawPlayMedia((UINodePlayMedia) nodeDraw);

        } else if (nodeDraw instanceof UINodeCheckbox) {
            painter = new DrawCheckbox((UINodeCheckbox) nodeDraw);

            // Checkboxes draw nothing but hold a cart field value, so they are registered like
            // input views.
            cartFieldListeners.add((DrawCheckbox) painter);
        }

        // Each painter is added to the full list and to exactly one layer list.
        if (painter != null) {
            painters.add(painter);
            painters2.add(painter);
        }
    }

    @Override
    public Rect getSizeRect() {
        // must be overriden for children
        return mNodeContainer.rect;
    }

    @Override
    public int getScrollXPos() {
        // must be overriden for children
        return 0;
    }

    @Override
    public int getScrollYPos() {
        // must be overriden for children
        return 0;
    }

    /**
     * notifies parent if has changed it's height
     * 
     * @param newHeight
     */
    private void updateHeight(int newHeight) {
        // Only a parent that is itself a container is told about the change. An unchanged height
        // triggers nothing. The web view calls this with the height reported by its page.
        if (getParent() instanceof UIContainerView) {
            int currentHeight = mNodeContainer.rect.height();
            if (currentHeight != newHeight) {
                ((UIContainerView) getParent()).onChildHeightChanged(this, currentHeight, newHeight);
            }
        }
    }

    /**
     * notifies parent about child's height cahnge
     * 
     * @param changedChild
     * @param currentHeight
     * @param newHeight
     */
    protected void onChildHeightChanged(UIContainerView changedChild, int currentHeight,
            int newHeight) {

        // update all children below
        int diffHeight = newHeight - currentHeight;
        // Moves down every container sibling whose top is at or below the changed child's old
        // bottom. The old bottom still holds here, because the child's bottom is updated only
        // afterwards. Example: child 100..300 growing to 500 gives a change of 300, so a sibling
        // at top 300 moves to 600. Sibling views that are not containers stay where they are.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == changedChild) {
                continue;
            }

            if (child instanceof UIContainerView) {
                UIContainerView container = (UIContainerView) child;
                if (container.getNode().rect.top >= changedChild.getNode().rect.bottom) {

                    container.getNode().rect.top += diffHeight;
                    container.getNode().rect.bottom += diffHeight;

                    // The cast assumes FrameLayout params, which createViews gives every
                    // container.
                    FrameLayout.LayoutParams nodeParams =
                            (FrameLayout.LayoutParams) container.getLayoutParams();
                    nodeParams.topMargin = container.getNode().rect.top;
                    container.setLayoutParams(nodeParams);
                }
            }
        }

        // The node rectangle and the layout height are updated together, so later checks read the
        // new size.
        changedChild.getNode().rect.bottom += diffHeight;
        FrameLayout.LayoutParams nodeParams = (FrameLayout.LayoutParams) changedChild
                .getLayoutParams();
        nodeParams.height = newHeight;
        changedChild.setLayoutParams(nodeParams);

        // A scroll container also extends its scroll rectangle, so onMeasure reports the taller
        // content size.
        if (this instanceof ScrollContainerView) {
            ((UINodeContainerScroll) getNode()).scrollRect.bottom += diffHeight;
        }

        // A new layout pass applies the new margins and heights.
        requestLayout();
    }

    private boolean checkLinkedPanel(UINode.Link link, int current, int number) {
        // A null link never matches. Both the panel id and the panel number must match.
        return link != null && current == link.linkedPanelId && number == link.linkedPanelNumber;
    }

    private void onFieldChanged(FieldBase field) {
        // Refreshes every user field on the page that shows this field's name, so other views
        // follow an edited value.
        ContainerUtils.updateUserFields(getPageContainer(), field.name);
    }

    /**
     * set alignment for text
     * 
     * @param view
     * @param node
     * @param label
     * @param isAdaptable - set to true to adapt text to the user representation - remove dir char,
     *            apply reading order, etc
     */
    private static void setAlignedText(TextView view, UINodeTextBase node, CharSequence label,
            boolean isAdaptable) {

        // An empty or null label skips formatting. Alignment is still set, so the empty text sits
        // at the expected height.
        if (label == null || label.length() == 0) {
            // add vertical correction if we have empty label
            checkTextAlignment(view, node, label);
            view.setText(label);
            return;
        }

        // Adaptable plain text loses one leading direction-override character and then gets the
        // style's reading order. HTML text is left as it is.
        if (isAdaptable) {
            if (!node.isHtmlText) {
                label = clearDirChar(label);
                label = node.textStyle.applyTextReading(label);
            }
        }

        // alignments 9, 10, 11 are justified
        final boolean justifyText = node.alignment == 9
                || node.alignment == 10 ||
                node.alignment == 11;
        // The formatter gets a bit mask: 1 justify, 2 wrap to height, 8 truncate, 4 ellipsis.
        // Example: alignment 10 with ellipsis gives 1 | 4 = 5.
        int flags = 0;
        if (justifyText) {
            flags |= 1;
        }
        if (node.wrapToHeight) {
            flags |= 2;
        }
        if (node.truncate) {
            flags |= 8;
        }
        if (node.ellipsis) {
            flags |= 4;
        }

        // Text is laid out for the node rectangle's width and height with the node's line spacing,
        // using the view's paint for measuring.
        label = TextFormatter.format(label, view.getPaint(),
                node.rect.width(), node.rect.height(),
                flags, node.spacing);

        // Alignment runs after formatting because the fallback case checks the final text's
        // direction.
        checkTextAlignment(view, node, label);
        view.setText(label);
    }

    private static void setTextStyle(TextView view, UINodeTextBase node) {
        // Line spacing changes only when the node asks for a value other than 1.
        if (node.spacing != 1.0f) {
            view.setLineSpacing(0, node.spacing);
        }
        // Font padding is turned off, so text sits where the rectangle says rather than being
        // pushed down by the font's extra top space.
        view.setIncludeFontPadding(false);
        FontStyle textStyle;
        // The focused style is used only for text nodes that have a focus state and are currently
        // focused.
        if (node.haveFocusState && node.currentFocus && node instanceof UINodeText) {
            textStyle = ((UINodeText) node).focusedTextStyle;
        } else {
            textStyle = node.textStyle;
        }
        view.setTypeface(textStyle.typeface, textStyle.faceStyle);
        view.setTextColor(textStyle.color);
        // Size is in raw pixels scaled by the node zoom. Example: size 24 with zoom 1.5 gives 36
        // px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textStyle.size * node.textZoom);
    }

    private static CharSequence clearDirChar(CharSequence label) {
        if (label != null && label.length() > 0) {
            // Removes at most one leading character, and only a left-to-right or right-to-left
            // override mark. Marks later in the text stay.
            if (label.charAt(0) == '\u202D' || label.charAt(0) == '\u202E') {
                return label.subSequence(1, label.length());
            }
        }
        return label;
    }

    private static void checkTextAlignment(TextView view, UINodeTextBase node,
            CharSequence label) {

        // horizontal adjustment
        int horGravity;
        // Alignment codes form a grid. Codes 0–2 are left, 3–5 centre and 6–8 right. Any other
        // code, including the justified 9–11, follows the direction of the label.
        switch (node.alignment) {
            // left
            case 0:
            case 1:
            case 2:
                horGravity = Gravity.LEFT;
                break;
            // center
            case 3:
            case 4:
            case 5:
                horGravity = Gravity.CENTER_HORIZONTAL;
                break;
            // right
            case 6:
            case 7:
            case 8:
                horGravity = Gravity.RIGHT;
                break;

            default:
                // With no fixed horizontal side, right-to-left text goes right and everything else
                // goes left. A null label goes through Utils.isRTL as it is.
                if (Utils.isRTL(label)) {
                    horGravity = Gravity.RIGHT;
                } else {
                    horGravity = Gravity.LEFT;
                }
                break;
        }

        // vertical adjustment
        int vertGravity;
        // Vertical position follows the code modulo 3 up to 13: 0, 3, 6, 9 and 12 are top, and 1,
        // 4, 7, 10 and 13 are centre. Every other code is bottom. Example: code 7 is right and
        // centre, code 11 follows text direction and sits at the bottom.
        switch (node.alignment) {
            // top
            case 0:
            case 3:
            case 6:
            case 9:
            case 12:
                vertGravity = Gravity.TOP;
                break;
            // center
            case 1:
            case 4:
            case 7:
            case 10:
            case 13:
                vertGravity = Gravity.CENTER_VERTICAL;
                break;

            default:
                vertGravity = Gravity.BOTTOM;
                break;
        }

        int gravity = horGravity | vertGravity;
        view.setGravity(gravity);
    }

    public List<TouchNode> getTouchNodes() {
        // Returns the node's own list, not a copy, so changes to it reach the container.
        return mNodeContainer.touchChilds;
    }

    // ****************** inner classes *************************************

    /**
     * lifecycle listener
     */
    public interface ILifeCycle {
        /**
         * Lifecycle hooks for child views and painters. Many implementations here leave onResume
         * and onPause empty and release their resources in onDelete.
         */
        void onResume();

        void onPause();

        void onDelete();
    }

    public interface IScreenChanged {
        /**
         * Called by the static visibility walks with the clipped visible state of the view.
         */
        void onScreenChanged(boolean visibleOnScreen);
    }

    public interface IFocus {
        /**
         * 
         * @param isOpen - page & all widgets are on screen
         * @param waitForPluginData - true if some of plugins parameters are there, but not actual
         *            data (fields watcher)
         */
        void onFocusObtained(boolean isOpen, boolean waitForPluginData);
    }

    /**
     * Implementations here read the third argument as the new current number and compare the
     * fourth with the panel number of their link.
     */
    public interface LinkedPanelListener {
        /**
         * 
         * @param panelId
         * @param currentOriginal
         * @param number - current page to set linked
         * @param panelsCount
         */
        void onLinkedPanelChanged(int panelId, int currentOriginal, int number, int panelsCount);
    }

    /**
     * focusId matches the id of a node's dynamic focus. Implementations re-check focus only for
     * that id.
     */
    public interface DynamicFocusListener {
        void onDynamicFocusChanged(int focusId);
    }

    public interface CartFieldListener {
        /**
         * field values were updated
         */
        void onUpdate();

        /**
         * 
         * @param fieldName
         * @return true if this instance owns a field
         */
        boolean hasKey(String fieldName);

        /**
         * clears field value on upload
         */
        void clearFieldOnUpload();

        /**
         * clears field value on page open
         */
        void clearFieldOnPageOpen();

        /**
         * put hint to user screen if field value is not valid
         * 
         * @return null if ok
         */
        String passField();

        FieldBase getFieldToUpload();
    }

    // ************************* private classes ***********************************
    public abstract class DrawObjectBase implements LinkedPanelListener, DynamicFocusListener {
        /**
         * An inner class, so invalidate and getPageContainer act on the container that owns the
         * painter. The constructor sets the node's starting focus, which is always false for nodes
         * without a focus state.
         */
        UINodeDrawObject node;
        /**
         * Painters that check this flag skip drawing when it is false. It starts true.
         */
        boolean needDraw = true;

        DrawObjectBase(UINodeDrawObject node) {
            this.node = node;
            node.currentFocus = node.haveFocusState && node.inFocus(getPageContainer());
        }

        /**
         * Only nodes with a visibility flag react. The container redraws only when the visible
         * state actually changes.
         */
        void changeVisibility(VisibilityControllerGlobal controller) {
            if (node.visibleFlag > 0) {
                boolean shouldDraw = controller.getVisibility(node);
                if (shouldDraw && !needDraw) {
                    needDraw = true;
                    invalidate();
                } else if (!shouldDraw && needDraw) {
                    needDraw = false;
                    invalidate();
                }
            }
        }

        abstract void drawOnCanvas(Canvas canvas);

        @Override
        public void onLinkedPanelChanged(int panelId, int currentOriginal, int newNumber, int number) {
            // Focus turns on when the new original number equals the node link's number, and off
            // otherwise.
            if (node.haveFocusState && checkLinkedPanel(node.link, panelId, number)) {
                updateFocus(currentOriginal == node.link.linkedNumber);
            }
        }

        @Override
        public void onDynamicFocusChanged(int focusId) {
            // Only the dynamic focus with the matching id causes a recheck.
            if (node.haveFocusState && node.dynamicFocus != null && node.dynamicFocus.id == focusId) {
                updateFocus(node.dynamicFocus.inFocus(getPageContainer()));
            }
        }

        private void updateFocus(boolean focus) {
            // Redraws only on a real change, so repeated notices cost nothing.
            if (node.currentFocus != focus) {
                node.currentFocus = focus;
                invalidate();
            }
        }
    }

    /**
     * Holds a checkbox field for the cart. It draws nothing itself; the checked state lives in
     * node.field.
     */
    public class DrawCheckbox extends DrawObjectBase implements CartFieldListener {
        UINodeCheckbox node;

        DrawCheckbox(UINodeCheckbox node) {
            super(node);
            this.node = node;
        }

        @Override
        void drawOnCanvas(Canvas canvas) {
        }

        @Override
        public void onUpdate() {
            // Sends dynamic focus id 9 through the container, so painters and views whose dynamic
            // focus uses that id recheck their state.
            ContainerUtils.dynamicFocusChanged(UIContainerView.this, 9);
        }

        @Override
        public boolean hasKey(String fieldName) {
            return node.field.name.equalsIgnoreCase(fieldName);
        }

        @Override
        public void clearFieldOnUpload() {
            if (node.clearOnUpload) {
                clear();
            }
        }

        @Override
        public void clearFieldOnPageOpen() {
            if (node.clearOnPageOpen) {
                clear();
            }
        }

        @Override
        public String passField() {
            return null;
        }

        @Override
        public FieldBase getFieldToUpload() {
            return node.field;
        }

        /**
         * Unchecks only boxes in the given group. It does not call onUpdate, so no focus notice
         * goes out.
         */
        public void resetValue(int groupId) {
            if (node.group == groupId) {
                node.field.setChecked(false);
            }
        }

        /**
         * Unchecks the box and then sends the update notice.
         */
        private void clear() {
            node.field.setChecked(false);
            onUpdate();
        }
    }

    public class DrawColor extends DrawObjectBase {

        Paint paint;
        UINodeColor nodeColor;
        RectF rect;

        Shader[] gradients;
        int shadowSize;
        RectF shadowCorner;

        DrawColor(UINodeColor node) {
            super(node);
            nodeColor = node;
            paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            // A width of -1 means fill. Any other width draws an outline with that stroke. The
            // rectangle is moved in by half the stroke so the stroke stays inside the node.
            // Example: width 4 on (0,0,100,50) gives (2,2,98,48).
            if (nodeColor.width != -1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(nodeColor.width);
                float deltaX = (float) nodeColor.width / 2;
                rect = new RectF(nodeColor.rect.left + deltaX, nodeColor.rect.top + deltaX,
                        nodeColor.rect.right - deltaX, nodeColor.rect.bottom - deltaX);
            } else {
                rect = new RectF(nodeColor.rect);
            }

            // In shadow mode the node colour at two-thirds of its alpha fades out to transparent.
            // Example: alpha 255 becomes 170. The shadow width is half the corner radius.
            if (nodeColor.isShadow) {
                int shadowColor = nodeColor.color;
                shadowSize = nodeColor.roundCorners / 2;

                shadowColor = Color.argb((int) (0.6666667f * Color.alpha(shadowColor)),
                        Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
                shadowCorner = new RectF();
                // Four linear fades for the right, bottom, left and top edges, then four radial
                // fades for the corners. Every fade ends in transparent.
                gradients = new Shader[8];

                gradients[0] = new LinearGradient(rect.right, rect.top,
                        rect.right + shadowSize, rect.top,
                        shadowColor, 0, Shader.TileMode.CLAMP);
                gradients[1] = new LinearGradient(rect.left, rect.bottom,
                        rect.left, rect.bottom + shadowSize,
                        shadowColor, 0, Shader.TileMode.CLAMP);
                gradients[2] = new LinearGradient(rect.left, rect.top,
                        rect.left - shadowSize, rect.top,
                        shadowColor, 0, Shader.TileMode.CLAMP);
                gradients[3] = new LinearGradient(rect.left, rect.top,
                        rect.left, rect.top - shadowSize,
                        shadowColor, 0, Shader.TileMode.CLAMP);

                gradients[4] = new RadialGradient(rect.left, rect.top,
                        shadowSize, shadowColor, 0, Shader.TileMode.CLAMP);
                gradients[5] = new RadialGradient(rect.right, rect.top,
                        shadowSize, shadowColor, 0, Shader.TileMode.CLAMP);
                gradients[6] = new RadialGradient(rect.left, rect.bottom,
                        shadowSize, shadowColor, 0, Shader.TileMode.CLAMP);
                gradients[7] = new RadialGradient(rect.right, rect.bottom,
                        shadowSize, shadowColor, 0, Shader.TileMode.CLAMP);
            }
        }

        @Override
        void drawOnCanvas(Canvas canvas) {
            if (!needDraw) {
                return;
            }
            // The focus colour replaces the normal colour while the node is focused.
            int color;
            if (nodeColor.currentFocus) {
                color = nodeColor.focusColor;
            } else {
                color = nodeColor.color;
            }
            paint.setColor(color);

            // Shadow mode draws only the fade around the rectangle: edge strips outside each side
            // and a quarter circle at each corner. The rectangle itself is not filled here.
            if (nodeColor.isShadow) {
                paint.setShader(gradients[0]);
                canvas.drawRect(rect.right, rect.top,
                        rect.right + shadowSize, rect.bottom, paint);

                paint.setShader(gradients[1]);
                canvas.drawRect(rect.left, rect.bottom,
                        rect.right, rect.bottom + shadowSize, paint);

                paint.setShader(gradients[2]);
                canvas.drawRect(rect.left - shadowSize, rect.top,
                        rect.left, rect.bottom, paint);

                paint.setShader(gradients[3]);
                canvas.drawRect(rect.left, rect.top - shadowSize,
                        rect.right, rect.top, paint);

                paint.setShader(gradients[4]);
                shadowCorner.set(rect.left - shadowSize, rect.top - shadowSize,
                        rect.left + shadowSize, rect.top + shadowSize);
                canvas.drawArc(shadowCorner, 180, 90, true, paint);

                paint.setShader(gradients[5]);
                shadowCorner.set(rect.right - shadowSize, rect.top - shadowSize,
                        rect.right + shadowSize, rect.top + shadowSize);
                canvas.drawArc(shadowCorner, 270, 90, true, paint);

                paint.setShader(gradients[6]);
                shadowCorner.set(rect.left - shadowSize, rect.bottom - shadowSize,
                        rect.left + shadowSize, rect.bottom + shadowSize);
                canvas.drawArc(shadowCorner, 90, 90, true, paint);

                paint.setShader(gradients[7]);
                shadowCorner.set(rect.right - shadowSize, rect.bottom - shadowSize,
                        rect.right + shadowSize, rect.bottom + shadowSize);
                canvas.drawArc(shadowCorner, 0, 90, true, paint);

            } else {
                // Corners are rounded only when the radius is positive, using the same radius on
                // both axes.
                if (nodeColor.roundCorners > 0) {
                    canvas.drawRoundRect(rect, nodeColor.roundCorners, nodeColor.roundCorners, paint);
                } else {
                    canvas.drawRect(rect, paint);
                }
            }
        }
    }

    /**
     * Shows an animated image loaded as a Movie. The view draws in a software layer and asks for a
     * new frame after each one while the movie has a positive duration. A zero duration draws once
     * and stays still.
     */
    public class MovieView extends View {
        DrawMovie drawMovie;

        public MovieView(Context context, Movie movie, UINodeImage nodeImage) {
            super(context);

            drawMovie = new DrawMovie(nodeImage, movie);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawMovie.drawOnCanvas(canvas);
            if (drawMovie.movie.duration() > 0) {
                invalidate();
            }
        }
    }

    public class DrawMovie extends DrawObjectBase {
        Matrix drawMatrix = new Matrix();
        UINodeImage nodeImage;
        Movie movie;
        Paint paint;
        /**
         * Set on the first frame. Later frames count elapsed time from it.
         */
        long movieStart;

        DrawMovie(UINodeImage node, Movie movie) {
            super(node);
            nodeImage = node;
            this.movie = movie;
            paint = new Paint();
            paint.setAntiAlias(true);
        }

        @Override
        void drawOnCanvas(Canvas canvas) {
            // Playback loops on elapsed time modulo the duration. Example: duration 2000 ms and
            // 4500 ms elapsed gives frame time 500.
            long now = System.currentTimeMillis();
            if (movieStart == 0) {
                movieStart = now;
            }
            int duration = movie.duration();
            if (duration > 0) {
                int relTime = (int) ((now - movieStart) % movie.duration());
                movie.setTime(relTime);
            } else {
                movie.setTime(0);
            }
            configureBounds();

            // The canvas state is saved and restored, so this image's matrix does not affect later
            // drawing.
            int sc = canvas.getSaveCount();
            canvas.save();
            canvas.concat(drawMatrix);

            try {
                movie.draw(canvas, 0, 0, new Paint());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            canvas.restoreToCount(sc);
        }

        /**
         * Builds a matrix that scales the movie into the node rectangle. Gravity 2 centres it,
         * gravity 1 pushes it to the far edge, and any other value leaves it at the top or left.
         */
        void configureBounds() {
            int dwidth = movie.width();
            int dheight = movie.height();
            int vwidth = nodeImage.rect.width();
            int vheight = nodeImage.rect.height();

            // View size divided by movie size.
            float scaleX = (float) vwidth / (float) dwidth;
            float scaleY = (float) vheight / (float) dheight;

            float dx = 0;
            float dy = 0;

            // fullStretch
            if (nodeImage.scaleType == 1) {

                drawMatrix.setScale(scaleX, scaleY);

                // centerCrop
            } else if (nodeImage.scaleType == 2) {

                float scale;

                // Crop mode scales to the side that covers the whole rectangle and centres the
                // overflow. Example: a 200x100 movie in 100x100 gives 20000 - 10000 > 0, so scale
                // is 1 and dx is -50.
                if (dwidth * vheight - vwidth * dheight > 0) {
                    scale = (float) vheight / (float) dheight;
                    dx = (vwidth - dwidth * scale) / 2;
                } else {
                    scale = (float) vwidth / (float) dwidth;
                    dy = (vheight - dheight * scale) / 2;
                }

                drawMatrix.setScale(scale, scale);
                drawMatrix.postTranslate(dx, dy);

                // fitCenterCrop
            } else if (nodeImage.scaleType == 0) {
                float scale;
                // Fit mode scales to the side that keeps the whole movie visible. Example: a
                // 200x100 movie in 100x100 gives scale 0.5, and with vertical gravity 2, dy is 25.
                if (dwidth * vheight - vwidth * dheight < 0) {
                    scale = (float) vheight / (float) dheight;
                    if (nodeImage.horGravity == 2) {
                        dx = (vwidth - dwidth * scale) / 2;
                    } else if (nodeImage.horGravity == 1) {
                        dx = vwidth - dwidth * scale;
                    }

                } else {
                    scale = (float) vwidth / (float) dwidth;
                    if (nodeImage.vertGravity == 2) {
                        dy = (vheight - dheight * scale) / 2;
                    } else if (nodeImage.vertGravity == 1) {
                        dy = vheight - dheight * scale;
                    }
                }

                drawMatrix.setScale(scale, scale);
                drawMatrix.postTranslate(dx, dy);

                // none
            } else {
                // No scaling. Only the offset from gravity applies.
                drawMatrix.setScale(1, 1);
                if (nodeImage.horGravity == 2) {
                    dx = (vwidth - dwidth) / 2;

                } else if (nodeImage.horGravity == 1) {
                    dx = vwidth - dwidth;
                }
                if (nodeImage.vertGravity == 2) {
                    dy = (vheight - dheight) / 2;

                } else if (nodeImage.vertGravity == 1) {
                    dy = vheight - dheight;
                }

                drawMatrix.postTranslate(dx, dy);
            }
        }
    }

    /**
     * Draws one picture node, with an optional focused picture. Static images load with the page.
     * Dynamic ones load when they come into view and are released when they leave it; isInit
     * records which state the image is in.
     */
    public class DrawImage extends DrawObjectBase implements ILifeCycle, IScreenChanged {

        BitmapDrawable toDraw;
        ImageLoader bgImageLoader;
        ImageLoader bgFocusedImageLoader;
        Matrix drawMatrix = new Matrix();
        UINodeImage nodeImage;
        Rect clipRect = new Rect();
        MediaManager.PlayListener mediaListener;
        MovieView movieView;
        View helpView;
        /**
         * True from init until onDelete. onScreenChanged uses it so loading and unloading happen
         * once each.
         */
        boolean isInit;

        DrawImage(UINodeImage node) {
            super(node);
            nodeImage = node;
        }

        /**
         * Starts a loader for each picture that exists. Each finished image triggers a redraw. An
         * animated picture becomes a MovieView child instead of being drawn.
         */
        public void init(CreationMonitor monitor, BackgroundThread thread) {
            isInit = true;
            if (nodeImage.picture != null) {
                bgImageLoader = new ImageLoader(nodeImage.picture, nodeImage.scaleType,
                        nodeImage.roundCorners);
                bgImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

                    @Override
                    public void onUpdate(BitmapDrawable drawable) {
                        invalidate();
                    }
                });
                bgImageLoader.setMovieListener(new ImageLoader.OnMovieUpdated() {

                    @Override
                    public void onUpdate(MovieBody movie) {
                        addMovieView(movie.movie);
                    }
                });
                bgImageLoader.setMonitor(monitor, thread);
                bgImageLoader.run();
            }

            if (nodeImage.focusedPicture != null) {
                bgFocusedImageLoader = new ImageLoader(nodeImage.focusedPicture, nodeImage.scaleType,
                        nodeImage.roundCorners);
                bgFocusedImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

                    @Override
                    public void onUpdate(BitmapDrawable drawable) {
                        invalidate();
                    }
                });
                bgFocusedImageLoader.setMovieListener(new ImageLoader.OnMovieUpdated() {

                    @Override
                    public void onUpdate(MovieBody movie) {
                        addMovieView(movie.movie);
                    }
                });
                bgFocusedImageLoader.setMonitor(monitor, thread);
                bgFocusedImageLoader.run();
            }

            // Images that stay on screen while a video loads hide themselves at the first positive
            // playback progress. Any movie child is removed at the same time.
            if (nodeImage.visibleWhileVideoLoading) {
                mediaListener = new MediaManager.PlayListener() {

                    @Override
                    public void unlockSlider() {
                    }

                    @Override
                    public void onSecondaryProgressChanged(float progress) {
                    }

                    @Override
                    public void onProgressChanged(float progress, int duration) {
                        if (progress > 0) {
                            if (needDraw) {
                                needDraw = false;
                                invalidate();
                            }
                            if (movieView != null) {
                                removeView(movieView);
                                movieView = null;
                            }
                        }
                    }

                    @Override
                    public void lockSlider() {
                    }
                };
                MediaManager.getInstance().addPlayListener(mediaListener);
            }
        }

        /**
         * Replaces any earlier movie view. It is added at index 0, so it sits under every other
         * child of the container.
         */
        void addMovieView(Movie movie) {
            if (movieView != null) {
                removeView(movieView);
            }
            movieView = new MovieView(mContext, movie, nodeImage);

            // While a video loads, the node rectangle shrinks to the movie's own size, centred in
            // the old rectangle. Example: (0,0,400,300) with a 100x100 movie becomes
            // (150,100,250,200). The node keeps the new rectangle.
            if (nodeImage.visibleWhileVideoLoading) {
                int movieWidth = movie.width();
                int movieHeight = movie.height();
                int left = nodeImage.rect.left + (nodeImage.rect.width() - movieWidth) / 2;
                int top = nodeImage.rect.top + (nodeImage.rect.height() - movieHeight) / 2;

                nodeImage.rect = new Rect(left, top, left + movieWidth,
                        top + movieHeight);
            }

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    nodeImage.rect.width(), nodeImage.rect.height());
            params.gravity = Gravity.TOP;
            params.topMargin = nodeImage.rect.top;
            params.leftMargin = nodeImage.rect.left;
            addView(movieView, 0, params);

            // Painters with a higher depth that overlap this image would be hidden under the movie
            // view. They are gathered and drawn again in an overlay view added on top.
            final List<DrawObjectBase> aboveObjects = new ArrayList<DrawObjectBase>();

            for (DrawObjectBase obj : painters) {
                if (obj != this)
                    if (obj.node.deep > this.node.deep) {
                        if (Rect.intersects(obj.node.rect, this.node.rect)) {
                            aboveObjects.add(obj);
                        }
                    }
            }

            if (aboveObjects.size() > 0) {
                helpView = new View(mContext) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        super.onDraw(canvas);
                        drawPainters(canvas, aboveObjects);
                    }
                };
                helpView.setWillNotDraw(false);
                // The overlay takes the container's current size, which is zero if the container
                // has not been laid out yet.
                FrameLayout.LayoutParams layoutParams =
                        new FrameLayout.LayoutParams(
                                UIContainerView.this.getWidth(), UIContainerView.this.getHeight());
                layoutParams.gravity = Gravity.TOP;

                addView(helpView, layoutParams);
            }
        }

        /**
         * Loads the image on its own, with its own background thread and monitor. The thread
         * starts only after the loaders have registered on it.
         */
        public void init() {
            BackgroundThread thread = new BackgroundThread();
            CreationMonitor creationMonitor = new CreationMonitor();
            creationMonitor.increment();
            init(creationMonitor, thread);
            creationMonitor.decrement();
            thread.start();
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        /**
         * Loads when the image comes into view and is not loaded yet, and releases everything when
         * it leaves. A repeated notice with the same state does nothing.
         */
        @Override
        public void onScreenChanged(boolean visibleOnScreen) {
            if (visibleOnScreen && !isInit) {
                init();

            } else if (!visibleOnScreen && isInit) {
                onDelete();
            }
        }

        /**
         * Sets drawable bounds at the origin and a matrix that moves them to the node. clipRect
         * keeps only the node area, in drawable coordinates. Nothing happens until both the
         * drawable and the picture metadata exist.
         */
        void configureBounds(Drawable image, Picture picture, float scale) {
            if (image == null || picture == null) {
                return;
            }
            int sLeft = nodeImage.rect.left;
            int sTop = nodeImage.rect.top;
            int vwidth = nodeImage.rect.width();
            int vheight = nodeImage.rect.height();

            float dx = 0;
            float dy = 0;

            int dwidth = picture.width;
            int dheight = picture.height;

            // fullStretch
            if (nodeImage.scaleType == 1) {

                // Stretch mode: the drawable fills the node exactly.
                image.setBounds(0, 0, vwidth, vheight);
                drawMatrix.setTranslate(sLeft, sTop);

                // centerCrop
            } else if (nodeImage.scaleType == 2) {

                // Crop mode with rounded corners also fills the node exactly. Without rounding it
                // scales to cover the node and centres the overflow, in the same way as the movie
                // crop.
                if (nodeImage.roundCorners > 0) {
                    image.setBounds(0, 0, vwidth, vheight);
                    drawMatrix.setTranslate(sLeft, sTop);

                } else {
                    float scaleX;
                    if (dwidth * vheight - vwidth * dheight > 0) {
                        scaleX = (float) vheight / (float) dheight;
                        dx = (vwidth - dwidth * scaleX) / 2;
                    } else {
                        scaleX = (float) vwidth / (float) dwidth;
                        dy = (vheight - dheight * scaleX) / 2;
                    }

                    image.setBounds(0, 0, Math.round(dwidth * scaleX),
                            Math.round(dheight * scaleX));
                    drawMatrix.setTranslate(sLeft + dx, sTop + dy);
                }

                // fitCenterCrop
            } else if (nodeImage.scaleType == 0) {
                // Fit mode scales to the side that keeps the whole picture visible, then aligns by
                // gravity along the free axis.
                float scaleX;
                if (dwidth * vheight - vwidth * dheight < 0) {
                    scaleX = (float) vheight / (float) dheight;
                    if (nodeImage.horGravity == 2) {
                        dx = (vwidth - dwidth * scaleX) / 2;
                    } else if (nodeImage.horGravity == 1) {
                        dx = vwidth - dwidth * scaleX;
                    }

                } else {
                    scaleX = (float) vwidth / (float) dwidth;
                    if (nodeImage.vertGravity == 2) {
                        dy = (vheight - dheight * scaleX) / 2;
                    } else if (nodeImage.vertGravity == 1) {
                        dy = vheight - dheight * scaleX;
                    }
                }

                image.setBounds(0, 0, Math.round(dwidth * scaleX),
                        Math.round(dheight * scaleX));
                drawMatrix.setTranslate(sLeft + dx, sTop + dy);

                // none
            } else {
                // In unscaled mode a scale of -1 means the picture's own scale, and a positive
                // scale divides the size. Example: 200x100 with scale 2 draws 100x50. With
                // horizontal gravity 2 in width 300, dx is 100.
                if (scale == -1) {
                    scale = picture.scale;
                }
                if (scale > 0) {
                    dwidth = (int) (dwidth / scale);
                    dheight = (int) (dheight / scale);
                }
                image.setBounds(0, 0, dwidth, dheight);
                if (nodeImage.horGravity == 2) {
                    dx = (vwidth - dwidth) / 2;

                } else if (nodeImage.horGravity == 1) {
                    dx = vwidth - dwidth;
                }
                if (nodeImage.vertGravity == 2) {
                    dy = (vheight - dheight) / 2;

                } else if (nodeImage.vertGravity == 1) {
                    dy = vheight - dheight;
                }

                drawMatrix.setTranslate(sLeft + dx, sTop + dy);
            }
            // The clip is the node area moved back by the offset. Example: with dx 100 and width
            // 300, it spans -100..200 in drawable coordinates.
            clipRect.set(Math.round(-dx), Math.round(-dy),
                    Math.round(vwidth - dx), Math.round(vheight - dy));

            // Rotation applies only for exactly 90, 180 or 270 degrees, around the node centre.
            // Any other value leaves the image upright.
            switch (nodeImage.rotation) {
            case 90:
            case 180:
            case 270:
                drawMatrix.postRotate(nodeImage.rotation, nodeImage.rect.exactCenterX(), nodeImage.rect.exactCenterY());
                break;
            }
        }

        @Override
        void drawOnCanvas(Canvas canvas) {
            if (!needDraw) {
                return;
            }

            // The focused image is used only when the node has a focus state, is focused and has a
            // focused loader. Otherwise the normal loader supplies the image, and the bounds are
            // worked out again every frame.
            if (nodeImage.haveFocusState && nodeImage.currentFocus && bgFocusedImageLoader != null) {
                toDraw = bgFocusedImageLoader.getDrawable();
                configureBounds(toDraw, nodeImage.focusedPicture.picture,
                        nodeImage.pictureScale);
            } else if (bgImageLoader != null) {
                toDraw = bgImageLoader.getDrawable();
                configureBounds(toDraw, nodeImage.picture.picture,
                        nodeImage.pictureScale);
            }

            // Skips drawing when nothing has loaded or when the bitmap has already been recycled
            // by its loader.
            if (toDraw != null && !toDraw.getBitmap().isRecycled()) {
                int sc = canvas.getSaveCount();
                canvas.save();

                // Tile mode drops the matrix and repeats the bitmap across the node rectangle in
                // both directions.
                if (nodeImage.scaleType == 4) {
                    // tile
                    drawMatrix.reset();

                    clipRect.set(nodeImage.rect);
                    toDraw.setBounds(nodeImage.rect);
                    toDraw.setTileModeX(Shader.TileMode.REPEAT);
                    toDraw.setTileModeY(Shader.TileMode.REPEAT);
                }

                canvas.concat(drawMatrix);
                canvas.clipRect(clipRect);
                toDraw.draw(canvas);

                canvas.restoreToCount(sc);
            }
        }

        /**
         * Releases both loaders, the movie view, the overlay and the media listener, and clears
         * isInit so the next visible notice loads again.
         */
        @Override
        public void onDelete() {
            isInit = false;
            if (bgImageLoader != null) {
                bgImageLoader.destroy();
                bgImageLoader = null;
            }
            if (bgFocusedImageLoader != null) {
                bgFocusedImageLoader.destroy();
                bgFocusedImageLoader = null;
            }
            toDraw = null;

            if (movieView != null) {
                removeView(movieView);
                movieView = null;
            }

            if (helpView != null) {
                removeView(helpView);
                helpView = null;
            }

            if (mediaListener != null) {
                MediaManager.getInstance().removePlayListener(mediaListener);
                mediaListener = null;
            }
        }

    }

    /**
     * Draws a row of picture markers for a linked panel, with one marker swapped for its focused
     * picture. The current number is 1-based.
     */
    public class DrawPicturesIndicator extends DrawObjectBase implements ILifeCycle {

        ImageLoader bgImageLoader;
        ImageLoader bgFocusedImageLoader;
        Matrix drawMatrix = new Matrix();
        UINodeIndicatorPictures node;

        DrawPicturesIndicator(UINodeIndicatorPictures node) {
            super(node);
            this.node = node;
        }

        public void init(CreationMonitor creationMonitor,
                BackgroundThread backThread) {
            // Both loaders start every time, so the node must have both a normal and a focused
            // picture.
            bgImageLoader = new ImageLoader(node.picture, 0, 0);
            bgImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

                @Override
                public void onUpdate(BitmapDrawable drawable) {
                    invalidate();
                }
            });
            bgImageLoader.setMonitor(creationMonitor, backThread);
            bgImageLoader.run();

            bgFocusedImageLoader = new ImageLoader(node.focusedPicture, 0, 0);
            bgFocusedImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

                @Override
                public void onUpdate(BitmapDrawable drawable) {
                    invalidate();
                }
            });
            bgFocusedImageLoader.setMonitor(creationMonitor, backThread);

            bgFocusedImageLoader.run();
        }

        @Override
        public void onLinkedPanelChanged(int panelId, int currentOriginal, int newNumber, int number) {
            if (node.link == null || node.link.linkedPanelId != panelId) {
                return;
            }
            // A panel number of 0 follows every panel with the linked id. Otherwise only the
            // matching panel number moves the marker.
            if (node.numberOfPanel == 0 || node.numberOfPanel == number) {
                node.current = newNumber;
                invalidate();
            }
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDelete() {
            if (bgImageLoader != null) {
                bgImageLoader.destroy();
                bgImageLoader = null;
            }
            if (bgFocusedImageLoader != null) {
                bgFocusedImageLoader.destroy();
                bgFocusedImageLoader = null;
            }
        }

        @Override
        void drawOnCanvas(Canvas canvas) {
            if (!needDraw) {
                return;
            }

            BitmapDrawable toDrawNormal = null;
            if (bgImageLoader != null) {
                toDrawNormal = bgImageLoader.getDrawable();
            }

            BitmapDrawable toDrawFocused = null;
            if (bgFocusedImageLoader != null) {
                toDrawFocused = bgFocusedImageLoader.getDrawable();
            }

            // Marker height is the node height, and widths keep each picture's aspect ratio.
            // Example: height 20 with a 10x10 picture gives width 20.
            final int itemHeight = node.rect.height();

            final int itemWidth = node.picture.width * itemHeight / node.picture.height;
            final int itemFocusedWidth = node.focusedPicture.width * itemHeight / node.focusedPicture.height;
            final int spacing = itemWidth / 2;

            // calculate width for all pictures => center them if needed
            int tempWidth = (node.count - 1) * itemWidth + itemFocusedWidth;
            // Total width is the normal markers plus one focused marker plus gaps of half a normal
            // width. Example: node 200 wide, three markers of 20, focused 40: 40 + 40 + 20 = 100,
            // so the row starts 50 in.
            tempWidth += (node.count - 1) * spacing;
            int marginStart = (node.rect.width() - tempWidth) / 2;

            int startX = node.rect.left + marginStart;

            for (int i = 0; i < node.count; i++) {
                drawMatrix.setTranslate(startX, node.rect.top);

                BitmapDrawable toDraw;
                // The marker at index current - 1 uses the focused image and its width. A current
                // of 0 or less focuses none.
                if (i == node.current - 1) {
                    toDraw = toDrawFocused;
                    startX += itemFocusedWidth + spacing;
                    if (toDraw != null) {
                        toDraw.setBounds(0, 0, itemFocusedWidth, itemHeight);
                    }
                } else {
                    toDraw = toDrawNormal;
                    startX += itemWidth + spacing;
                    if (toDraw != null) {
                        toDraw.setBounds(0, 0, itemWidth, itemHeight);
                    }
                }

                if (toDraw != null && !toDraw.getBitmap().isRecycled()) {
                    int sc = canvas.getSaveCount();
                    canvas.save();

                    canvas.concat(drawMatrix);
                    toDraw.draw(canvas);

                    canvas.restoreToCount(sc);
                }
            }

        }
    }

    /**
     * circle indicator
     */
    class DrawCircleIndicator extends DrawObjectBase {

        /**
         * Draws a row of circles for a linked panel. The current circle is filled and the others
         * are outlined.
         */
        Paint paint;
        UINodeIndicatorColor node;

        DrawCircleIndicator(UINodeIndicatorColor node) {
            super(node);
            this.node = node;
            paint = new Paint();
            paint.setColor(node.color);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }

        @Override
        void drawOnCanvas(Canvas canvas) {
            if (!needDraw) {
                return;
            }

            // The radius is half the node height, and circle centres are three radii apart.
            final float radius = (float) node.rect.height() / 2;

            final float spacing = 3 * radius;

            // The span from the first centre to the last. Example: height 10 and count 4 give
            // radius 5 and span 45. In a node 100 wide at left 0, the first centre is at 27 after
            // the int cast, then 42, 57 and 72.
            final float indMaxWidth = (node.count * 3 - 3) * radius;

            int startX = (int) (node.rect.left + (node.rect.width() - indMaxWidth) / 2.0f);

            for (int i = 0; i < node.count; i++) {

                // Circle current - 1 is filled. The paint style is set for every circle because
                // one Paint is shared.
                paint.setStyle(i == node.current - 1 ? Paint.Style.FILL : Paint.Style.STROKE);
                canvas.drawCircle(startX + spacing * i, node.rect.top + radius, radius, paint);
            }
        }

        @Override
        public void onLinkedPanelChanged(int panelId, int currentOriginal, int newNumber, int number) {
            if (node.link == null || node.link.linkedPanelId != panelId) {
                return;
            }

            // A panel number of 0 follows every panel with the linked id. The new number is used
            // directly as the 1-based current circle.
            if (node.numberOfPanel == 0 || node.numberOfPanel == number) {
                node.current = newNumber;
                invalidate();
            }
        }
    }

    /**
     * Shows a text node with styling, alignment, optional visibility control and focus restyling.
     * Links inside the text open through the mag container.
     */
    public class ViewText extends TextView implements LinkedPanelListener, DynamicFocusListener,
            ILifeCycle {

        UINodeText nodeText;
        VisibilityControllerView visibilityController;

        public ViewText(Context context, final UINodeText node) {
            super(context);

            nodeText = node;
            // Starting focus comes from the page container, whether or not the node has a focus
            // state.
            nodeText.currentFocus = node.inFocus(getPageContainer());

            setTextStyle(this, node);
            setAlignedText(this, nodeText, nodeText.text, true);

            // A visibility controller exists only for nodes with a visibility flag, and onDelete
            // releases it.
            if (node.visibleFlag > 0) {
                visibilityController = new VisibilityControllerView(this, node);
            }

            setMovementMethod(new LinkMovementMethod() {

                private static final int FACTOR = 20;//if initial touch is far from link

                @Override
                public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                    // When a finger lifts, checks the touch point and its neighbours for a link
                    // span and opens the first one found.
                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        // Gravity is switched to NO_GRAVITY while the hit test runs and put back
                        // afterwards.
                        int gravity = getGravity();
                        ViewText.this.setGravity(Gravity.NO_GRAVITY);

                        // The point is moved into layout coordinates: padding is removed and
                        // scroll is added.
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        x -= widget.getTotalPaddingLeft();
                        y -= widget.getTotalPaddingTop();

                        x += widget.getScrollX();
                        y += widget.getScrollY();

                        Layout layout = widget.getLayout();

                        boolean isHref = false;
                        // Nine probes: the touch point, then every mix of ±FACTOR pixels around
                        // it. A tap that just misses a link still finds it.
                        int[][] points = new int[][] {
                                { x, y },
                                { x + FACTOR, y }, { x - FACTOR, y },
                                { x, y + FACTOR }, { x + FACTOR, y + FACTOR }, { x - FACTOR, y + FACTOR },
                                { x, y - FACTOR }, { x + FACTOR, y - FACTOR }, { x - FACTOR, y - FACTOR },
                        };
                        LinkSpan[] link = null;
                        // Stops at the first probe whose character offset carries a LinkSpan.
                        for (int i = 0; !isHref && i < points.length; i++) {

                            int line = layout.getLineForVertical(points[i][1]);
                            int off = layout.getOffsetForHorizontal(line, points[i][0]);

                            link = buffer.getSpans(off, off, LinkSpan.class);
                            if (link.length != 0) {
                                isHref = true;
                            }
                        }

                        ViewText.this.setGravity(gravity);

                        // The link's visible text sits in the shared environment only for the
                        // length of the open call, so the handler can read it.
                        if (isHref) {
                            Environment.getInstance().hrefText = link[0].getText();
                            getMagContainer().openHyperlink(link[0].getLink(), true, -1, null);
                            Environment.getInstance().hrefText = null;
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // Text that is not scrollable refuses move events, so it does not scroll.
                        if (!node.scroll) {
                            return false;
                        }
                    }
                    return super.onTouchEvent(widget, buffer, event);
                }
            });
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDelete() {
            if (visibilityController != null) {
                visibilityController.destroy();
            }
        }

        /**
         * Restyles only on a real change, so the focused style or the normal style is applied
         * again.
         */
        private void updateFocus(boolean focus) {
            if (nodeText.currentFocus != focus) {
                nodeText.currentFocus = focus;

                setTextStyle(this, nodeText);
                invalidate();
            }
        }

        @Override
        public void onLinkedPanelChanged(int panelId, int currentOriginal, int newNumber, int number) {
            // Focus turns on when the new original number equals the link's number.
            if (nodeText.haveFocusState && checkLinkedPanel(nodeText.link, panelId, number)) {
                updateFocus(currentOriginal == nodeText.link.linkedNumber);
            }
        }

        @Override
        public void onDynamicFocusChanged(int focusId) {
            if (nodeText.haveFocusState && nodeText.dynamicFocus != null
                    && nodeText.dynamicFocus.id == focusId) {
                updateFocus(nodeText.dynamicFocus.inFocus(getPageContainer()));
            }
        }

    }

    /**
     * Shows a text built from the node's current panel number. The text is built again when the
     * linked panel changes.
     */
    public class ViewTextIndicator extends TextView implements LinkedPanelListener {

        UINodeTextIndicator nodeText;

        public ViewTextIndicator(Context context, final UINodeTextIndicator node) {
            super(context);

            nodeText = node;
            setTextStyle(this, nodeText);
            // Indicator text is not adapted, so direction marks and reading order stay as the node
            // builds them.
            setAlignedText(this, nodeText, nodeText.buildText(), false);
        }

        @Override
        public void onLinkedPanelChanged(int panelId, int currentOriginal, int newNumber, int number) {
            if (nodeText.link == null || nodeText.link.linkedPanelId != panelId) {
                return;
            }
            // A panel number of 0 follows every panel with the linked id.
            if (nodeText.numberOfPanel == 0 || nodeText.numberOfPanel == number) {
                // This indicator stores the original number as current, not the new number that
                // the picture and circle indicators use.
                nodeText.current = currentOriginal;

                setAlignedText(this, nodeText, nodeText.buildText(), false);
                invalidate();
            }
        }
    }

    /**
     * Shows one epub page. Only the view held in currentViewEpub keeps a live web view. Another
     * view that becomes visible takes the book's view for its own page while the previous holder
     * keeps a bitmap of its last look.
     */
    public class ViewEpub extends FrameLayout implements IFocus, IScreenChanged, ILifeCycle, IScreenPosition {

        UINodeEpub node;
        EpubBook book;
        EpubWebView webView;
        Bitmap bitmap;
        /**
         * While true, onDraw paints the stored snapshot in place of a live web view.
         */
        boolean drawBitmap;

        public ViewEpub(Context context, UINodeEpub node, EpubBook book) {
            super(context);
            setWillNotDraw(false);
            this.node = node;
            this.book = book;
        }

        /**
         * Takes the page's web view, activates it and becomes the shared current view.
         */
        @Override
        public void onFocusObtained(boolean isOpen, boolean waitForPluginData) {
            updateWebView();
            if (webView != null) {
                webView.setActive(true);
            }
            currentViewEpub = this;
        }

        @Override
        public void onScreenChanged(boolean visibleOnScreen) {
            if (visibleOnScreen) {
                // When a different view is current, that view snapshots itself and gives up its
                // web view. Then this view attaches its own page inactive.
                if (currentViewEpub != null && currentViewEpub != this) {
                    if (currentViewEpub != this) {
                        currentViewEpub.drawBitmap();
                    }
                    updateWebView();
                    // no view while the book is laid out again
                    if (webView != null) {
                        webView.setActive(false);
                    }
                }
            } else {
                // Leaving the screen drops this web view. A different current view gets its web
                // view back and is activated again.
                freeWebView();
                if (currentViewEpub != null && currentViewEpub != this) {
                    currentViewEpub.updateWebView();
                    if (currentViewEpub.webView != null) {
                        currentViewEpub.webView.setActive(true);
                    }
                }
            }
        }

        // keep a snapshot of the page and release the web view
        private void drawBitmap() {
            // Draws the live view into a bitmap the size of the node, then drops the web view. If
            // memory runs out, no snapshot is kept, but the web view is still released.
            freeBitmap();
            if (webView != null) {
                try {
                    bitmap = Bitmap.createBitmap(node.rect.width(), node.rect.height(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    draw(canvas);
                    drawBitmap = true;
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
                freeWebView();
            }
        }

        private void updateWebView() {
            freeBitmap();
            drawBitmap = false;
            // Takes a web view only if none is attached yet. The book may hand back a view that
            // another parent still holds, so it is detached first.
            if (webView == null) {
                removeAllViews();
                webView = book.getViewForPage(node.pageId);
                if (webView != null) {
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    LayoutParams params = new LayoutParams(
                            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    addView(webView, params);
                }
            }
        }

        /**
         * Removes every child and forgets the web view. The book keeps the view itself.
         */
        private void freeWebView() {
            removeAllViews();
            webView = null;
        }

        /**
         * Recycles and forgets the snapshot, so one bitmap at most is held.
         */
        private void freeBitmap() {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        @Override
        public Rect getSizeRect() {
            return node.rect;
        }

        @Override
        public int getScrollXPos() {
            return 0;
        }

        @Override
        public int getScrollYPos() {
            return 0;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The snapshot is drawn only while its flag is set and the bitmap exists.
            if (drawBitmap && bitmap != null) {
                canvas.drawBitmap(bitmap, 0, 0, new Paint());
            }
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        /**
         * Releases the snapshot and the web view. The shared current view is cleared only if it is
         * this one.
         */
        @Override
        public void onDelete() {
            freeBitmap();
            freeWebView();
            if (currentViewEpub == this) {
                currentViewEpub = null;
            }
        }
    }

    /**
     * Shows read-only text with cart field values put in. It implements the cart listener only so
     * it can refresh. It does not check, clear or upload anything.
     */
    public class ViewFieldText extends TextView implements CartFieldListener, ILifeCycle {

        UINodeCartFieldCommon nodeCart;
        VisibilityControllerView visibilityController;

        public ViewFieldText(Context context, final UINodeCartFieldCommon node) {
            super(context);

            nodeCart = node;
            if (node.visibleFlag > 0) {
                visibilityController = new VisibilityControllerView(this, node);
            }
            setTextStyle(this, nodeCart);
            onUpdate();
        }

        @Override
        public void onUpdate() {
            // Nothing is shown until the node has a text template.
            if (nodeCart.originalText == null) {
                return;
            }

            String text = nodeCart.originalText;

            // Each field name in the template is replaced everywhere it appears, in list order. A
            // null value removes the name. Example: template "Price: P1" with field P1 worth 9.99
            // becomes "Price: 9.99".
            for (FieldBase field : nodeCart.fields) {
                String value;

                // Without a product, the final price comes from the node's own price through the
                // shared price format.
                if (nodeCart.product == null && field.is(FieldName.FINAL_PRICE)) {
                    value = EditionModel.PRICE_FORMAT.format(nodeCart.price);

                } else if (field instanceof FieldTag) {
                    // Tag fields read their value from the data of the article selected for this
                    // node's base article.
                    final String prodId = FieldManager.getInstance().getSelectedArticle(
                            mManager.getTemplateModel().getArticleBaseId(nodeCart.articleId));
                    value = ((FieldTag) field).getTagValue(
                            mManager.getTemplateModel().getDataByBaseId(prodId));
                } else {
                    value = field.getValueString(nodeCart.product);
                }
                if (value == null) {
                    text = text.replace(field.name, "");
                } else {
                    text = text.replace(field.name, value);
                }
            }

            // The filled template is parsed as HTML before it is aligned and formatted.
            setAlignedText(this, nodeCart, HtmlFixedParser.fromHtml(text), true);
        }

        @Override
        public boolean hasKey(String fieldName) {
            // Field names are compared without case.
            for (FieldBase field : nodeCart.fields) {
                if (field.name.equalsIgnoreCase(fieldName)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String passField() {
            return null;
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDelete() {
            if (visibilityController != null) {
                visibilityController.destroy();
            }
        }

        @Override
        public void clearFieldOnUpload() {
        }

        @Override
        public void clearFieldOnPageOpen() {
        }

        /**
         * Returns null, so nothing from this display view is uploaded.
         */
        @Override
        public FieldBase getFieldToUpload() {
            return null;
        }
    }

    /**
     * An editable text field bound to one cart field. Every change writes the value back to the
     * field right away through mWatcher.
     */
    public class ViewFieldEditText extends EditText implements CartFieldListener, ILifeCycle {

        UINodeCartFieldEdited nodeCart;
        VisibilityControllerView visibilityController;
        /**
         * Read at construction from the field name and never changed afterwards.
         */
        boolean isSearchPanel;

        public ViewFieldEditText(Context context, final UINodeCartFieldEdited node) {
            super(context);

            nodeCart = node;
            isSearchPanel = node.field.is(FieldName.SEARCH);
            if (node.visibleFlag > 0) {
                visibilityController = new VisibilityControllerView(this, node);
            }

            setBackgroundColor(Color.TRANSPARENT);

            // A hint is set only when the node has one. passField also uses it as the error
            // message.
            if (nodeCart.hint != null) {
                setHint(nodeCart.hint);
            }

            setPadding(0, 0, 0, 0);

            setTextStyle(this, nodeCart);

            // Without the multi-line flag the field is held to one line.
            if ((node.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
                setMaxLines(1);
                setSingleLine();
            }

            // password
            if ((node.inputType & 0x00000080) > 0) {
                // The node's input type is rewritten to plain text for good. Password masking then
                // comes from the transformation method, not the input type.
                node.inputType = InputType.TYPE_CLASS_TEXT;
                setTransformationMethod(new PasswordTransformationMethod());
            }

            setInputType(node.inputType);

            if (nodeCart.field.is(FieldName.SEARCH)) {
                setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            }

            // The search action fires the page's search touch node, clears focus and hides the
            // keyboard. Done clears focus. Returning false leaves the default handling in place.
            setOnEditorActionListener(new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        final TouchNode node = ContainerUtils.findSearchTouchNode(getMagContainer());
                        if (node != null) {
                            getMagContainer().handleTouchNode(node);
                        }
                        clearFocus();
                        InputMethodManager imm = (InputMethodManager) mContext
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getWindowToken(), 0);

                    } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                        clearFocus();
                    }
                    return false;
                }

            });

            // A positive tab order gets view id tabOrder + 1000, but only if the page view accepts
            // the id. Example: tab order 3 with next order 5 gives id 1003 and next focus 1005.
            // The last field shows Done.
            if (nodeCart.tabOrder > 0) {
                int viewId = nodeCart.tabOrder + 1000;
                if (mPageView.addViewId(viewId)) {
                    setId(viewId);

                    int nextId = mPageView.getNextViewId(nodeCart.tabOrder);
                    if (nextId > 0) {
                        setNextFocusDownId(nextId + 1000);
                    } else {
                        setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                }
            }

            // mWatcher is a field initializer and exists before this constructor body runs, so
            // onUpdate can remove it and add it back.
            onUpdate();
        }

        @Override
        public void onUpdate() {
            final String text = nodeCart.field.getValueString(nodeCart.product);
            // The watcher is removed while the text is set in code, so showing a value does not
            // write it back into the field.
            removeTextChangedListener(mWatcher);

            setAlignedText(this, nodeCart, text == null ? "" : text, false);
            setEllipsize(TextUtils.TruncateAt.END);
            // The cursor goes to the end of the shown value.
            setSelection(getText().length());

            addTextChangedListener(mWatcher);
        }

        /**
         * Turns the typed text into the field's value type and stores it. Product fields also
         * refresh the cart.
         */
        protected void onTextChanged(CharSequence text) {
            text = clearDirChar(text);

            Object value = null;
            switch (nodeCart.field.type) {
            // number
            case 0:
                // Type 0 stores an Integer. Text that is not a whole number, such as "12a", stores
                // null.
                try {
                    value = Integer.valueOf(text.toString());
                } catch (NumberFormatException ex) {
                    // ignore
                }
                break;

            // string, email
            case 2:
            // Types 2 and 4 store the text as typed. Any other type stores null.
            case 4:
                value = text.toString();
                break;
            }

            nodeCart.field.setValue(value, nodeCart.product);

            if (nodeCart.field instanceof FieldProduct) {
                getMagContainer().updateCartFields(null);
            }

            // Alignment is worked out again, so a right-to-left entry can move to the right as it
            // is typed.
            if (text != null) {
                checkTextAlignment(this, nodeCart, text);
            }

            // Emptying a search field clears the search and marks the next search panel to open
            // with the keyboard up.
            if (isSearchPanel && TextUtils.isEmpty(text)) {
                sShowKeyboardForSearchField = true;
                getMagContainer().clearSearch();
            }
        }

        @Override
        public boolean hasKey(String fieldName) {
            return nodeCart.field.name.equalsIgnoreCase(fieldName);
        }

        @Override
        public void clearFieldOnUpload() {
            if (nodeCart.clearOnUpload) {
                clear();
            }
        }

        @Override
        public void clearFieldOnPageOpen() {
            if (nodeCart.clearOnPageOpen) {
                clear();
            }
        }

        // check string
        @Override
        public String passField() {
            // A validation mask must match the whole text, without case and with dots matching
            // line breaks. On failure the hint is returned, or the field's display name when there
            // is no hint. Example: mask [0-9]{5} with text 1234 fails. A bad pattern passes.
            if (nodeCart.validMask != null) {
                try {
                    Pattern pattern = Pattern.compile(nodeCart.validMask,
                            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
                    boolean match = pattern.matcher(getText() != null ? getText().toString() : "").matches();
                    if (!match) {
                        return nodeCart.hint != null ? nodeCart.hint : nodeCart.field.displayName;
                    }
                } catch (PatternSyntaxException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDelete() {
            if (visibilityController != null) {
                visibilityController.destroy();
            }
        }

        @Override
        public FieldBase getFieldToUpload() {
            return nodeCart.field;
        }

        private void clear() {
            nodeCart.field.clear();
            onUpdate();
        }

        /**
         * Sends each text change to onTextChanged with the new text. The before and after hooks do
         * nothing.
         */
        private final TextWatcher mWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ViewFieldEditText.this.onTextChanged(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    public class ViewEditTextPanel extends LinearLayout implements View.OnClickListener, ILifeCycle {
        FrameLayout cancelButton;
        ViewFieldEditText editText;
        boolean isSearchPanel;

        public ViewEditTextPanel(Context context, final UINodeCartFieldEdited node) {
            super(context);
            // Lays out the edit field and an optional clear button side by side. Left and right
            // padding go on the panel, and top and bottom padding go on the field.
            setOrientation(HORIZONTAL);

            if (node.paddings != null) {
                setPadding(node.paddings.left, 0, node.paddings.right, 0);
            } else {
                setPadding(0, 0, 0, 0);
            }

            editText = new ViewFieldEditText(context, node);
            if (node.paddings != null) {
                editText.setPadding(0, node.paddings.top, 0, node.paddings.bottom);
            }

            // Zero width with weight 1 gives the field all space that the clear button does not
            // take.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            params.gravity = Gravity.TOP;
            addView(editText, params);

            isSearchPanel = editText.nodeCart.field.is(FieldName.SEARCH);

            // The clear button exists only when the node sets an input type. Its icon is 16 scaled
            // units wide, with a 7-unit gap to its left.
            if (node.inputType != 0) {

                cancelButton = new FrameLayout(context);
                ImageView cancel = new ImageView(context);
                cancel.setImageResource(R.drawable.search_cancel);

                int width = (int) (16 * Utils.sDimensionScale);
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(width, width);

                // A multi-line field keeps the button at the top. A single-line field centres it.
                if ((node.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) > 0) {
                    params2.gravity = Gravity.TOP;
                } else {
                    params2.gravity = Gravity.CENTER_VERTICAL;
                }
                params2.leftMargin = (int) (7 * Utils.sDimensionScale);

                if (node.paddings != null) {
                    params2.topMargin = node.paddings.top;
                    params2.bottomMargin = node.paddings.bottom;
                }

                cancelButton.addView(cancel, params2);

                addView(cancelButton, new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

                cancelButton.setOnClickListener(this);
                if (isSearchPanel) {
                    // For search fields the button appears on focus but does not hide when focus
                    // is lost. Losing focus refreshes the page's user fields.
                    editText.setOnFocusChangeListener(new OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                cancelButton.setVisibility(View.VISIBLE);
                            } else {
                                onFieldChanged(editText.nodeCart.field);
                            }
                        }
                    });
                    cancelButton.setVisibility(editText.isFocused() ? VISIBLE : GONE);
                    // The flag set when a search was emptied is used once here, and the keyboard
                    // opens on the new search field.
                    if (sShowKeyboardForSearchField) {
                        sShowKeyboardForSearchField = false;
                        Utils.showKeyboard(mContext, editText);
                    }

                } else {
                    // For other fields the button is shown only while the field has focus. Losing
                    // focus refreshes the page's user fields.
                    editText.setOnFocusChangeListener(new OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            cancelButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                            if (!hasFocus) {
                                onFieldChanged(editText.nodeCart.field);
                            }
                        }
                    });
                    cancelButton.setVisibility(editText.isFocused() ? VISIBLE : GONE);
                }

            }
        }

        @Override
        public void onClick(View v) {
            // Search fields are cleared only if they hold text. Clearing goes through the watcher,
            // which then clears the search. Other fields are always cleared and the keyboard
            // opens.
            if (isSearchPanel) {
                Editable text = editText.getText();
                if (text != null && text.length() > 0) {
                    editText.setText(null);
                }
            } else {
                editText.setText(null);
                Utils.showKeyboard(mContext, editText);
            }
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        /**
         * Closes the keyboard only if this field was focused when the panel was deleted.
         */
        @Override
        public void onDelete() {
            if (editText.isFocused()) {
                Utils.closeKeyboard(mContext);
            }
        }
    }

    /**
     * Shows the current choice of a combo field, or a hint when nothing is chosen.
     */
    public class ViewFieldTextCombo extends TextView implements CartFieldListener, ILifeCycle {

        UINodeComboBox nodeCombo;
        VisibilityControllerView visibilityController;

        public ViewFieldTextCombo(Context context, final UINodeComboBox node) {
            super(context);

            nodeCombo = node;
            if (node.visibleFlag > 0) {
                visibilityController = new VisibilityControllerView(this, node);
            }
            setTextStyle(this, nodeCombo);
            onUpdate();
        }

        @Override
        public void onUpdate() {
            String show;
            // Order of choice: the selected item's name, then an empty-list message when there are
            // no values, then the combo's own hint, then the default hint.
            if (nodeCombo.combo.getValue() != null) {
                show = nodeCombo.combo.getValue().name;
            } else {
                Set<FieldComboItem> values = nodeCombo.combo.getValuesSet();
                if (values == null || values.size() == 0) {
                    show = mContext.getString(R.string.cart_hint_empty);

                } else {
                    if (nodeCombo.combo.getHint() != null) {
                        show = nodeCombo.combo.getHint();
                    } else {
                        show = mContext.getString(R.string.cart_hint_def);
                    }
                }
            }
            setAlignedText(this, nodeCombo, show == null ? "" : show, true);
            invalidate();
        }

        /**
         * Matches only when the combo is itself a FieldBase. Other combos never claim a key.
         */
        @Override
        public boolean hasKey(String fieldName) {
            return nodeCombo.combo instanceof FieldBase &&
                    ((FieldBase) nodeCombo.combo).name.equalsIgnoreCase(fieldName);
        }

        @Override
        public String passField() {
            return null;
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDelete() {
            if (visibilityController != null) {
                visibilityController.destroy();
            }
        }

        @Override
        public void clearFieldOnUpload() {
            if (nodeCombo.clearOnUpload) {
                clear();
            }
        }

        @Override
        public void clearFieldOnPageOpen() {
            if (nodeCombo.clearOnPageOpen) {
                clear();
            }
        }

        @Override
        public FieldBase getFieldToUpload() {
            return null;
        }

        /**
         * Clearing works only for combos that are FieldBase, and then the text is refreshed.
         * Others are left as they are.
         */
        private void clear() {
            if (nodeCombo.combo instanceof FieldBase) {
                ((FieldBase) nodeCombo.combo).clear();
                onUpdate();
            }
        }
    }

    /**
     * A horizontal progress bar from 0 to 100. It follows download progress only when the node has
     * a visibility flag, because the controller exists only then.
     */
    public class ViewProgress extends ProgressBar implements ILifeCycle {

        VisibilityControllerView visibilityController;

        public ViewProgress(Context context, final UINode node) {
            super(context, null, android.R.attr.progressBarStyleHorizontal);

            setMax(100);
            setProgress(0);
            if (node.visibleFlag > 0) {
                visibilityController = new VisibilityControllerView(this, node) {
                    @Override
                    public void onDownloadProgressChanged(final int percents) {
                        // The new value is posted, so setProgress runs on this view's own thread
                        // whichever thread reported it.
                        ViewProgress.this.post(new Runnable() {
                            @Override
                            public void run() {
                                ViewProgress.this.setProgress(percents);
                            }
                        });
                    }
                };
            }
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDelete() {
            if (visibilityController != null) {
                visibilityController.destroy();
            }
        }
    }

    /**
     * Holds the surface the media player draws video into. The surface is bound to MediaManager
     * while it exists.
     */
    public class ViewVideoOutput extends FrameLayout implements SurfaceHolder.Callback {

        public ViewVideoOutput(Context context) {
            super(context);

            SurfaceView surface = new SurfaceView(mContext) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Reads the player's video size on every measure pass.
                    int videoWidth = MediaManager.getInstance().getPlayerWidth();
                    int videoHeight = MediaManager.getInstance().getPlayerHeight();

                    int width = getDefaultSize(videoWidth, widthMeasureSpec);
                    int height = getDefaultSize(videoHeight, heightMeasureSpec);

                    // Fits the surface to the video's aspect ratio inside the space offered.
                    // Example: a 1920x1080 video in 1000x1000 gives 1920*1000 > 1000*1080, so the
                    // height becomes 562. With no video size yet, the default size stays.
                    if (videoWidth > 0 && videoHeight > 0) {

                        if (videoWidth * height > width * videoHeight) {
                            height = width * videoHeight / videoWidth;

                        } else if (videoWidth * height < width * videoHeight) {
                            width = height * videoWidth / videoHeight;
                        }
                    }
                    setMeasuredDimension(width, height);
                }
            };

            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            surface.setLayoutParams(params);
            // Binding follows the surface lifecycle: created binds, destroyed unbinds.
            surface.getHolder().addCallback(this);
            surface.getHolder().setFormat(PixelFormat.RGBA_8888);
            addView(surface, 0, params);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            MediaManager.getInstance().bindVideoHolder(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            MediaManager.getInstance().unbindVideoHolder(holder);
        }
    }

    /**
     * Shows elapsed and total time of the current playback as m:ss/m:ss. It updates on every
     * progress notice while it is registered.
     */
    public class ViewMediaNowPlaying extends TextView implements ILifeCycle, MediaManager.PlayListener {

        UINodeNowPlayingIndicator node;
        int current;
        int duration;

        public ViewMediaNowPlaying(Context context, UINodeNowPlayingIndicator node) {
            super(context);

            this.node = node;
            setTextStyle(this, node);
            MediaManager.getInstance().addPlayListener(this);
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDelete() {
            MediaManager.getInstance().removePlayListener(this);
        }

        private void updateTiming() {
            String text = formatTime(current) + "/" + formatTime(duration);
            setAlignedText(this, node, text, false);
            invalidate();
        }

        // seconds as m:ss
        private String formatTime(int time) {
            // Takes whole seconds. Example: 125 gives "2:05", and seconds below 10 get a leading
            // zero.
            int minutes = time / 60;
            int seconds = time % 60;
            StringBuilder result = new StringBuilder();
            result.append(minutes).append(":");
            if (seconds < 10) {
                result.append("0");
            }
            result.append(seconds);
            return result.toString();
        }

        @Override
        public void onProgressChanged(float progress, int duration) {
            // Duration comes in milliseconds and is shown in whole seconds. Elapsed time is that
            // duration times the progress fraction.
            this.duration = duration / 1000;
            current = (int) (this.duration * progress);
            updateTiming();
        }

        @Override
        public void onSecondaryProgressChanged(float progress) {
        }

        @Override
        public void lockSlider() {
        }

        @Override
        public void unlockSlider() {
        }
    }

    /**
     * A slider whose bar type comes from the node. Image pictures may load first, and the bar is
     * built once everything it needs is there.
     */
    public class ViewSlider extends FrameLayout implements ILifeCycle {

        ImageLoader thumbImageLoader, progressImageLoader;
        UINodeSlider nodeSlider;

        /**
         * Null until initSeekBar succeeds, and null again after onDelete. updateProgress checks
         * for it.
         */
        AbstractSeekBar seekBar;
        BitmapDrawable thumbDrawable, progressDrawable;
        /**
         * Bitmaps cut from the progress picture and owned by this slider. onDelete recycles them.
         */
        Bitmap progressBitmap, bgBitmap;

        public ViewSlider(Context context, UINodeSlider node) {
            super(context);
            nodeSlider = node;
            initSeekBar();
        }

        /**
         * Starts loaders for the thumb and progress pictures. Each finished image tries to build
         * the bar again, and a last try runs after both loaders have started.
         */
        public void init(CreationMonitor creationMonitor, BackgroundThread backThread) {
            if (nodeSlider.thumbPicture != null) {
                thumbImageLoader = new ImageLoader(nodeSlider.thumbPicture, 0, 0);
                thumbImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

                    @Override
                    public void onUpdate(BitmapDrawable drawable) {
                        // The image is stored first, because initSeekBar returns early while a
                        // picture the node asks for has no drawable yet.
                        thumbDrawable = drawable;
                        initSeekBar();
                    }
                });
                thumbImageLoader.setMonitor(creationMonitor, backThread);
                thumbImageLoader.run();
            }

            if (nodeSlider.progressPicture != null) {
                progressImageLoader = new ImageLoader(nodeSlider.progressPicture, 0, 0);
                progressImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

                    @Override
                    public void onUpdate(BitmapDrawable drawable) {
                        progressDrawable = drawable;
                        initSeekBar();
                    }
                });
                progressImageLoader.setMonitor(creationMonitor, backThread);
                progressImageLoader.run();
            }
            initSeekBar();
        }

        private void initSeekBar() {
            // The bar is built only when every picture the node needs has loaded. A bar that
            // already exists is never rebuilt.
            if (nodeSlider.progressPicture != null &&
                    progressDrawable == null) {
                return;
            }
            if (nodeSlider.thumbPicture != null &&
                    thumbDrawable == null) {
                return;
            }

            if (seekBar != null) {
                return;
            }

            // Slider type picks the bar. Types 2 and 3 need an open book and an article, type 5
            // needs a plugin and its parameter, and any other type creates nothing.
            switch (nodeSlider.sliderType) {
            // tag
            case 0:
                seekBar = new TagSeekBar(getContext());

                break;

            // media
            case 1:
                seekBar = new MediaSeekBar(getContext());

                break;

            // epub, 3 - right to left
            case 2:
            case 3:
                if (getMagContainer().getEpubBook() != null
                        && nodeSlider.articleId != null) {
                    seekBar = new EpubSeekBar(getContext());
                    seekBar.setRTL(nodeSlider.sliderType == 3);
                }
                break;

            // brightness
            case 4:
                seekBar = new BrightnessSeekBar(getContext());
                break;

            // plugin
            case 5:
                if (nodeSlider.plugIn != null && nodeSlider.plugInParameter != null) {
                    seekBar = new PluginSeekBar(getContext());
                }
                break;

            // font size
            case 6:
                seekBar = new FontSizeSeekBar(getContext());
                break;

            }
            if (seekBar != null) {
                int thumbHeight = 0;
                // From a progress picture, the left half becomes the filled track. The right half
                // is placed on the right and mirrored onto the left to make a balanced empty
                // track. Example: a 40-pixel picture gives a 20-pixel fill and a 40-pixel
                // background.
                if (progressDrawable != null) {
                    Bitmap bitmap = progressDrawable.getBitmap();
                    int bitmapWidth = bitmap.getWidth();
                    int bitmapHeight = bitmap.getHeight();
                    progressBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmapWidth / 2, bitmapHeight);
                    Drawable progress = NinePatchBitmapFactory.createNinePathWithCapInsets(
                            getResources(),
                            progressBitmap, 0, progressBitmap.getWidth() - 1,
                            progressBitmap.getHeight(), progressBitmap.getWidth(), "");

                    Bitmap restBitmap = Bitmap.createBitmap(bitmap, bitmapWidth / 2, 0,
                            bitmapWidth / 2, bitmapHeight);
                    bgBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bgBitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    Matrix matrix = new Matrix();
                    matrix.postTranslate(bitmapWidth / 2, 0);
                    canvas.drawBitmap(restBitmap, matrix, paint);
                    matrix.reset();
                    matrix.setScale(-1, 1);
                    matrix.postTranslate(bitmapWidth / 2, 0);
                    canvas.drawBitmap(restBitmap, matrix, paint);

                    Drawable background = NinePatchBitmapFactory.createNinePathWithCapInsets(
                            getResources(),
                            bgBitmap, 0, bitmapWidth / 2 - 1, bitmapHeight, bitmapWidth / 2 + 1, "");

                    seekBar.setProgressDrawable(background,
                            progress, nodeSlider.progressPicture.picture.height);
                } else if (nodeSlider.progressColor != Integer.MAX_VALUE) {
                    // A progress colour other than Integer.MAX_VALUE paints the track in plain
                    // colours.
                    seekBar.setProgressColor(nodeSlider.bgColor, nodeSlider.progressColor);
                } else if (nodeSlider.plugIn != null) {
                    // A plugin slider with neither picture nor colour has no track, and its thumb
                    // is as tall as the node.
                    thumbHeight = nodeSlider.rect.height();
                    seekBar.clearProgressDrawable();
                }

                if (thumbDrawable != null) {
                    // The thumb height comes from the thumb picture unless the plugin case already
                    // set it.
                    if (thumbHeight == 0) {
                        thumbHeight = nodeSlider.thumbPicture.picture.height;
                    }
                    seekBar.setThumb(thumbDrawable, thumbHeight);
                }

                // The bar takes the node's size.
                addView(seekBar, new FrameLayout.LayoutParams(
                        nodeSlider.rect.width(), nodeSlider.rect.height()));
            }
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        /**
         * Frees the seek bar, the bitmaps built from the progress picture and the loaders. The
         * seek bar field is cleared, so the bar is built again on the next init.
         */
        @Override
        public void onDelete() {
            if (seekBar != null) {
                seekBar.destroy();
                removeView(seekBar);
                seekBar = null;
            }
            thumbDrawable = null;
            progressDrawable = null;

            if (bgBitmap != null) {
                bgBitmap.recycle();
                bgBitmap = null;
            }

            if (progressBitmap != null) {
                progressBitmap.recycle();
                progressBitmap = null;
            }

            if (thumbImageLoader != null) {
                thumbImageLoader.destroy();
                thumbImageLoader = null;
            }

            if (progressImageLoader != null) {
                progressImageLoader.destroy();
                progressImageLoader = null;
            }
        }

        void updateProgress() {
            if (seekBar != null) {
                seekBar.updateProgress();
            }
        }

        /**
         * Base of all bar types. updateProgress and destroy do nothing unless a subclass overrides
         * them.
         */
        abstract class AbstractSeekBar extends ProgressView {

            AbstractSeekBar(Context context) {
                super(context);
            }

            void updateProgress() {

            }

            void destroy() {

            }
        }

        class TagSeekBar extends AbstractSeekBar {

            TagSeekBar(Context context) {
                super(context);
                // A bar from 0 to 1000 with no listener, so dragging it changes nothing elsewhere.
                setMax(1000);
                setProgress(0);
            }
        }

        class FontSizeSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {

            FontSizeSeekBar(Context context) {
                super(context);
                // One step for each zoom level, starting at the mag container's current level.
                // Only user changes are applied.
                setMax(Environment.ZOOM_ARRAY.length);
                setProgress(getMagContainer().getTextZoomNumber());
                setProgressChangeListener(this);
            }

            @Override
            public void onProgressChanged(int progress, boolean changeInData) {
                if (changeInData) {
                    getMagContainer().setTextZoomNumber(progress);
                }
            }
        }

        class BrightnessSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {

            BrightnessSeekBar(Context context) {
                super(context);
                // A range from 0 to 235, starting from the system brightness. If reading the
                // setting fails, the error is printed and the bar stays at 0.
                setMax(235);
                try {
                    int brightness = android.provider.Settings.System.getInt(context.getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS);
                    setProgress(brightness);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                setProgressChangeListener(this);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                boolean canWriteSettings = true;
                // On newer Android versions, a touch without permission to write settings opens
                // the permission screen. The touch then returns false and does not move the bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canWriteSettings = Settings.System.canWrite(getContext());
                    if (!canWriteSettings) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getContext().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                }

                return canWriteSettings && super.onTouchEvent(event);
            }

            @Override
            public void onProgressChanged(int progress, boolean changeInData) {
                try {
                    android.provider.Settings.System.putInt(getContext().getContentResolver(),
                            android.provider.Settings.System.SCREEN_BRIGHTNESS, progress);
                    // The window brightness is (progress + 20) / 255, so the range runs from about
                    // 0.078 at 0 to 1.0 at 235.
                    mManager.getContext().setBrightness((progress + 20) / 255.0f);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        class EpubSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {
            View popupView;
            TextView popupChapterView;
            TextView popupPageView;

            /**
             * The popup with chapter and page is inflated once and shown only while the user
             * drags.
             */
            EpubSeekBar(Context context) {
                super(context);
                updateProgress();
                setProgressChangeListener(this);

                popupView = LayoutInflater.from(context).inflate(R.layout.epub_page_popup, null);
                popupChapterView = (TextView) popupView.findViewById(R.id.epub_chapter);
                popupPageView = (TextView) popupView.findViewById(R.id.epub_page);
            }

            @Override
            void updateProgress() {
                setMax(getMagContainer().getEpubBook().getPageCount());
                // Progress is the 0-based page index, one below the book's 1-based page number.
                setProgress(getMagContainer().getEpubBook().getPageNumber(nodeSlider.articleId) - 1);
            }

            @Override
            public void onProgressChanged(int progress, boolean changeInData) {
                LogSystem.d("onProgressChanged " + progress);
                // The popup text is updated on every change. A page opens only when the user
                // changed the value.
                popupChapterView.setText(getMagContainer().getEpubBook().getPageChapter(progress + 1));
                popupPageView.setText(String.format("page %d", progress + 1));

                if (changeInData) {
                    getMagContainer().openEpubPage(progress + 1, false);
                }
            }

            /**
             * Tells the mag container that tracking starts before the popup shows. Stopping does
             * the same in reverse.
             */
            @Override
            protected void onStartTrackingTouch() {
                super.onStartTrackingTouch();
                getMagContainer().onEpubSeekBarStartTracking();
                NewManager.getInstance().showPopupView(popupView, this);
            }

            @Override
            protected void onStopTrackingTouch() {
                super.onStopTrackingTouch();
                getMagContainer().onEpubSeekBarStopTracking();
                NewManager.getInstance().hidePopupView();
            }
        }

        class MediaSeekBar extends AbstractSeekBar implements MediaManager.PlayListener,
                ProgressView.ProgressChangeListener {

            MediaSeekBar(Context context) {
                super(context);
                // Progress is kept in thousandths of playback. Example: 250 seeks to 0.25.
                setMax(1000);
                setProgress(0);
                MediaManager.getInstance().addPlayListener(this);
                setProgressChangeListener(this);
            }

            /**
             * ViewSlider.onDelete calls this, which stops playback updates from reaching a removed
             * bar.
             */
            @Override
            protected void destroy() {
                MediaManager.getInstance().removePlayListener(this);
            }

            @Override
            public void onProgressChanged(int progress, boolean changeInData) {
                if (changeInData) {
                    MediaManager.getInstance().seekToProgress((float) progress / 1000);
                }
            }

            @Override
            public void onProgressChanged(float percentProgress, int remainingTime) {
                // Playback updates are ignored while the user drags, so the thumb does not jump
                // under the finger.
                if (!isDragging()) {
                    setProgress((int) (percentProgress * 1000));
                }
            }

            @Override
            public void onSecondaryProgressChanged(float percentBuffered) {
            }

            /**
             * The player can lock and unlock the bar, for example while the media is not ready.
             */
            @Override
            public void lockSlider() {
                setEnabled(false);
            }

            @Override
            public void unlockSlider() {
                setEnabled(true);
            }
        }

        class PluginSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {
            /**
             * Each plugin value takes 250 progress steps. Example: values "10;20;30" give a
             * maximum of 500, and value 20 sits at 250.
             */
            final int VALUE_PROGRESS = 250;
            int[] values;

            PluginSeekBar(Context context) {
                super(context);

                String[] temp = nodeSlider.plugInParameter.split(";");

                values = new int[temp.length];
                setMax((values.length - 1) * VALUE_PROGRESS);

                final int curOriginalValue = nodeSlider.plugIn.getSliderValue();
                for (int i = 0; i < temp.length; i++) {
                    // A value that cannot be parsed becomes 0. When several entries equal the
                    // plugin's current value, the last one sets the starting progress.
                    values[i] = Utils.parseInteger(temp[i], 0);
                    if (values[i] == curOriginalValue) {
                        setProgress(i * VALUE_PROGRESS);
                    }
                }

                setProgressChangeListener(this);
            }

            @Override
            public void onProgressChanged(int progress, boolean changeInData) {
                if (changeInData) {
                    // snap to the nearest value
                    for (int i = 0; ; i++) {
                        // Snaps a user change to the closest value. Example: 300 falls in 125 <
                        // 300 <= 375, so index 1 gives progress 250 and value 20.
                        if (progress > i * VALUE_PROGRESS - VALUE_PROGRESS / 2 &&
                                progress <= i * VALUE_PROGRESS + VALUE_PROGRESS / 2) {

                            final int index = i;
                            // The snap and the plugin call are posted, so they run after the
                            // current progress change has finished.
                            post(new Runnable() {

                                @Override
                                public void run() {
                                    setProgress(index * VALUE_PROGRESS);

                                    nodeSlider.plugIn.sliderChanged(values[index]);

                                    if (nodeSlider.event != null) {
                                        getMagContainer().trackEvent(nodeSlider.event, null);
                                    }
                                }
                            });
                            return;
                        }
                    }
                }
            }
        }
    }

    public class ViewVideoExternal extends ViewVideo {

        public ViewVideoExternal(Context context, UINodeVideo node) {
            super(context, node);
        }

        @Override
        protected void playVideo() {
            // External videos go to any app that handles ACTION_VIEW. If none is installed, the
            // error is printed and nothing plays. Other videos open in the app's own video
            // activity.
            if (nodeMedia.external) {
                sendPlayVideoIntent();
            } else {
                mManager.startVideoActivity(nodeMedia.uri, nodeMedia.vast, true, false);
            }
        }

        private void sendPlayVideoIntent() {
            Intent intent = new Intent(Intent.ACTION_VIEW, nodeMedia.uri);
            try {
                mContext.startActivity(intent);

            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Plays the video inside the page in a playlist view that it owns. Pause, resume and delete
     * pass on to that view.
     */
    public class ViewVideoInternal extends ViewVideo {

        PlaylistVideoView videoView;

        public ViewVideoInternal(Context context, UINodeVideo node) {
            super(context, node);
        }

        @Override
        public void onDelete() {
            super.onDelete();
            if (videoView != null) {
                videoView.destroy();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (videoView != null) {
                videoView.pause();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (videoView != null) {
                videoView.resume();
            }
        }

        @Override
        protected void playVideo() {
            // The player is created only if focus has not already made one.
            if (videoView == null) {
                create();
            }

            videoView.open();
        }

        /**
         * Each call replaces the player view. Focus creates one whenever the node has an address.
         */
        private void create() {
            if (videoView != null) {
                videoView.destroy();
                removeView(videoView);
            }
            videoView = new PlaylistVideoView(mManager.getContext());
            videoView.loadUri(nodeMedia.uri, nodeMedia.vast);
            addView(videoView);
        }

        @Override
        public void onFocusObtained(boolean isOpen, boolean waitForPluginData) {
            // Every focus gain builds a new player when an address exists. This runs before the
            // parent's handler, so autoplay uses the new player.
            if (nodeMedia.uri != null) {
                create();
            }
            super.onFocusObtained(isOpen, waitForPluginData);
        }
    }

    public abstract class ViewVideo extends FrameLayout implements ILifeCycle, IFocus {

        public UINodeVideo nodeMedia;

        public ViewVideo(Context context, UINodeVideo node) {
            super(context);
            nodeMedia = node;
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onDelete() {
        }

        public void startVideo() {
            // A known address plays directly. Otherwise a plugin may resolve the remote id to an
            // address and play again, or fetch data while a waiting dialog shows and try again
            // once the data has changed.
            if (nodeMedia.uri != null) {
                playVideo();

            } else if (nodeMedia.plugIn != null &&
                    nodeMedia.remoteId != null) {
                GMPlugIn.RemoteVideoResult remoteResult = nodeMedia.plugIn
                        .getRemoteVideoArticles(nodeMedia.articleId, nodeMedia.remoteId);
                if (remoteResult.url != null) {
                    nodeMedia.uri = Uri.parse(remoteResult.url);
                    startVideo();

                } else if (remoteResult.fetchRequest != null) {
                    mManager.showWaitingDialog(TaskRunMode.DIM);
                    ExternalManagers.fetchData(remoteResult.fetchRequest,
                            new ExternalManagers.FetchListener() {

                                @Override
                                public void onFetchFinished(boolean updated) {
                                    mManager.closeWaitingDialog();
                                    if (updated) {
                                        startVideo();
                                    }
                                }
                            });
                }
            }
        }

        /**
         * Autoplay happens only when the page and its widgets are fully open.
         */
        @Override
        public void onFocusObtained(boolean isOpen, boolean waitForPluginData) {
            if (isOpen) {
                autoPlay();
            }
        }

        private void autoPlay() {
            if (nodeMedia.autoPlay) {
                // A node with a click node fires that node instead of starting the video itself.
                if (nodeMedia.clickNode != null) {
                    getMagContainer().handleTouchNode(nodeMedia.clickNode);
                } else {
                    startVideo();
                }
            }
        }

        protected abstract void playVideo();
    }

    /**
     * Plays audio in a view it owns. Each focus gain with an address replaces the player, and
     * autoplay runs only when the page is fully open.
     */
    class ViewAudio extends FrameLayout implements ILifeCycle, IFocus {

        AudioView audioView;
        UINodeAudio nodeMedia;

        public ViewAudio(Context context, UINodeAudio node) {
            super(context);
            nodeMedia = node;
        }

        @Override
        public void onDelete() {
            if (audioView != null) {
                audioView.destroy();
            }
        }

        @Override
        public void onPause() {
            if (audioView != null) {
                audioView.pause();
            }
        }

        @Override
        public void onResume() {
            if (audioView != null) {
                audioView.resume();
            }
        }

        private void autoPlay() {
            // Autoplay needs a player, so it does nothing for nodes without an address.
            if (audioView != null && nodeMedia.autoPlay) {
                audioView.open();
            }
        }

        private void create() {
            if (nodeMedia.uri != null) {
                if (audioView != null) {
                    audioView.destroy();
                    removeView(audioView);
                }
                audioView = new AudioView(mContext);
                audioView.loadUri(nodeMedia.uri, null);
                addView(audioView);
            }
        }

        @Override
        public void onFocusObtained(boolean isOpen, boolean waitForPluginData) {
            create();
            if (isOpen) {
                autoPlay();
            }
        }
    }

    /**
     * Shows a banner ad. Bottom ads share one cached banner for each key and cover themselves with
     * the last banner snapshot until their own ad is ready.
     */
    class ViewAd extends FrameLayout implements IFocus, IScreenChanged {
        UINodeAdView nodeAd;
        boolean drawBitmap;

        public ViewAd(Context context, UINodeAdView node) {
            super(context);
            setWillNotDraw(false);
            nodeAd = node;
            // Only bottom ads start in snapshot mode.
            drawBitmap = node.isBottom;
        }

        private void create() {
            if (nodeAd.isBottom) {
                sCurrentAdView = this;
            }
            // The cache key joins the ad key with the first size's text, so the same ad at another
            // size gets its own banner.
            String bannerKey = nodeAd.ad.getKey() + nodeAd.ad.firstAdSize;
            AdView banner = mManager.getBanner(bannerKey);
            if (banner == null) {
                loadAd(bannerKey, nodeAd.ad.firstAdSize, nodeAd.ad.secondAdSize);
            } else {
                // A cached banner is taken from its old parent. The snapshot is hidden after the
                // usual delay.
                if (banner.getParent() != null) {
                    ((ViewGroup) banner.getParent()).removeView(banner);
                }
                addView(banner);
                disableBitmap();
            }
        }

        @Override
        public void onScreenChanged(boolean visibleOnScreen) {
            // A bottom ad coming into view asks the current bottom ad view to snapshot itself into
            // the shared bitmap, then redraws.
            if (visibleOnScreen && nodeAd.isBottom && sCurrentAdView != null) {
                sCurrentAdView.updateBitmap();
                invalidate();
            }
        }

        private void loadAd(final String bannerKey, final AdSize adSize, final AdSize adSize2) {
            AdView adView = new AdView(mContext);
            adView.setAdUnitId(nodeAd.ad.adId);
            adView.setAdSize(adSize);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // When there is no fill, loading is tried once more with the second size. The
                    // retry gets no second size, so it cannot try again.
                    if (errorCode == AdRequest.ERROR_CODE_NO_FILL && adSize2 != null) {
                        loadAd(bannerKey, adSize2, null);
                    }
                }

                @Override
                public void onAdLoaded() {
                    disableBitmap();
                }
            });
            AdRequest.Builder builder = new AdRequest.Builder();

            adView.loadAd(builder.build());
            addView(adView);

            // The banner is cached at once, before loading finishes, so a later page reuses it
            // even while it is still loading.
            mManager.putBanner(bannerKey, adView);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // While in snapshot mode, black and the shared snapshot are painted over the live
            // banner.
            if (drawBitmap && sBannerBitmap != null) {
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(sBannerBitmap, 0, 0, new Paint());
            }
        }

        @Override
        public void onFocusObtained(boolean isOpen, boolean waitForPluginData) {
            create();
        }

        /**
         * Replaces the shared snapshot with a drawing of this view at its node size. The old
         * bitmap is recycled first.
         */
        private void updateBitmap() {
            if (sBannerBitmap != null) {
                sBannerBitmap.recycle();
            }
            sBannerBitmap = Bitmap.createBitmap(nodeAd.rect.width(), nodeAd.rect.height(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sBannerBitmap);
            draw(canvas);
        }

        private void disableBitmap() {
            if (nodeAd.isBottom) {
                // Snapshot mode ends 500 ms after the ad is ready. Ads that are not at the bottom
                // never use the snapshot.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawBitmap = false;
                        invalidate();
                    }
                }, 500);

            }
        }
    }

    /**
     * Shows web content in a page. It can reuse the shared page view, report its content height so
     * the container can resize, and route link clicks through the mag container.
     */
    public class ViewWeb extends FrameLayout implements ILifeCycle, IFocus {

        MyWebView web;
        ProgressBar progress;

        UINodeWeb nodeWeb;
        FrameLayout clickView;

        /**
         * The back flag sends the next navigation through the mag container. shouldHandle is false
         * when the last tap landed on an active touch node of the container.
         */
        boolean wasBackPressed, shouldHandle;
        /**
         * The content height last reported by the page, or the node height when the report is not
         * positive.
         */
        int height;
        /**
         * Time of the last finger lift. A navigation or PDF load within one second of it counts as
         * a user click.
         */
        long lastTouchTime;

        public ViewWeb(Context context, UINodeWeb node) {
            super(context);

            nodeWeb = node;

            progress = new ProgressBar(mContext);
            final int minHeight = node.rect.height();
            boolean needLoadUrl = true;

            // Pages that use the shared view take it over. If it already had a parent, it keeps
            // its loaded page and no new load is made.
            if (node.sport1Page) {
                if (sport1WebView == null) {
                    sport1WebView = new MyWebView(context);
                } else {
                    if (sport1WebView.getParent() != null) {
                        ((ViewGroup) sport1WebView.getParent()).removeView(sport1WebView);
                        needLoadUrl = false;
                    }
                }
                web = sport1WebView;
                web.setVisibility(View.VISIBLE);
                LogSystem.d("same web view");
            } else {
                web = new MyWebView(context);
            }
            web.setBackgroundColor(node.color);
            // Text zoom goes in as a percentage. Example: zoom 1.5 gives 150.
            if (node.textZoom != 1) {
                web.getSettings().setTextZoom((int) (node.textZoom * 100));
            }
            web.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Records the click on finger lift, then returns false so the web view still
                    // handles the touch.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        checkClick(event);
                        lastTouchTime = System.currentTimeMillis();
                    }
                    return false;
                }
            });

            // The old HTMLOUT bridge is removed first, so a reused shared view calls back into
            // this ViewWeb and not into one before it.
            web.removeJavascriptInterface("HTMLOUT");
            @SuppressWarnings("unused")
            class LoadListener {
                @JavascriptInterface
                public void processHTML(String html) {
                    // The page reports its body height in CSS pixels, which is multiplied by the
                    // view scale. Example: "800" at scale 1.5 gives 1200.
                    final int contentHeight = (int) (Integer.parseInt(html) * web.getScale());
                    LogSystem.d("HTML update height: " + html + ", " + contentHeight);
                    // The result is posted, because bridge calls do not arrive on the view's
                    // thread.
                    post(new Runnable() {

                        @Override
                        public void run() {
                            if (contentHeight > 0) {
                                height = contentHeight;
                            } else {
                                height = minHeight;
                            }
                            // The outer container's updateHeight tells its parent container, which
                            // moves later siblings.
                            updateHeight(height);
                        }
                    });
                }
            }
            web.addJavascriptInterface(new LoadListener(), "HTMLOUT");
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The plugin gets first chance at a URL, then the click rules in handleUrl,
                    // then the default handling.
                    boolean override = GMPlugIn.parseUrlString(url) ||
                            handleUrl(url) ||
                            super.shouldOverrideUrlLoading(view, url);
                    return override;
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    // A PDF loaded within a second of a tap opens in the browser. The touch time
                    // is reset, so one tap opens it once.
                    if (url != null && url.endsWith(".pdf")) {
                        if (System.currentTimeMillis() - lastTouchTime < 1000) {
                            lastTouchTime = 0;
                            mManager.getContext().openBrowser(url);
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Hides the spinner and tells the page. A content-sized view then asks the
                    // page for its body height.
                    web.onPageFinished();
                    progress.setVisibility(View.GONE);
                    getPageContainer().onWebPageLoaded();

                    if (nodeWeb.resizeByData) {
                        String callUrl = "javascript:window.HTMLOUT.processHTML(document.body.offsetHeight);";
                        web.callJSFunction(callUrl);
                    }
                }
            });

            web.requestFocus(View.FOCUS_DOWN);

            LayoutParams params = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            addView(web, params);

            // The spinner keeps its resource size but is never more than half of the node's width
            // or height.
            int progressSize = mContext.getResources().getDimensionPixelSize(R.dimen.progress_size);
            progressSize = Math.min(progressSize, Math.min(node.rect.width() / 2, node.rect.height() / 2));
            params = new LayoutParams(progressSize, progressSize);
            params.gravity = Gravity.CENTER;
            addView(progress, params);
            progress.setVisibility(View.GONE);

            // Shared pages load only when the view was new to this layout. Video nodes load their
            // video page. Content-sized pages wait for focus, and every other page loads now.
            if (node.sport1Page) {
                if (needLoadUrl) {
                    loadUrl(node.url);
                    web.callJSFunction("javascript:window.show_webview();");
                }
            } else if (node.isVideo) {
                loadVideoUrl();
            } else if (!node.resizeByData) {
                loadUrl(node.url);
            }
        }

        public void onBackPressed() {
            wasBackPressed = true;
        }

        public boolean isSport1Page() {
            return nodeWeb.sport1Page;
        }

        private boolean handleUrl(String uri) {
            boolean override = false;
            // An external browser setting of 0 opens links inside the app.
            boolean openInternally = nodeWeb.externalBrowser == 0;

            // After a back press, the next navigation goes to the mag container and the flag is
            // cleared.
            if (wasBackPressed) {
                override = getMagContainer().openHyperlink(uri, openInternally, -1, null);
                wasBackPressed = false;
            }

            // A navigation within a second of a tap is taken over. If the tap hit an active touch
            // node, nothing opens here because that node handles the tap.
            if (System.currentTimeMillis() - lastTouchTime < 1000) {
                lastTouchTime = 0;
                override = true;
                if (shouldHandle) {
                    // 2 - let the web view open the link itself
                    if (nodeWeb.externalBrowser == 2) {
                        override = false;
                    } else {
                        override = getMagContainer().openHyperlink(uri, openInternally, -1, null);
                    }
                }
            }
            return override;
        }

        /**
         * Stores the address on the node, so a later load without an argument uses it.
         */
        public void loadUrl(String url) {
            nodeWeb.url = url;
            loadUrl();
        }

        private void loadUrl() {
            progress.setVisibility(View.VISIBLE);
            try {
                // A valid URL loads as a web address. Any other text is treated as HTML: it is
                // URL-encoded, plus signs turn back into spaces, and it loads as data. Example:
                // "<b>Hi there</b>" becomes "%3Cb%3EHi there%3C%2Fb%3E".
                new URL(nodeWeb.url);
                web.loadHttpUrl(nodeWeb.url);
            } catch (MalformedURLException ex) {
                try {
                    String data = URLEncoder.encode(nodeWeb.url, "utf-8");
                    web.loadData(data.replaceAll("\\+", " "), "text/html", "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        private void loadVideoUrl() {
            progress.setVisibility(View.VISIBLE);
            String url = nodeWeb.url;
            // The autoplay address adds ?autoplay=1 to the node address. It is used directly in
            // mode 1, or by the click overlay.
            String autoPlayUrl = url + "?autoplay=1";
            // 0 - as is, 1 - autoplay, other modes open the video on click
            if (nodeWeb.videoMode == 1) {
                url = autoPlayUrl;
            } else if (nodeWeb.videoMode != 0) {
                // For click modes a transparent overlay covers the web view, since a FrameLayout
                // child added without params fills its parent. Mode 3 opens the browser, mode 2
                // opens the link through the mag container, and any other mode opens the web
                // activity with autoplay.
                clickView = new FrameLayout(mContext);
                addView(clickView);
                clickView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (nodeWeb.videoMode == 3) {
                            NewManager.getInstance().getContext().openBrowser(nodeWeb.url);
                        } else if (nodeWeb.videoMode == 2) {
                            getMagContainer().openHyperlink(nodeWeb.url, true, -1, null);
                        } else {
                            Intent intent = new Intent(mContext, WebActivity.class);
                            intent.setData(Uri.parse(autoPlayUrl));
                            mContext.startActivity(intent);
                        }
                    }
                });
            }
            web.loadUrl(url);
        }

        public MyWebView getWeb() {
            return web;
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        /**
         * Video nodes ignore focus. Content-sized pages load on focus once plugin data is no
         * longer pending.
         */
        @Override
        public void onFocusObtained(boolean isOpen, boolean waitForPluginData) {
            if (nodeWeb.isVideo) {
                return;
            }
            if (!waitForPluginData && nodeWeb.resizeByData) {
                loadUrl();
            }
        }

        private void checkClick(MotionEvent event) {
            shouldHandle = true;
            int x = (int) event.getX(),
                    y = (int) event.getY(),
                    myPosX = ViewWeb.this.getLeft(),
                    myPosY = ViewWeb.this.getTop();
            // Touch coordinates are moved into container coordinates by adding this view's
            // position, so they can be compared with touch node rectangles.
            int clickableX = x + myPosX,
                    clickableY = y + myPosY;
            // Only active nodes with event type 1 block link handling.
            for (TouchNode touchNode : mNodeContainer.touchChilds) {
                if (touchNode.active && touchNode.event == 1) {
                    if (touchNode.rect.contains(clickableX, clickableY)) {
                        shouldHandle = false;
                        break;
                    }
                }
            }
        }

        @Override
        public void onDelete() {
            // The shared view only runs its hide script and stays alive for the next page. Any
            // other view has its storage and script turned off, its children and client removed,
            // its caches and history cleared, and is then destroyed.
            if (nodeWeb.sport1Page) {
                web.callJSFunction("javascript:window.hide_webview();");
            } else {
                web.getSettings().setAppCacheEnabled(false);
                web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                web.getSettings().setDatabaseEnabled(false);
                web.getSettings().setDomStorageEnabled(false);
                web.getSettings().setGeolocationEnabled(false);
                web.getSettings().setSaveFormData(false);
                web.getSettings().setJavaScriptEnabled(false);

                web.removeAllViews();
                removeAllViews();
                web.setWebViewClient(null);

                web.destroyDrawingCache();
                web.clearCache(true);
                web.clearFormData();
                web.clearAnimation();
                web.clearDisappearingChildren();
                web.clearHistory();
                web.destroyDrawingCache();
                web.stopLoading();

                // Errors from destroy are printed and swallowed, so deleting the page still
                // finishes.
                try {
                    web.destroy();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Draws nothing. Once the page is fully open and no plugin data is pending, it fires its touch
     * node automatically.
     */
    class DrawPlayMedia extends DrawObjectBase implements IFocus {
        UINodePlayMedia node;

        DrawPlayMedia(UINodePlayMedia node) {
            super(node);
            this.node = node;
        }

        @Override
        void drawOnCanvas(Canvas canvas) {
        }

        @Override
        public void onFocusObtained(boolean isOpen, boolean waitForPluginData) {
            if (isOpen && !waitForPluginData) {
                getMagContainer().handleTouchNode(node.touchNode);
            }
        }
    }

    /**
     * Shows the signed-in user's profile picture and listens for session changes until onDelete.
     */
    class FacebookUserIcon extends ProfilePictureView implements ILifeCycle,
            FacebookManager.FacebookListener {

        public FacebookUserIcon(Context context) {
            super(context);
            // Built only when the social manager exists, as processNodeView checks. The current
            // user id is shown right away if one is known.
            NewManager.getInstance().getFacebook().addListener(this);
            String userId = NewManager.getInstance().getFacebook().getUserId();
            if (userId != null) {
                setProfileId(userId);
            }
        }

        @Override
        public void onDelete() {
            NewManager.getInstance().getFacebook().removeListener(this);
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }

        /**
         * Every session change sets the new profile id, including a null one.
         */
        @Override
        public void onSessionChanged(String profileId, JSONObject data) {
            setProfileId(profileId);
        }
    }

}
