/*
 * Scrollable box that moves its single child container within bounds computed from the node
 * rectangles. Drags move the scroll position directly through onDrag, clamped to that range. On
 * onDragEnd, the velocity collected from touch events starts a Scroller fling, which computeScroll
 * advances frame by frame. Every scroll change, including the one applied on first layout, is
 * reported through onScreenChanged and saved in the page stack.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.cybetec.model.ui.UINodeContainerZoom;
import com.cybetec.ui.Environment;

/**
 * This is a container with scroll behavior. It is used for implementing scrollable boxes.
 */
public class ZoomContainerView extends SimpleContainerView {

    private UINodeContainerZoom mNode;
    /**
     * Set after the first layout, so the node's starting scroll is applied once and later layouts
     * keep the current position.
     */
    private boolean mWasFirstLayout;
    // scrolling properties
    private Scroller mScroller;
    /**
     * True between onDragStart and onDragEnd. onInterceptTouchEvent returns it, so children stop
     * receiving touch events during a drag.
     */
    private boolean mIsDragged;
    private int mMaxScrollX;
    private int mMaxScrollY;
    private int mMinimumVelocity;
    private int mMaximumVelocity;

    private VelocityTracker mVelocityTracker;

    public ZoomContainerView(Context context, UINodeContainerZoom node, PageContainerView page) {
        super(context, node, page);
        mNode = node;
        mScroller = new Scroller(context, new DecelerateInterpolator(2));

        final ViewConfiguration configuration = ViewConfiguration.get(mContext);
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public void createViews() {
        super.createViews();
        UIContainerView container = (UIContainerView) getChildAt(0);
        // The maximum scroll is the child's size minus this view's size, floored at zero. For
        // example, a child 800 wide in a box 300 wide scrolls from 0 to 500, and a child narrower
        // than the box cannot scroll.
        mMaxScrollX = container.getNode().rect.width() - getNode().rect.width();
        if (mMaxScrollX < 0)
            mMaxScrollX = 0;
        mMaxScrollY = container.getNode().rect.height() - getNode().rect.height();
        if (mMaxScrollY < 0)
            mMaxScrollY = 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mWasFirstLayout) {
            scrollTo(mNode.startScrollX, mNode.startScrollY);
            mWasFirstLayout = true;
        }
    }

    public boolean onDragStart() {
        // Stops any running fling so it does not keep moving the content under the new drag.
        mScroller.forceFinished(true);
        mIsDragged = true;
        return true;
    }

    public void onDrag(int diffX, int diffY) {
        int oldScrollX = getScrollX();
        // Offsets are added to the current scroll and clamped; at scroll 90 with a maximum of 100,
        // a diff of 20 gives 100.
        int x = checkValue(oldScrollX + diffX, 0, mMaxScrollX);
        int oldScrollY = getScrollY();
        int y = checkValue(oldScrollY + diffY, 0, mMaxScrollY);
        if (x != oldScrollX || y != oldScrollY) {
            scrollTo(x, y);
        }
    }

    public int checkValue(int value, int min, int max) {
        if (value < min)
            value = min;
        if (value > max)
            value = max;
        return value;
    }

    public void onDragEnd() {
        mIsDragged = false;

        final VelocityTracker velocityTracker = mVelocityTracker;

        // Velocity is measured in pixels per second and capped at the scaled maximum fling
        // velocity. A fling starts only if either axis exceeds the minimum.
        velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
        int initialXVelocity = (int) velocityTracker.getXVelocity();
        int initialYVelocity = (int) velocityTracker.getYVelocity();

        if ((Math.abs(initialXVelocity) > mMinimumVelocity)
                || (Math.abs(initialYVelocity) > mMinimumVelocity)) {
            // Velocities are negated because finger movement in one direction scrolls the content
            // the opposite way. The fling is bounded by the same 0..max range as dragging.
            mScroller.fling(getScrollX(), getScrollY(), -initialXVelocity, -initialYVelocity, 0,
                    mMaxScrollX, 0, mMaxScrollY);
            ViewCompat.postInvalidateOnAnimation(this);
        }

        // The tracker is released after each drag; the next ACTION_DOWN obtains a new one.
        recycleVelocityTracker();
    }

    @Override
    public void computeScroll() {
        // Called during drawing. It keeps posting invalidations until the scroller finishes,
        // moving to the scroller's current position each frame.
        if (!mScroller.isFinished()) {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        onScreenChanged(this, true);
        // Horizontal and vertical offsets are stored under the panel id and its negation
        // respectively, also keyed by page and base article.
        Environment.getInstance().getPageStack()
                .saveScroll(mNode.pageId, mNode.panelId, mNode.baseArticleId, x);
        Environment.getInstance().getPageStack()
                .saveScroll(mNode.pageId, -mNode.panelId, mNode.baseArticleId, y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        initVelocityTrackerIfNotExists();
        mVelocityTracker.addMovement(event);
        // Always consumes the event, after feeding it to the velocity tracker.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            initVelocityTrackerIfNotExists();
            mVelocityTracker.addMovement(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A new gesture starts with a cleared tracker, so velocity from an earlier gesture is
            // not mixed in.
            initOrResetVelocityTracker();
            mVelocityTracker.addMovement(ev);
        }
        super.onInterceptTouchEvent(ev);
        return mIsDragged;
    }

    private void initOrResetVelocityTracker() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        } else {
            mVelocityTracker.clear();
        }
    }

    private void initVelocityTrackerIfNotExists() {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
