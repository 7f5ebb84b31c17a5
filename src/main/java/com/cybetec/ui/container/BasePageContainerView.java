/*
 * Wraps one page's PageContainerView in a FrameLayout whose size and margins come from the main
 * node container's rect, and feeds its touches to a ClickDetector that forwards drag and fling
 * callbacks to the parent's getMagContainer(). The page is moved by scrolling this view: mDragX
 * and mDragY always hold the negated scroll offset, set at once or animated by a linear Scroller
 * that computeScroll advances frame by frame. updateChildView, updateVideoChildView and
 * updateEpubChildView rewrite the node tree and rebuild child views, then reload images through
 * loadImages on a background thread. A FlashThread fades a padded rectangle in the page's flash
 * colour, drawn over the children in dispatchDraw.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.cybetec.CompleteListener;
import com.cybetec.model.data.Page;
import com.cybetec.model.touch.ClickDetector;
import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.touch.TouchNodeScrollPage;
import com.cybetec.model.ui.UINode;
import com.cybetec.model.ui.UINodeContainer;
import com.cybetec.model.ui.UINodeEpub;
import com.cybetec.model.ui.UINodeSlider;
import com.cybetec.model.ui.UINodeVideoOutput;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.DragInfo;
import com.cybetec.ui.SimplePageContainer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base container of a page: handles touches, drag and flash of its {@link PageContainerView}.
 */
public class BasePageContainerView extends FrameLayout {

    /** Parent View */
    private SimplePageContainer mParentView;

    /** Page in configuration file */
    private Page mPage;

    /** Main Node of this Container */
    private UINodeContainer mNodeContainer;
    /**
     * First child of mNodeContainer and the node tree that mChildView renders; each update method
     * replaces it and makes it the main node's only child.
     */
    private UINodeContainer mChildNodeContainer;

    /** false if view stops touch events **/
    private boolean mActive = true;

    /**
     * Flash now running or last run; flashArea cancels a running one before replacing it, and
     * dispatchDraw reads it on every frame.
     */
    private FlashThread mFlashThread;

    /** Effective view containing data */
    private PageContainerView mChildView;

    /** X Position for drag */
    private int mDragX;
    /** Last X Position for drag */
    private int mLastDragX;

    /** Last Y Position for drag */
    private int mLastDragY;
    /** Y Position for drag */
    private int mDragY;

    /** Indicate if page is draging or not */
    private boolean mIsDragged;
    /** Drag animation */
    private Scroller mScroller;
    /** Get notify if drag animation is completed */
    private CompleteListener mDragCompleteListener;

    /** Class for detect Click */
    private ClickDetector mClickDetector;

    /** Indicate if this container has been deleted **/
    private boolean mIsDeleted;

