/*
 * Lays every item out in the horizontal centre, then places it by translation, scale, rotation and
 * drawing order, all computed in updateItems from one fractional position. Dragging changes that
 * position directly through pixelsPerItem; releases, taps and scrollToItem move it with a
 * ValueAnimator in animateTo. Each change reruns updateItems, which also fixes the selected index
 * and the active item. mDepth and mDrawOrder are sized once from the item list given at
 * construction and are shared with getChildDrawingOrder and itemAt.
 */
package com.cybetec.ui.coverflow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.cybetec.model.ui.UINodeContainerScroll;
import com.cybetec.ui.container.CoverFlowItemView;
import com.cybetec.ui.container.IAdapterContainer;

import java.util.List;

/**
 * Shows the items of a carousel scroll node with one item in the centre, selected by dragging,
 * flinging or tapping a side item. The item in the centre is the only active one (it alone takes
 * touches); the others are placed around it according to the scroll type:
 * <ul>
 * <li>0 carousel: the side items are stacked behind the centre one, smaller the further they are,
 * towards the edges of the width;</li>
 * <li>1 cyclic carousel: the items sit on a ring across the width that turns round, so it has no
 * first or last item; items at the back are smaller and drawn behind;</li>
 * <li>2 centre focus: a flat row of items side by side, the centre one at full size and the others
 * smaller;</li>
 * <li>3 disco: the side items are turned about their vertical axis towards the centre (the item
 * draws the turn itself).</li>
 * </ul>
 * Positions are kept as a fractional item index, so the items move continuously while dragging.
 */
public class CoverFlow extends FrameLayout implements IAdapterContainer<CoverFlowItemView> {

	/** Size of a side item next to the centre one for the carousel and centre-focus types. */
	private static final float SIDE_SCALE = 0.75f;
	/** Size of the item at the back of the cyclic ring. */
	private static final float BACK_SCALE = 0.5f;
	/** Turn of a side item in the disco type, in degrees. */
	private static final float DISCO_ROTATION = 60f;

	private static final int SETTLE_DURATION = 300;
	/** A fling travels as far as its speed would carry it in this time, in seconds. */
	private static final float FLING_TIME = 0.25f;

	private final List<CoverFlowItemView> mItems;
	private final int mWidth;
	private final int mScrollType;

	/** Index of the item at the centre; fractional while moving. */
	private float mPosition;
	private int mSelected = -1;
	/**
	 * Per item, a larger value is nearer the viewer; mDrawOrder lists item indices from furthest
	 * to nearest.
	 */
	private float[] mDepth;
	private Integer[] mDrawOrder;

	private ValueAnimator mAnimator;
	private VelocityTracker mVelocityTracker;
	private float mDownX;
	private float mDownY;
	private float mDownPosition;
	private boolean mDragging;
	private final int mTouchSlop;
	private final int mMinFlingVelocity;

	public CoverFlow(Context context, int width, List<CoverFlowItemView> items, int scrollType, int startIndex) {
		super(context);
		mWidth = width;
		mItems = items;
		mScrollType = scrollType;

		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();

		// Scaled and turned items may reach beyond their own bounds.
		setClipChildren(false);
		// Makes the framework ask getChildDrawingOrder, so depth, not child order, decides which
		// item covers which.
		setChildrenDrawingOrderEnabled(true);

		mDepth = new float[items.size()];
		mDrawOrder = new Integer[items.size()];
		for (CoverFlowItemView item : items) {
			addView(item);
		}

		int count = items.size();
		if (count > 0) {
			if (isCyclic()) {
				// A cyclic start wraps: a startIndex of -1 with 5 items gives 4.
				mPosition = ((startIndex % count) + count) % count;
			} else {
				// Other types clamp: a startIndex of 7 with 5 items gives 4.
				mPosition = Math.max(0, Math.min(count - 1, startIndex));
			}
		}
		updateItems();
	}

	@Override
	public int getViewChildCount() {
		return mItems.size();
	}

	@Override
	public CoverFlowItemView getViewChildAt(int index) {
		return mItems.get(index);
	}

	public int getSelectedIndex() {
		return mSelected;
	}

	private boolean isCyclic() {
		return mScrollType == UINodeContainerScroll.SCROLL_TYPE_CYCLIC_CAROUSEL;
	}

