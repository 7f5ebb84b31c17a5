/*
 * Wraps a scroll container in a vertical or horizontal Android scroll view chosen by its node, and
 * reports scroll changes back to the page. On a vertical scroll it can add pull-to-close, which
 * goes back a page, or pull-to-refresh, which reloads the template. createViews builds the wrapper
 * and exposes it through getViewToAttach. Each scroll change saves the position, redraws the
 * visible area, can track analytics and load images, and fires onScrollEnd at the far edge. Both
 * scroll views share mLastScroll and mWasFirstLayout. A horizontal container can run a Ticker that
 * auto-scrolls between drags. Floating panels hide or show auto-hide views by scroll direction
 * while a finger is down.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.cybetec.CompleteListener;
import com.cybetec.R;
import com.cybetec.model.ui.UINodeContainerScroll;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.Environment;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.util.Utils;
import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.List;

public class ScrollContainerView extends UIContainerView implements UIContainerView.ILifeCycle, UIContainerView.IFocus {

	private ScrollView mScrollView;
	private HorizontalScrollView mHorScrollView;
	private ViewGroup mToAttach;
	private PullToRefreshScrollView mPullView;

	protected boolean mNeedLoadImages;
	/**
	 * Last scroll offset seen by either scroll view; onScrollChanged subtracts it from the new
	 * offset to get the signed scroll step.
	 */
	private int mLastScroll;
	private final UINodeContainerScroll mNode;
	/**
	 * Set once the external collection has been requested, so onScrollEnd downloads it at most
	 * once per instance.
	 */
	private boolean mWasExternalCollectionRequest;

	private Ticker mTicker;
	private FloatingPanels mFloatingPanels = new FloatingPanels();

	private UIContainerView mFloatingPanelsContainer;
	/**
	 * Shared by both scroll views so the scroll to startScroll happens only on the first layout
	 * pass.
	 */
	private boolean mWasFirstLayout;
	private ResponsiveContainerView mResponsiveContainer;

	public ScrollContainerView(Context context, UINodeContainerScroll node, PageContainerView pageView) {
		super(context, node, pageView);
		mNode = node;
	}

	@Override
	public void createViews() {
		super.createViews();

		// The container becomes the single child of the new scroll view, sized to the node rect.
		// Scrollbar value 1 hides the bar, 3 keeps it from fading, and any other value keeps the
		// defaults.
		if (mNode.scrollType == UINodeContainerScroll.SCROLL_TYPE_HOR) {
			mHorScrollView = new HorScrollView(getContext());
			mHorScrollView.addView(ScrollContainerView.this, new FrameLayout.LayoutParams(mNode.rect.width(), mNode.rect
					.height()));
			
			if (mNode.scrollbar == 1) {
				mHorScrollView.setHorizontalScrollBarEnabled(false);
			} else if (mNode.scrollbar == 3) {
				mHorScrollView.setScrollbarFadingEnabled(false);
			}
			

			mToAttach = mHorScrollView;
		} else {
			mScrollView = new VertScrollView(getContext());
			mScrollView.addView(ScrollContainerView.this, new FrameLayout.LayoutParams(mNode.rect.width(), mNode.rect.height()));
			
			if (mNode.scrollbar == 1) {
				mScrollView.setVerticalScrollBarEnabled(false);
			} else if (mNode.scrollbar == 3) {
				mScrollView.setScrollbarFadingEnabled(false);
			}

			// mScrollView is created above before PullToRefresh is built, because its
			// createRefreshableView returns that field. Pull-to-close is checked first, so it wins
			// when both flags are set.
			if (mNode.pullToClose) {
				mPullView = new PullToRefresh(mContext, PullToRefreshBase.Mode.PULL_FROM_END,
						PullToRefreshBase.PullStyle.CLOSE);
				mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						getMagContainer().backPage(true);
					}
				});
				mToAttach = mPullView;
			} else if (mNode.pullToRefresh) {
				mPullView = new PullToRefresh(mContext, PullToRefreshBase.Mode.PULL_FROM_START,
						PullToRefreshBase.PullStyle.REFRESH);
				mPullView.setScrollingWhileRefreshingEnabled(true);
				mPullView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						// The refresh indicator is closed at once, before the template update
						// starts.
						mPullView.onRefreshComplete();
						if (Environment.getInstance().getPageStack().isRootPageOpened()) {
							mManager.updateCurrentTemplate();
						} else {
							mManager.quickUpdateTemplate();
						}
					}
				});
				mToAttach = mPullView;
			} else {
				mToAttach = mScrollView;
			}
		}

		// The attached wrapper, not the container, is placed at the node rect's left and top
		// inside its parent.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mNode.rect.width(), mNode.rect.height());
		lp.gravity = Gravity.TOP;
		lp.leftMargin = mNode.rect.left;
		lp.topMargin = mNode.rect.top;
		mToAttach.setLayoutParams(lp);

		fillNodes();

		// Runs after fillNodes so the children exist; if there are several, the last
		// ResponsiveContainerView wins and gets the vertical scroll offsets.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ResponsiveContainerView) {
				mResponsiveContainer = (ResponsiveContainerView) child;
			}
		}

		// The ticker exists only for horizontal containers that define tickerScroll settings.
		if (mNode.tickerScroll != null && mHorScrollView != null) {
			mTicker = new Ticker(mHorScrollView, mNode.tickerScroll);
		}
	}

	/**
	 * Auto-scrolls the horizontal view on a 30 ms Handler loop. tickerSettings[0] is the start
	 * delay in seconds, [1] the speed in pixels per second before dimension scaling, and [2] the
	 * pause at the end in seconds. Every message uses what 0, so removeMessages(0) cancels both
	 * the loop and a pending restart.
	 */
	private class Ticker implements Handler.Callback {

		Handler handler;
		long time;
		Ticker(HorizontalScrollView view, int[] tickerSettings) {
			this.view = view;
			startDelay = tickerSettings[0];
			endDelay = tickerSettings[2];
			speed = tickerSettings[1] * Utils.sDimensionScale;
			handler = new Handler(this);
		}

		boolean isStarted;
		int startDelay;
		int endDelay;
		float speed;
		HorizontalScrollView view;
		float distanceDiff;

		/**
		 * Guarded by isStarted, which is never cleared, so only the first focus schedules the
		 * start delay. Later restarts come from continueTicker and onEnd.
		 */
		void start() {
			if(isStarted) {
				return;
			}
			
			isStarted = true;
			handler.sendEmptyMessageDelayed(0, startDelay * 1000);
		}
		/**
		 * arg1 1 marks the restart message from onEnd. It jumps back to the start side before
		 * scrolling resumes.
		 */
		@Override
		public boolean handleMessage(Message msg) {		

			if (msg.arg1 == 1) {
				view.fullScroll(mNode.inverse ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
			}

			// When time is 0, after a start or a pause, the tick only records the time and does
			// not scroll. The fraction lost when the distance is truncated is kept in distanceDiff
			// and paid back as an extra pixel. Example at speed 50 and 30 ms ticks: 1.5 px gives 1
			// with 0.5 carried, and the next tick gives 2 with 0 carried.
			long now = System.currentTimeMillis();
			if (time > 0) {
				int timeDiff = (int) (now - time);
				float fDistance = (timeDiff * speed) / 1000;
				int distance = (int) fDistance;
				distanceDiff += fDistance - distance;

				if (distanceDiff >= 1) {
					distance++;
					distanceDiff--;
				}

				view.scrollBy(mNode.inverse ? -distance : distance, 0);
			}
			time = now;
			handler.sendEmptyMessageDelayed(0, 30);

			return true;
		}

		private void pauseTicker() {
			time = 0;
			handler.removeMessages(0);
		}
		
		/**
		 * Resetting time through pauseTicker makes the first tick after a drag record a fresh
		 * timestamp, not a jump for the time spent dragging.
		 */
		private void continueTicker() {
			pauseTicker();
			handler.sendEmptyMessage(0);
		}
		
		/**
		 * Called when the scroll reaches its edge. The loop stops, and after endDelay seconds an
		 * arg1 = 1 message scrolls back and restarts it.
		 */
		private void onEnd() {
			pauseTicker();
			handler.sendMessageDelayed(handler.obtainMessage(0, 1, 0), endDelay * 1000);
		}
	}

	@Override
	public void onDelete() {
		if (mTicker != null) {
			mTicker.pauseTicker();
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
	
	@Override
	public void onFocusObtained(boolean isOpen, boolean waitForPluginData) {
		if (mTicker != null) {
			mTicker.start();
		}
	}

	private void onDragStarted() {
		if (mTicker != null) {
			mTicker.pauseTicker();
		}
	}
	
	private void onDragFinished() {
		if (mTicker != null) {
			mTicker.continueTicker();
		}
	}

	/**
	 * Holds one FloatingPanel per align key. Vertical scrolling drives keys 0 and 1, and
	 * horizontal scrolling drives keys 2 and 3.
	 */
	private class FloatingPanels {
		SparseArray<FloatingPanel> panels = new SparseArray<FloatingPanel>();

		void addAutoHideView(UIContainerView view, int align) {
			FloatingPanel fp = panels.get(align);
			if (fp == null) {
				fp = new FloatingPanel(align);
				panels.put(align, fp);
			}
			fp.autoHideView = view;
			fp.onViewAdded();
		}

		void addSnapView(UIContainerView view, int align) {
			FloatingPanel fp = panels.get(align);
			if (fp == null) {
				fp = new FloatingPanel(align);
				panels.put(align, fp);
			}
			fp.snapView = view;
			fp.onViewAdded();
		}

		void onScroll(boolean vert, int diff) {
			if (vert) {
				onScroll(panels.get(0, null), diff);
				onScroll(panels.get(1, null), diff);
			} else {
				onScroll(panels.get(2, null), diff);
				onScroll(panels.get(3, null), diff);
			}
		}

		/**
		 * A positive step, scrolling forward, hides the auto-hide view. A negative step shows it
		 * again without animation. A zero step does nothing.
		 */
		private void onScroll(FloatingPanel fp, int diff) {
			if (fp == null) {
				return;
			}

			if (diff > 0) {
				fp.hideAutoHideView();
			} else if (diff < 0) {
				fp.showAutoHideView(false);
			}
		}
	}

	private class FloatingPanel {
		UIContainerView autoHideView;
		UIContainerView snapView;
		int align;

		Rect snapNormalRect;
		Rect snapOffsetRect;

		public FloatingPanel(int align) {
			this.align = align;
		}

		/**
		 * Runs after either view is added and acts only once both are present. The offset rect
		 * shifts the snap view by the auto-hide view's size. Align 0 moves it down by the height,
		 * 1 up, 2 right by the width, and any other value left. Example: an 80 px tall panel at
		 * align 0 moves a snap rect at top 100 to 180.
		 */
		private void onViewAdded() {
			if (autoHideView == null || snapView == null) {
				return;
			}

			snapNormalRect = snapView.getNode().rect;
			snapOffsetRect = new Rect(snapNormalRect);

			int width = autoHideView.getNode().rect.width();
			int height = autoHideView.getNode().rect.height();
			switch (align) {
			case 0:
				snapOffsetRect.top += height;
				snapOffsetRect.bottom += height;
				break;
			case 1:
				snapOffsetRect.top -= height;
				snapOffsetRect.bottom -= height;
				break;
			case 2:
				snapOffsetRect.left += width;
				snapOffsetRect.right += width;
				break;
			default:
				snapOffsetRect.left -= width;
				snapOffsetRect.right -= width;
				break;
			}

			// Marking the panel hidden first lets showAutoHideView pass its guard, so the panel
			// starts shown and the snap view starts at the offset rect.
			autoHideView.getNode().visible = false;

			showAutoHideView(false);
		}

		void hideAutoHideView() {
			if (autoHideView == null || !autoHideView.getNode().visible) {
				return;
			}

			int animId = R.anim.slide_right_out;
			switch (align) {
			case 0:
				animId = R.anim.slide_top_out;
				break;
			case 1:
				animId = R.anim.slide_bottom_out;
				break;
			case 2:
				animId = R.anim.slide_left_out;
				break;
			default:
				animId = R.anim.slide_right_out;
				break;
			}

			// The node is marked hidden before the animation ends, so repeated scroll events skip
			// this method. The view itself becomes GONE only in the completion callback.
			autoHideView.getNode().visible = false;

			Animation anim = AnimationUtils.loadAnimation(mContext, animId);
			anim.setDuration(200);
			PageAnimationLauncher.startAnimationForView(autoHideView, anim, new CompleteListener() {

				@Override
				public void complete() {
					autoHideView.setVisibility(View.GONE);
				}

			});

			// The snap view moves back to its normal rect to fill the space the panel leaves.
			// mFloatingPanelsContainer is set by fillFloatingPanels before any panel is added.
			if (snapView != null) {
				snapView.getNode().rect = snapNormalRect;

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snapView.getLayoutParams();
				lp.leftMargin = snapNormalRect.left;
				lp.topMargin = snapNormalRect.top;
				snapView.setLayoutParams(lp);

				mFloatingPanelsContainer.requestLayout();
			}
		}

		void showAutoHideView(boolean fromAnim) {
			if (autoHideView == null || autoHideView.getNode().visible) {
				return;
			}

			autoHideView.setVisibility(View.VISIBLE);
			autoHideView.getNode().visible = true;
			if (fromAnim) {
				int animId = R.anim.slide_left_in;
				switch (align) {
				case 0:
					animId = R.anim.slide_bottom_in;
					break;
				case 1:
					animId = R.anim.slide_top_in;
					break;
				case 2:
					animId = R.anim.slide_right_in;
					break;
				default:
					animId = R.anim.slide_left_in;
					break;
				}

				Animation anim = AnimationUtils.loadAnimation(mContext, animId);
				anim.setDuration(200);
				PageAnimationLauncher.startAnimationForView(autoHideView, anim, null);
			}
			// The snap view moves to the offset rect so it sits beside the shown panel.
			if (snapView != null) {
				snapView.getNode().rect = snapOffsetRect;

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) snapView.getLayoutParams();
				lp.leftMargin = snapOffsetRect.left;
				lp.topMargin = snapOffsetRect.top;
				snapView.setLayoutParams(lp);

				mFloatingPanelsContainer.requestLayout();
			}
		}
	}

	/**
	 * Registers the direct UIContainerView children of source by their node's alignType and align.
	 * Other children are skipped.
	 */
	public void fillFloatingPanels(UIContainerView source) {
		mFloatingPanelsContainer = source;
		for (int i = 0; i < source.getChildCount(); ++i) {
			View child = source.getChildAt(i);
			if (!(child instanceof UIContainerView)) {
				continue;
			}

			UIContainerView childCont = (UIContainerView) child;
			// align type 2: auto-hide panel, 3: panel snapped to it
			if (childCont.getNode().alignType == 2) {
				mFloatingPanels.addAutoHideView(childCont, childCont.getNode().align);
			} else if (childCont.getNode().alignType == 3) {

				mFloatingPanels.addSnapView(childCont, childCont.getNode().align);

			}
		}
	}

	@Override
	protected void drawPainters(Canvas canvas, List<DrawObjectBase> painters) {
		boolean inside, outside;

		if (mScrollView != null) {
			int top = mScrollView.getScrollY();
			int bottom = top + mScrollView.getHeight();
			for (DrawObjectBase d : painters) {
				outside = d.node.rect.bottom < top;
				inside = d.node.rect.top <= bottom;
				if (outside && inside) {
					continue;
				}

				d.drawOnCanvas(canvas);
			}
		} else if (mHorScrollView != null) {
			int left = mHorScrollView.getScrollX();
			int right = left + mHorScrollView.getWidth();
			for (DrawObjectBase d : painters) {
				outside = d.node.rect.right < left;
				inside = d.node.rect.left <= right;
				if (outside && inside) {
					continue;
				}
				d.drawOnCanvas(canvas);
			}
		}
	}

	@Override
	public ViewGroup getViewToAttach() {
		return mToAttach;
	}

	public int getPanelId() {
		return mNode.panelId;
	}

	/**
	 * Moves one viewport at a time. For vertical scrolling, 3 goes back and 2 goes forward by the
	 * node height. For horizontal scrolling, 1 goes back and 0 goes forward by the node width. Any
	 * other value does nothing.
	 */
	public void simulateTouch(int touch) {
		if (mNode.scrollType == UINodeContainerScroll.SCROLL_TYPE_VER) {
			if (touch == 3) {
				mScrollView.scrollBy(0, -mNode.rect.height());
			} else if (touch == 2) {
				mScrollView.scrollBy(0, mNode.rect.height());
			}
		} else {
			if (touch == 1) {
				mHorScrollView.scrollBy(-mNode.rect.width(), 0);
			} else if (touch == 0) {
				mHorScrollView.scrollBy(mNode.rect.width(), 0);
			}
		}
	}

	public boolean isVertical() {
		return mNode.scrollType == UINodeContainerScroll.SCROLL_TYPE_VER;
	}

	/**
	 * Adds height to the vertical scroll offset. A horizontal container ignores the call.
	 */
	public void scrollUpBy(int height) {
		if (isVertical()) {
			mScrollView.scrollBy(0, height);
		}
	}

	@Override
	public void loadStaticImages(BackgroundThread thread, final CompleteListener complete) {
		super.loadStaticImages(thread, complete);
		// While set, every scroll change calls onScreenChanged so that images coming into view can
		// load.
		mNeedLoadImages = true;
	}

	@Override
	public void unloadStaticImages() {
		super.unloadStaticImages();
		mNeedLoadImages = false;
	}

	/**
	 * Pull wrapper around the container's own vertical ScrollView. It feeds the library's
	 * overscroll helper the content overflow from getScrollRange.
	 */
	public class PullToRefresh extends PullToRefreshScrollView implements IScrollContainer {

		public PullToRefresh(Context context, Mode mode, PullStyle style) {
			super(context, mode, style);
		}

		public ViewGroup getScrollView() {
			return mScrollView;
		}

		@Override
		protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
			return mScrollView;
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

			// Does all of the hard work...
			OverscrollHelper.overScrollBy(this, deltaX, scrollX, deltaY, scrollY, getScrollRange(), isTouchEvent);

			return returnValue;
		}

		/**
		 * Content height beyond the padded inner height, never negative. Example: a 1200 px child
		 * in an 800 px view with no padding gives 400.
		 */
		private int getScrollRange() {
			int scrollRange = 0;
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				scrollRange = Math.max(0, child.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()));
			}
			return scrollRange;
		}

		@Override
		public ScrollContainerView getScrollContainerView() {
			return ScrollContainerView.this;
		}
	}

	@Override
	protected void onScreenChanged(boolean inScreen) {
		super.onScreenChanged(inScreen);
	}

	/**
	 * Called on every scroll change that lands on the edge, so the analytics event can fire more
	 * than once. The collection download and the ticker's end handling follow.
	 */
	private void onScrollEnd() {
		if (mNode.analyticsToEnd != null) {
			getMagContainer().trackEvent(mNode.analyticsToEnd, mNode.baseArticleId);
		}

		if (mNode.externalCollection != null && !mWasExternalCollectionRequest) {
			mWasExternalCollectionRequest = true;
			getPageContainer().downloadCollection(mNode.externalCollection);
		}
		
		if(mTicker != null) {
			mTicker.onEnd();
		}
	}

	public class VertScrollView extends ScrollView implements IScreenPosition, IScrollContainer {

		public VertScrollView(Context context) {
			super(context);
		}

		/**
		 * scrollTo runs after super.onLayout so the content has been measured and the start offset
		 * is not clamped away.
		 */
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (!mWasFirstLayout) {
				scrollTo(0, mNode.startScroll);
				mWasFirstLayout = true;
			}
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			
			int scrollDiff = 0;
			boolean scrolled = false;
			// Later steps run only for real offset changes. The WebView relayout, the position
			// save and the redraw still run on every call.
			if (mLastScroll != t) {
				scrollDiff = t - mLastScroll;
				mLastScroll = t;
				scrolled = true;
			}

			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof WebView) {
					getChildAt(i).requestLayout();
				}
			}

			Environment.getInstance().getPageStack()
					.saveScroll(mNode.pageId, getPanelId(), mNode.baseArticleId, t);
			// Only the part of the container now inside the viewport is invalidated.
			ScrollContainerView.this.invalidate(l, t, l + getWidth(), t + getHeight());
			
			if (scrolled) {
				if (mNode.analyticsScroll != null) {
					getMagContainer().trackEvent(mNode.analyticsScroll, mNode.baseArticleId);
				}

				boolean hasReachedEdge = false;
				// Inverse or flipped content ends at the top. Otherwise the end is reached when
				// the container's bottom equals viewport height plus scrollY. Example: bottom
				// 2000, height 800 and scrollY 1200 give 0.
				if (mNode.inverse || mNode.flip) {
					hasReachedEdge = getScrollY() == 0;
				} else {
					hasReachedEdge = ScrollContainerView.this.getBottom() - (getHeight() + getScrollY()) == 0;
				}

				if (hasReachedEdge) {
					onScrollEnd();
				}
				
				if (mNeedLoadImages) {
					onScreenChanged(this, true);
				}
				
				// Floating panels react only while a finger is down, so programmatic scrolls leave
				// them unchanged.
				if(mIsInTouch) {
					mFloatingPanels.onScroll(true, scrollDiff);
				}
				if(mResponsiveContainer != null) {
					mResponsiveContainer.onScroll(t);
				}
				
			}
		}

		boolean mIsInTouch;

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mIsInTouch = true;
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsInTouch = false;
				break;
			}

			// The y is shifted by scrollY to turn the touch point into content coordinates before
			// looking up the child's bound events.
			int childEvents = ContainerUtils.getBindedEvents(VertScrollView.this, (int) ev.getX(),
					(int) ev.getY() + getScrollY());

			// Don't intercept a horizontal fling when this container or the touched child is bound to event 8
			if (!(!mClickDetector.isHorFling() || (((mNodeContainer.bindedEvents | childEvents) & 8) == 0))) {
				return false;
			}

			// A child with event bit 0x10, or any horizontal fling, keeps this view from
			// intercepting, so the touch goes to the children.
			if (((childEvents & 0x10) != 0) || mClickDetector.isHorFling()) {
				return false;
			}

			return super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mIsInTouch = true;
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mIsInTouch = false;
				break;
			}

			// A horizontal fling is consumed here without scrolling vertically.
			if (mClickDetector.isHorFling()) {
				return true;
			}

			return super.onTouchEvent(ev);
		}

		@Override
		public void requestChildFocus(View child, View focused) {
			// Focus moving into a WebView is dropped so that ScrollView does not auto-scroll to
			// bring it into view.
			if (focused instanceof WebView) {
				return;
			}

			super.requestChildFocus(child, focused);
		}

		@Override
		public Rect getSizeRect() {
			return mNode.rect;
		}

		/**
		 * Reports the start scroll on the scrolling axis and 0 on the other.
		 */
		@Override
		public int getScrollXPos() {
			return 0;
		}

		@Override
		public int getScrollYPos() {
			return mNode.startScroll;
		}

		@Override
		public ScrollContainerView getScrollContainerView() {
			return ScrollContainerView.this;
		}
	}

	public class HorScrollView extends HorizontalScrollView implements IScreenPosition, IScrollContainer {

		public HorScrollView(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if (!mWasFirstLayout) {
				scrollTo(mNode.startScroll, 0);
				mWasFirstLayout = true;
			}
		}

		/**
		 * Lets the first change that lands on startScroll, normally the first-layout scrollTo, go
		 * unsaved. Every later change saves the position.
		 */
		boolean wasStartScroll;

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);

			int scrollDiff = 0;
			boolean scrolled = false;
			if (mLastScroll != l) {
				scrollDiff = l - mLastScroll;
				mLastScroll = l;
				scrolled = true;
			}

			ScrollContainerView.this.invalidate(l, t, l + getWidth(), t + getHeight());

			if (l == mNode.startScroll && !wasStartScroll) {
				wasStartScroll = true;
			} else {
				Environment.getInstance().getPageStack()
						.saveScroll(mNode.pageId, getPanelId(), mNode.baseArticleId, l);
			}

			if (scrolled) {
				if (mNode.analyticsScroll != null) {
					getMagContainer().trackEvent(mNode.analyticsScroll, mNode.baseArticleId);
				}

				boolean hasReachedEdge = false;
				// Inverse content ends at x 0. Otherwise the end is reached when the container's
				// right edge equals viewport width plus scrollX.
				if (mNode.inverse) {
					hasReachedEdge = l == 0;
				} else {
					hasReachedEdge = ScrollContainerView.this.getRight() - (getWidth() + getScrollX()) == 0;
				}
				if (hasReachedEdge) {
					onScrollEnd();
				}
				if (mNeedLoadImages) {
					onScreenChanged(this, true);
				}

				if(mIsInTouch) {
					mFloatingPanels.onScroll(false, scrollDiff);
				}
				
			}
		}

		boolean mIsInTouch;
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {

			// A down event pauses the ticker so it does not fight the user's drag. Up or cancel
			// resumes it only if a touch was recorded, which avoids a double resume when both
			// handlers see the same up event.
			switch (ev.getAction() ){
			case MotionEvent.ACTION_DOWN:
				mIsInTouch = true;
				onDragStarted();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(mIsInTouch) {
					mIsInTouch = false;
					onDragFinished();
				}
				break;
			}
			
			// The x is shifted by scrollX into content coordinates. A child bound to event bit 8
			// keeps the gesture, and this view does not intercept.
			int childEvents = ContainerUtils.getBindedEvents(HorScrollView.this, (int) ev.getX() + getScrollX(),
					(int) ev.getY());

			if ((childEvents & 8) != 0) {
				return false;
			}

			return super.onInterceptTouchEvent(ev);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			switch (ev.getAction() ){
			case MotionEvent.ACTION_DOWN:
				mIsInTouch = true;
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(mIsInTouch) {
					mIsInTouch = false;
					onDragFinished();
				}
				break;
			}
			
			return super.onTouchEvent(ev); 
		}

		@Override
		public Rect getSizeRect() {
			return mNode.rect;
		}

		@Override
		public int getScrollXPos() {
			return mNode.startScroll;
		}

		@Override
		public int getScrollYPos() {
			return 0;
		}

		@Override
		public ScrollContainerView getScrollContainerView() {
			return ScrollContainerView.this;
		}
	}

	/**
	 * The outer container reports the node's scrollRect. The inner scroll views report the node's
	 * rect.
	 */
	@Override
	public Rect getSizeRect() {
		return mNode.scrollRect;
	}

	public interface IScrollContainer {
		public ScrollContainerView getScrollContainerView();
	}

}