    /**
     * Default constructor
     * 
     * @param context
     *            Android context
     * @param parentView
     *            Parent container
     * @param pageNodeContainer
     *            Main node of this container
     * @param page
     *            Page in configuration file from this SimplePage
     */
    public BasePageContainerView(Context context, SimplePageContainer parentView, UINodeContainer pageNodeContainer,
            Page page) {
        super(context);

        mPage = page;
        mParentView = parentView;
        mNodeContainer = pageNodeContainer;
        // Precondition: the page node container has at least one child and the first is a
        // UINodeContainer, otherwise this throws IndexOutOfBoundsException or ClassCastException.
        mChildNodeContainer = (UINodeContainer) pageNodeContainer.childs.get(0);

        {
            // Example: a node rect of (10, 20, 110, 220) gives a 100 x 200 view with leftMargin 10
            // and topMargin 20, placed by the page's gravity.
            LayoutParams layParams = new LayoutParams(mNodeContainer.rect.width(), mNodeContainer.rect.height());
            layParams.gravity = mPage.gravity;
            layParams.topMargin = mNodeContainer.rect.top;
            layParams.leftMargin = mNodeContainer.rect.left;
            setLayoutParams(layParams);
        }

        // Plain, long and pinch touches are ignored here; only drag and fling callbacks reach the
        // magazine container, and the detector filters by the main node's bound-event mask.
        mClickDetector = new ClickDetector(new ClickDetector.OnClickListener() {
            @Override
            public void touchEvent(TouchNode tn, Point pt) {
            }

            @Override
            public void longTouchEvent(TouchNode tn, Point pt) {
            }

            @Override
            public void spreadPinch(TouchNode tn, boolean isSpread) {
            }

            @Override
            public boolean onDragStart(TouchNode tn, int flags) {
                // The container's answer is returned to the detector unchanged, so the magazine
                // container decides whether this drag starts.
                return mParentView.getMagContainer().onDragStart(tn, flags);
            }

            @Override
            public void onDrag(int x, int y) {
                mParentView.getMagContainer().onDrag(x, y);
            }

            @Override
            public void onDragEnd(float velocityX, float velocityY) {
                mParentView.getMagContainer().onDragEnd(velocityX, velocityY);
            }

            @Override
            public void flingEvent(TouchNode tn, int orientation, int distance) {
                mParentView.getMagContainer().handleFlingTouchNode(tn, orientation, distance);
            }
        }, mNodeContainer.bindedEvents, mNodeContainer);

        // The child view exists from here, but its views are built only when create() runs.
        mChildView = new PageContainerView(context, mChildNodeContainer, this);
        addView(mChildView);

        // The linear interpolator moves animated drags at constant speed.
        mScroller = new Scroller(context, new LinearInterpolator());
    }

    /**
     * Create Views with data
     */
    public void create() {
        mChildView.createViews();
    }

    /**
     * Delete views and free memory.
     */
    public void delete() {
        // The flag is set before deleting so a loadImages callback still pending from
        // updateChildView discards its new view instead of attaching it to a deleted container.
        mIsDeleted = true;
        ContainerUtils.delete(this);
    }