	/**
	 * Every item is laid out in the horizontal centre, at the top its node gives it; the place
	 * around the centre is given by its translation.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (CoverFlowItemView item : mItems) {
			int w = item.getMeasuredWidth();
			int h = item.getMeasuredHeight();
			int t = 0;
			ViewGroup.LayoutParams params = item.getLayoutParams();
			if (params instanceof FrameLayout.LayoutParams) {
				t = ((FrameLayout.LayoutParams) params).topMargin;
			}
			int l = (width - w) / 2;
			item.layout(l, t, l + w, t + h);
		}
		// Runs again now that measured and laid-out widths are known, because unitWidth and the
		// scale shift need them.
		updateItems();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// Falls back to child order when children other than the items were added or the order has
		// not been filled yet.
		if (childCount != mDrawOrder.length || mDrawOrder[i] == null) {
			return i;
		}
		return mDrawOrder[i];
	}

	/**
	 * Distance of an item from the centre, in items; negative for items left of it. On the cyclic
	 * ring it is the shorter way round.
	 */
	private float offsetOf(int index) {
		float d = index - mPosition;
		if (isCyclic()) {
			int count = mItems.size();
			// Wraps to the nearer way round: with 5 items, position 0 and index 4, d is 4 - 5 =
			// -1, one item left of centre.
			d -= count * Math.round(d / count);
		}
		return d;
	}

	/** Width of the widest item, the step between items. */
	private float unitWidth() {
		int unit = 0;
		for (CoverFlowItemView item : mItems) {
			int w = item.getMeasuredWidth();
			// Before measuring, the layout width is used; a negative width such as MATCH_PARENT
			// loses to 0, and if no item has a width the view width is used.
			if (w == 0 && item.getLayoutParams() != null) {
				w = item.getLayoutParams().width;
			}
			unit = Math.max(unit, w);
		}
		return unit > 0 ? unit : mWidth;
	}

	private float ringRadius() {
		// Leaves room for a half-size item at each end: a width of 1000 and a unit of 400 give
		// (1000 - 200) / 2 = 400.
		return Math.max(0, (mWidth - unitWidth() * BACK_SCALE) / 2);
	}

	/** How far a drag has to move for the flow to move by one item. */
	private float pixelsPerItem() {
		float unit = unitWidth();
		float ppi;
		switch (mScrollType) {
			case UINodeContainerScroll.SCROLL_TYPE_CYCLIC_CAROUSEL:
				// On the ring, a drag of one item covers its arc length: a radius of 400 and 5
				// items give about 503 pixels.
				ppi = (float) (2 * Math.PI * ringRadius() / Math.max(1, mItems.size()));
				break;
			case UINodeContainerScroll.SCROLL_TYPE_CENTER_FOCUS:
				ppi = unit;
				break;
			default:
				ppi = unit / 2;
				break;
		}
		return Math.max(ppi, 1);
	}

	/**
	 * Places, sizes and turns every item for the current position, activates the centre one and
	 * orders the drawing so nearer items cover further ones.
	 */
	private void updateItems() {
		int count = mItems.size();
		if (count == 0) {
			return;
		}
		float unit = unitWidth();
		float half = mWidth / 2f;

		for (int i = 0; i < count; i++) {
			CoverFlowItemView item = mItems.get(i);
			float d = offsetOf(i);
			float ad = Math.abs(d);
			float sign = Math.signum(d);
			float x;
			float scale = 1f;
			float depth;

			switch (mScrollType) {
				case UINodeContainerScroll.SCROLL_TYPE_CYCLIC_CAROUSEL: {
					// With 4 items, d 1 is a quarter turn, giving front 0.5, x at the full radius
					// and scale 0.75; d 2 is at the back, with x 0 and scale 0.5.
					double angle = 2 * Math.PI * d / count;
					float front = (float) (1 + Math.cos(angle)) / 2;
					x = (float) (ringRadius() * Math.sin(angle));
					scale = BACK_SCALE + (1 - BACK_SCALE) * front;
					depth = front;
					break;
				}
				case UINodeContainerScroll.SCROLL_TYPE_CENTER_FOCUS:
					x = d * unit;
					// Scale falls linearly to SIDE_SCALE at one item off and stays there; x steps
					// one unit per item.
					scale = 1 - (1 - SIDE_SCALE) * Math.min(ad, 1);
					depth = -ad;
					break;
				case UINodeContainerScroll.SCROLL_TYPE_DISCO:
					// The first item off moves 0.6 of a unit and each further one 0.3, so d 2
					// gives 0.9 units.
					x = sign * (unit * 0.6f * Math.min(ad, 1) + unit * 0.3f * Math.max(ad - 1, 0));
					depth = -ad;
					break;
				default: {
					// Each further item moves half of the remaining way towards the edge.
					scale = 1 / (1 + (1 / SIDE_SCALE - 1) * ad);
					float reach = Math.max(0, half - unit * scale / 2);
					// The fraction of reach is 1/2 at ad 1, 2/3 at ad 2 and 3/4 at ad 3, so items
					// never reach the edge.
					x = sign * reach * (1 - 1 / (1 + ad));
					depth = -ad;
					break;
				}
			}

			if (mScrollType == UINodeContainerScroll.SCROLL_TYPE_DISCO) {
				// The item turns towards the centre; a positive offset is an item left of it.
				float left = -d;
				// Rounded away from zero: d 0.3 gives -1 and d -1.5 gives 2; only d 0 gives 0.
				item.setOffset((int) (left >= 0 ? Math.ceil(left) : Math.floor(left)));
				// The turn grows to DISCO_ROTATION at one item off and stays there, while size and
				// shift are left neutral.
				item.setRotation(DISCO_ROTATION * Math.min(ad, 1));
				item.setScale(1f, 1f);
				item.setTranslate(0f, 0f);
			} else {
				int w = item.getWidth() > 0 ? item.getWidth() : item.getMeasuredWidth();
				int h = item.getHeight() > 0 ? item.getHeight() : item.getMeasuredHeight();
				item.setScale(scale, scale);
				// Keeps the scaled item centred in its box: a width of 400 at scale 0.75 shifts it
				// 50 pixels.
				item.setTranslate(w * (1 - scale) / 2, h * (1 - scale) / 2);
			}
			item.setTranslationX(x);
			mDepth[i] = depth;
			mDrawOrder[i] = i;
			item.invalidate();
		}

		// Sorted by ascending depth, so the nearest item is drawn last; Arrays.sort on objects is
		// stable, so equal depths keep index order.
		java.util.Arrays.sort(mDrawOrder, new java.util.Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Float.compare(mDepth[a], mDepth[b]);
			}
		});

		int selected = Math.round(mPosition);
		// Takes the nearest whole item; on the ring, position 4.6 with 5 items rounds to 5 and
		// wraps to 0.
		selected = isCyclic() ? ((selected % count) + count) % count : Math.max(0, Math.min(count - 1, selected));
		mSelected = selected;
		for (int i = 0; i < count; i++) {
			mItems.get(i).setActive(i == selected);
		}
		invalidate();
	}

	private float clampPosition(float position) {
		if (isCyclic() || mItems.isEmpty()) {
			return position;
		}
		return Math.max(0, Math.min(mItems.size() - 1, position));
	}

	/**
	 * Moves the flow so the given item comes to the centre; on the cyclic ring the shorter way.
	 */
	public void scrollToItem(int index) {
		if (index < 0 || index >= mItems.size()) {
			return;
		}
		// On the ring the target may fall outside 0..count-1: going from position 0 to item 4 of 5
		// aims at -1, and the end listener wraps it.
		animateTo(mPosition + offsetOf(index));
	}

	private void animateTo(float target) {
		stopAnimation();
		// Non-cyclic targets are clamped to the first and last item, so a fling cannot overshoot.
		target = clampPosition(target);
		mAnimator = ValueAnimator.ofFloat(mPosition, target);
		mAnimator.setDuration(SETTLE_DURATION);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPosition = (Float) animation.getAnimatedValue();
				updateItems();
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				// cancel also calls onAnimationEnd; this flag keeps a cancelled run from snapping,
				// so a drag that stopped it continues from the exact position.
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled && isCyclic()) {
					int count = mItems.size();
					// Normalises the ring position after a scroll, so -1 with 5 items becomes 4
					// and positions do not drift.
					mPosition = ((Math.round(mPosition) % count) + count) % count;
					updateItems();
				}
			}
		});
		mAnimator.start();
	}

	private void stopAnimation() {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}

	/**
	 * Leaves taps to the active item and takes over once the finger moves sideways; a touch that
	 * lands while the flow still moves stops it and becomes a drag.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				// Catching a flow that is still moving takes the touch at once, so no child sees
				// the press.
				if (mAnimator != null && mAnimator.isRunning()) {
					stopAnimation();
					startDrag();
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && isSidewaysMove(ev)) {
					startDrag();
					// Restarting from the current finger and position avoids a jump by the slop
					// distance.
					mDownX = ev.getX();
					mDownPosition = mPosition;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				recycleVelocityTracker();
				break;
			default:
				break;
		}
		// Once this is true, later events come to onTouchEvent and the children are sent a cancel.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mItems.isEmpty()) {
			return false;
		}
		trackVelocity(ev);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// startTouch clears mDragging, so the drag that onInterceptTouchEvent set for the
				// same press is saved around it.
				boolean dragging = mDragging;
				startTouch(ev);
				// A press taken over from a moving flow stays a drag.
				mDragging = dragging;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && isSidewaysMove(ev)) {
					startDrag();
				}
				if (mDragging) {
					// Dragging right lowers the position: starting from 2, with 200 pixels per
					// item, a 300-pixel move gives 0.5.
					mPosition = clampPosition(mDownPosition - (ev.getX() - mDownX) / pixelsPerItem());
					updateItems();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocity = mVelocityTracker.getXVelocity();
					float target;
					if (Math.abs(velocity) > mMinFlingVelocity) {
						// A fling goes at least one item on in its direction.
						float travel = velocity * FLING_TIME / pixelsPerItem();
						target = Math.round(mPosition - travel);
						// A leftward fling that rounds back to its start still moves one item
						// forward, and a rightward one still moves one item back.
						if (velocity < 0 && target <= mDownPosition) {
							target = Math.round(mDownPosition) + 1;
						} else if (velocity > 0 && target >= mDownPosition) {
							target = Math.round(mDownPosition) - 1;
						}
					} else {
						target = Math.round(mPosition);
					}
					animateTo(target);
				} else {
					// Not a drag, so this is a tap, and items are hit as they are drawn.
					int index = itemAt(ev.getX(), ev.getY());
					if (index >= 0) {
						if (index == mSelected) {
							// The active item left the tap to the flow: act as a tap on it.
							mItems.get(index).simulateClick();
						} else {
							scrollToItem(index);
						}
					}
				}
				mDragging = false;
				recycleVelocityTracker();
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					animateTo(Math.round(mPosition));
				}
				mDragging = false;
				recycleVelocityTracker();
				return true;
			default:
				return true;
		}
	}

	private void startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownPosition = mPosition;
		mDragging = false;
	}

	private boolean isSidewaysMove(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		float dy = Math.abs(ev.getY() - mDownY);
		// Only a move beyond the slop that is more sideways than vertical counts, so vertical
		// scrolls stay with the parent.
		return dx > mTouchSlop && dx > dy;
	}

	private void startDrag() {
		mDragging = true;
		mDownPosition = mPosition;
		ViewParent parent = getParent();
		if (parent != null) {
			// Keeps scrolling parents from taking the rest of the gesture.
			parent.requestDisallowInterceptTouchEvent(true);
		}
	}

	private void trackVelocity(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/**
	 * The item drawn on top at the point, or -1; items are tested at their drawn size.
	 */
	private int itemAt(float x, float y) {
		// Searches from the end of the draw order, so the nearest item at the point wins.
		for (int i = mDrawOrder.length - 1; i >= 0; i--) {
			if (mDrawOrder[i] == null) {
				continue;
			}
			CoverFlowItemView item = mItems.get(mDrawOrder[i]);
			if (item.getVisibility() != View.VISIBLE) {
				continue;
			}
			float scaleX = item.getCoverFlowScaleX();
			float scaleY = item.getCoverFlowScaleY();
			float w = item.getWidth();
			float h = item.getHeight();
			// The hit box is the layout box shrunk about its centre by the scale the item reports
			// and moved by its translation: a width of 400 at scale 0.75 spans 300 pixels,
			// starting 50 in.
			float left = item.getLeft() + item.getTranslationX() + w * (1 - scaleX) / 2;
			float top = item.getTop() + item.getTranslationY() + h * (1 - scaleY) / 2;
			if (x >= left && x < left + w * scaleX && y >= top && y < top + h * scaleY) {
				return mDrawOrder[i];
			}
		}
		return -1;
	}
}