    /**
     * Returns true when the event's x or y lies outside getLeft..getRight or getTop..getBottom;
     * points on an edge count as inside. The coordinates are compared as they are, so the event
     * must be expressed in the same space as this view's position in its parent.
     */
    public boolean checkOutside(MotionEvent event) {
        final int evX = (int) event.getX();
        final int evY = (int) event.getY();

        if (evX < getLeft() || evX > getRight() || evY < getTop() || evY > getBottom()) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While inactive or dragged, every event is intercepted, so children get nothing and each
        // event goes to onTouchEvent.
        if (!mActive || mIsDragged) {
            return true;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // The detector gets the event together with the event flags bound at (x, y) among the main
        // node's touch children, so it reacts only to gestures a node there accepts.
        final int events = ContainerUtils.getBindedEvents(this, mNodeContainer.touchChilds, x, y);

        mClickDetector.onTouch(event, events);

        boolean isLock = false;
        if (mActive) {
            if (mIsDragged) {
                isLock = true;
            } else {
                isLock = super.onInterceptTouchEvent(event);
            }
        } else {
            isLock = true;
        }

        return isLock;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // An inactive page consumes the event and does nothing with it.
        if (!mActive) {
            return true;
        }

        mClickDetector.onTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * Replaces the page content with the first child of pageNodeContainer and moves or resizes
     * this view to the new rect. Without an epub node the whole child view is rebuilt and listener
     * runs once its images load; with one, the work goes to updateEpubChildView and listener is
     * not called.
     */
    public void updateChildView(UINodeContainer pageNodeContainer, Page page, final CompleteListener listener) {
        mPage = page;
        mChildNodeContainer = (UINodeContainer) pageNodeContainer.childs.get(0);
        mNodeContainer.childs.clear();
        mNodeContainer.childs.add(mChildNodeContainer);

        LayoutParams layParams = (LayoutParams) getLayoutParams();
        layParams.width = pageNodeContainer.rect.width();
        layParams.height = pageNodeContainer.rect.height();
        layParams.gravity = mPage.gravity;
        layParams.topMargin = pageNodeContainer.rect.top;
        layParams.leftMargin = pageNodeContainer.rect.left;
        setLayoutParams(layParams);

        UINode epubNode = null;
        UINode sliderNode = null;
        // Each match overwrites the last one, so if the list holds several epub or slider nodes,
        // the last of each is used.
        for (UINode child : mChildNodeContainer.childs) {
            if (child instanceof UINodeEpub) {
                epubNode = child;
                continue;
            }
            if (child instanceof UINodeSlider) {
                sliderNode = child;
                continue;
            }
        }

        // The scroll-page touch node is swapped: the first one in the current node is removed and
        // the first one in the new container, if any, is added, so at most one is added per
        // update.
        if (epubNode == null) {
            TouchNodeScrollPage tnScrollPage = null;
            for (TouchNode tn : mNodeContainer.touchChilds) {
                if (tn instanceof TouchNodeScrollPage) {
                    tnScrollPage = (TouchNodeScrollPage) tn;
                    break;
                }
            }

            if (tnScrollPage != null) {
                mNodeContainer.touchChilds.remove(tnScrollPage);
            }

            for (TouchNode tn : pageNodeContainer.touchChilds) {
                if (tn instanceof TouchNodeScrollPage) {
                    mNodeContainer.touchChilds.add(tn);
                    break;
                }
            }

            // Bits are OR-ed in and never cleared, so events bound by earlier pages stay enabled;
            // for example 0b01 | 0b10 leaves 0b11.
            mNodeContainer.bindedEvents |= pageNodeContainer.bindedEvents;

            mClickDetector.setEvents(mNodeContainer.bindedEvents);

            // The new view is built off screen while the old one stays shown until its images
            // finish loading.
            final PageContainerView newChildView = new PageContainerView(getContext(), mChildNodeContainer, this);
            newChildView.createViews();

            loadImages(newChildView, new CompleteListener() {
                @Override
                public void complete() {
                    if (mIsDeleted) {
                        // This container has been deleted meanwhile
                        ContainerUtils.delete(newChildView);
                    } else {
                        // The new view is added before the old one is deleted and removed, so the
                        // container keeps a child throughout the swap.
                        addView(newChildView);

                        ContainerUtils.delete(mChildView);
                        removeView(mChildView);

                        mChildView = newChildView;
                    }

                    if (listener != null) {
                        listener.complete();
                    }
                }
            });
        } else {
            updateEpubChildView(epubNode, sliderNode);
        }
    }

    /**
     * Keeps the existing video output views and only resizes and moves them to the new video
     * node's rect, rebuilding every other child view from the new node tree. The main node now
     * refers to the same Rect object as pageNodeContainer. If no video node is found it returns
     * after mPage and the node tree are already replaced, leaving the layout and views untouched.
     */
    public void updateVideoChildView(UINodeContainer pageNodeContainer, Page page) {
        mPage = page;
        mNodeContainer.rect = pageNodeContainer.rect;
        mChildNodeContainer = (UINodeContainer) pageNodeContainer.childs.get(0);
        mNodeContainer.childs.clear();
        mNodeContainer.childs.add(mChildNodeContainer);

        UINode videoNode = null;
        // No break, so with several video nodes the last one is used.
        for (UINode child : mChildNodeContainer.childs) {
            if (child instanceof UINodeVideoOutput) {
                videoNode = child;
            }
        }

        if (videoNode == null) {
            return;
        }

        LayoutParams layParams = (LayoutParams) getLayoutParams();
        layParams.width = pageNodeContainer.rect.width();
        layParams.height = pageNodeContainer.rect.height();
        layParams.topMargin = pageNodeContainer.rect.top;
        layParams.leftMargin = pageNodeContainer.rect.left;
        setLayoutParams(layParams);

        mChildView.clearPainters();

        // Views are collected first and removed afterwards, because removing inside the index loop
        // would shift later children down and skip some of them.
        List<View> toRemove = new ArrayList<View>();
        for (int i = 0; i < mChildView.getChildCount(); i++) {
            View view = mChildView.getChildAt(i);
            if (view instanceof UIContainerView.ViewVideoOutput) {
                layParams = (LayoutParams) view.getLayoutParams();
                layParams.width = videoNode.rect.width();
                layParams.height = videoNode.rect.height();
                layParams.topMargin = videoNode.rect.top;
                layParams.leftMargin = videoNode.rect.left;
                view.setLayoutParams(layParams);
            } else {
                toRemove.add(view);
            }
        }

        for (View view : toRemove) {
            ContainerUtils.delete(view);
            mChildView.removeView(view);
        }

        mChildView.setNodeContainer(mChildNodeContainer);
        // The video node is taken out before createViews so no second video view is built over the
        // kept one, then put back at index 0 so the tree still lists it.
        mChildNodeContainer.childs.remove(videoNode);
        mChildView.createViews();
        // Keep video to manage him now
        mChildNodeContainer.childs.add(0, videoNode);
        // Images are reloaded with no listener, so the caller gets no completion notice.
        loadImages(mChildView, null);
    }

    /**
     * Keeps epub views as they are, refreshes slider views through updateProgress, and deletes and
     * rebuilds every other child view from mChildNodeContainer.
     */
    public void updateEpubChildView(UINode epubNode, UINode sliderNode) {
        mChildView.clearPainters();

        List<View> toRemove = new ArrayList<View>();
        for (int i = 0; i < mChildView.getChildCount(); i++) {
            View view = mChildView.getChildAt(i);
            if (view instanceof UIContainerView.ViewEpub) {
                // Epub view is kept as is
            } else if (view instanceof UIContainerView.ViewSlider) {
                final UIContainerView.ViewSlider epubSliderView = (UIContainerView.ViewSlider) view;
                epubSliderView.updateProgress();
            } else {
                toRemove.add(view);
            }
        }

        for (View view : toRemove) {
            ContainerUtils.delete(view);
            mChildView.removeView(view);
        }

        mChildView.setNodeContainer(mChildNodeContainer);
        // List.remove(Object) drops only the first matching entry. Both nodes are removed so
        // createViews builds no duplicates, then re-added at the end of the list, slider before
        // epub, which changes their position in the tree.
        if (sliderNode != null) {
            mChildNodeContainer.childs.remove(sliderNode);
        }
        mChildNodeContainer.childs.remove(epubNode);
        mChildView.createViews();
        // Keep epub to manage him now
        if (sliderNode != null) {
            mChildNodeContainer.childs.add(sliderNode);
        }
        mChildNodeContainer.childs.add(epubNode);
        loadImages(mChildView, null);
    }

    public SimplePageContainer getParentView() {
        return mParentView;
    }

    public Page getPage() {
        return mPage;
    }

    public UINodeContainer getNode() {
        return mNodeContainer;
    }

    /**
     * True while the Scroller animation is being stepped in computeScroll; reset at the start of
     * every dragTo call and when the scroller finishes.
     */
    private boolean mIsPageDragAnim;

    /**
     * Called by the framework on each draw pass; it advances the scroller, scrolls this view and
     * mirrors the negated offset into the drag values. Example: a scroll x of -300 sets mDragX to
     * 300.
     */
    @Override
    public void computeScroll() {
        if (!mScroller.isFinished()) {
            mIsPageDragAnim = true;

            if (mScroller.computeScrollOffset()) {
                final int oldX = getScrollX();
                final int oldY = getScrollY();
                final int x = mScroller.getCurrX();
                final int y = mScroller.getCurrY();

                if (oldX != x || oldY != y) {
                    scrollTo(x, y);
                    setDragX(-x);
                    setDragY(-y);
                }

                // Another frame is requested on every step, so the animation keeps advancing until
                // the scroller reports it has finished.
                ViewCompat.postInvalidateOnAnimation(this);

                if (mScroller.isFinished()) {
                    // The animation listener runs 100 ms after the scroll ends and is then
                    // cleared, so it fires at most once per animation.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != mDragCompleteListener) {
                                mDragCompleteListener.complete();
                                mDragCompleteListener = null;
                            }
                        }
                    }, 100);

                    mIsPageDragAnim = false;
                }
            }
        }
    }

    /**
     * Define if this page is dragging or not.
     * 
     * @param value
     *            true if drag is started.
     */
    public void setDragged(boolean value) {
        mIsDragged = value;
    }

    public void onDragStart() {
        setDragged(true);

        mLastDragX = mDragX;
        mLastDragY = mDragY;
    }

    public boolean isVisibleOnDragEnd(DragInfo dragInfo) {
        // Only the axis chosen by dragInfo is compared, current drag value against the one saved
        // at onDragStart.
        int cache = dragInfo.vertical() ? mDragY : mDragX;
        int lastCache = dragInfo.vertical() ? mLastDragY : mLastDragX;
        return dragInfo.checkVisibilityOnFinish(cache, lastCache);
    }

    /**
     * DragInfo.onDragEnd yields a pair: the first value is the target drag position and the second
     * is passed as the duration, where 0 moves at once and a positive value animates. The dragged
     * flag is cleared only after the move has been started.
     */
    public void onDragEnd(DragInfo dragInfo, boolean visibility, CompleteListener animationListener) {
        if (dragInfo.vertical()) {
            Pair<Integer, Integer> speed = dragInfo.onDragEnd(mDragY, visibility, mPage.getAnimationSpeed());
            dragToY(speed.first, speed.second, animationListener);
        } else {
            Pair<Integer, Integer> speed = dragInfo.onDragEnd(mDragX, visibility, mPage.getAnimationSpeed());
            dragToX(speed.first, speed.second, animationListener);
        }

        setDragged(false);
    }

    private void dragToY(int y, int speed, CompleteListener animationListener) {
        mIsPageDragAnim = false;
        if (speed > 0) {
            mDragCompleteListener = animationListener;
            // The delta mDragY - y brings the scroll to -y when scrollY equals -mDragY. Example:
            // mDragY 0 and target 400 scroll from 0 to -400, and computeScroll then sets mDragY to
            // 400 over speed ms.
            mScroller.startScroll(0, getScrollY(), 0, mDragY - y, speed);
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // The immediate path keeps the previous drag value in mLastDragY and calls the
            // listener synchronously.
            scrollTo(0, -y);
            mLastDragY = mDragY;
            setDragY(y);
            if (animationListener != null) {
                animationListener.complete();
            }
        }
    }

    /**
     * Fast move this page without anim
     * 
     * @param y
     *            Drag position in Y
     */
    public void dragToY(int y) {
        // A speed of 0 takes the immediate branch, with no animation and no listener.
        dragToY(y, 0, null);
    }

    /**
     * Animate drag of this page
     * 
     * @param y
     *            Drag position in Y
     * @param l
     *            Animation listener
     */
    public void dragToYWithAnim(int y, CompleteListener l) {
        dragToY(y, mPage.getAnimationSpeed(), l);
    }

    public int getDragY() {
        return mDragY;
    }

    private void setDragY(int y) {
        mDragY = y;
    }

    private void dragToX(int x, int speed, CompleteListener animationListener) {
        mIsPageDragAnim = false;
        if (speed > 0) {
            mDragCompleteListener = animationListener;
            // Same scheme as the vertical case: the scroll x ends at -x, and computeScroll mirrors
            // it into mDragX.
            mScroller.startScroll(getScrollX(), 0, mDragX - x, 0, speed);
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            scrollTo(-x, 0);
            mLastDragX = mDragX;
            setDragX(x);
            if (animationListener != null) {
                animationListener.complete();
            }
        }
    }

    /**
     * Fast move this page without anim
     * 
     * @param x
     *            Drag position in X
     */
    public void dragToX(int x) {
        dragToX(x, 0, null);
    }

    /**
     * Animate drag of this page
     * 
     * @param x
     *            Drag position in X
     * @param l
     *            Animation listener
     */
    public void dragToXWithAnim(int x, CompleteListener l) {
        dragToX(x, mPage.getAnimationSpeed(), l);
    }

    public int getDragX() {
        return mDragX;
    }

    private void setDragX(int x) {
        mDragX = x;
    }

    /**
     * Define if this page is moving with anim or not.
     * 
     * @return true if this page is moving with effect.
     */
    public boolean isTherePageDragAnim() {
        return mIsPageDragAnim;
    }

    /**
     * Launch "flash" on given area.
     * 
     * @param area
     *            Area to flash
     */
    public void flashArea(Rect area) {
        if (null != mFlashThread && !mFlashThread.isStopped()) {
            mFlashThread.cancel();
        }

        // The caller's Rect is changed in place, shifted by the current drag offset; example:
        // mDragX 100 turns left 150 into 50.
        area.left -= mDragX;
        area.right -= mDragX;
        area.top -= mDragY;
        area.bottom -= mDragY;

        mFlashThread = new FlashThread(area);
        mFlashThread.start();
    }

    /**
     * The flash is drawn after the children so it covers them.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (null != mFlashThread && !mFlashThread.isStopped()) {
            mFlashThread.drawOnCanvas(canvas);
        }
    }

    /**
     * With false, both touch methods consume events without passing them to children or the click
     * detector.
     */
    public void setActive(boolean b) {
        mActive = b;
    }

    /**
     * Update pop drag top nodes manually
     * 
     * @param page
     *            Current popPage
     */
    public void updateDragTouchNodes(Page page) {
        mNodeContainer.updateDragTouchNodes(page);

        if (mClickDetector != null && mNodeContainer != null) {
            // The detector must get the mask that updateDragTouchNodes may have changed, or it
            // keeps filtering with the old events.
            mClickDetector.setEvents(mNodeContainer.bindedEvents);
        }
    }

    /** @see PageContainerView#loadDataImages() */
    public void loadDataImages() {
        mChildView.loadDataImages();
    }

    /** @see PageContainerView#unloadDataImages() */
    public void unloadDataImages() {
        mChildView.unloadDataImages();
    }

    /** @see PageContainerView#loadStaticImages */
    public void loadStaticImages(BackgroundThread threadImage, final CompleteListener callback) {
        mChildView.loadStaticImages(threadImage, callback);
    }

    /** @see PageContainerView#unloadStaticImages */
    public void unloadStaticImages() {
        mChildView.unloadStaticImages();
    }

    /**
     * Loads static images on a new BackgroundThread and then data images. The monitor's complete
     * listener forwards to listener when one is given, and the increment and decrement bracket the
     * loadStaticImages call that takes a listener from the monitor.
     */
    public void loadImages(final PageContainerView aChildView, final CompleteListener listener) {
        final BackgroundThread threadImage = new BackgroundThread();
        final CreationMonitor monitorImage = new CreationMonitor();
        monitorImage.setCompleteListener(new CompleteListener() {
            @Override
            public void complete() {
                if (listener != null) {
                    listener.complete();
                }
            }
        });
        monitorImage.increment();

        aChildView.loadStaticImages(threadImage, monitorImage.createNewListener());

        monitorImage.decrement();

        // The thread is started only after loadStaticImages has been given it.
        threadImage.start();
        aChildView.loadDataImages();
    }

    public void loadImages(CompleteListener listener) {
        loadImages(mChildView, listener);
    }

    /**
     * Thread animating a fading flash over an area.
     */
    public class FlashThread extends Thread {

        /**
         * Grows the flash rectangle by 5 px on each side.
         */
        private static final int PADDING = 5;
        private final Rect mArea;
        private final Paint mPaint;

        /**
         * Duration of the fade in ms, and the target time between steps in ms (about 30 steps per
         * second).
         */
        private static final int FLASH_TIME = 700;
        private static final long DELAY = 33;

        private final Interpolator mInterpolator;
        private int mAlpha;
        private final int mMaxAlpha;

        private long mStartTime;

        private boolean mStop;

        /**
         * Default constructor.
         * 
         * @param area
         *            Area to flash
         */
        public FlashThread(Rect area) {
            // Adding padding
            mArea = new Rect(area.left - PADDING, area.top - PADDING, area.right + PADDING, area.bottom + PADDING);

            mPaint = new Paint();
            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(mPage.flash);
            // The paint takes the full flash colour, and its alpha becomes the starting opacity;
            // later setAlpha calls change only the alpha.
            mMaxAlpha = Color.alpha(mPage.flash);
            mAlpha = 0;

            mInterpolator = new AccelerateInterpolator();
        }

        /**
         * Draw "flash" on canvas.
         * 
         * @param canvas
         *            Canvas to draw.
         */
        public void drawOnCanvas(Canvas canvas) {
            if (!mStop) {
                mPaint.setAlpha(mAlpha);
                canvas.drawRect(mArea, mPaint);

                // Invalidating on each draw keeps frames coming while the flash runs.
                postInvalidate();
            }
        }

        @Override
        public void run() {
            long now;

            // The start time is set only on the first run, so normalizedTime measures from then.
            if (0 == mStartTime) {
                mStartTime = SystemClock.uptimeMillis();
            }

            while (!mStop) {
                now = AnimationUtils.currentAnimationTimeMillis();
                final float normalTime = normalizedTime(now);

                // Past the end, cancel stops the loop, but this pass still runs transform with the
                // time clamped to 1, which gives alpha 0.
                if (normalTime > 1) {
                    cancel();
                }

                // Example with a max alpha of 200: a normalized time of 0.5 becomes 0.25 through
                // the accelerate curve, so alpha is 200 * 0.75 = 150.
                final float intTime = mInterpolator.getInterpolation(Math.min(1f, normalTime));
                transform(intTime);

                try {
                    // Sleeps for the rest of the 33 ms step; the max with 0 keeps the value
                    // non-negative when a step took longer.
                    Thread.sleep(Math.max(0, DELAY - (SystemClock.uptimeMillis() - now)));
                } catch (InterruptedException ie) {
                    // An interrupt ends the flash at once, with alpha set to 0.
                    cancel();
                    return;
                }
            }

            mAlpha = 0;
        }

        /**
         * Compute alpha from interpolation time and request a redraw.
         * 
         * @param intTime
         *            Interpolation time
         */
        private void transform(float intTime) {
            mAlpha = (int) (mMaxAlpha * (1 - intTime));
            postInvalidate();
        }

        /**
         * Return current time in 0...1 scale.
         * 0 = not started
         * 1 = finished
         * 
         * @param testTime
         *            Current time in ms
         * @return Time in percentage
         */
        private float normalizedTime(long testTime) {
            // Example: 350 ms after the start gives 350 / 700 = 0.5; values above 1 mean the fade
            // is over.
            final long mElapseTime = (testTime - mStartTime);
            return (float) mElapseTime / (float) FLASH_TIME;
        }

        public void cancel() {
            mStop = true;
            mAlpha = 0;

            // Alpha is zeroed and a redraw is requested so the flash disappears at once.
            postInvalidate();
        }

        public boolean isStopped() {
            return mStop;
        }
    }
}
