/*
 * Turns a stream of Android MotionEvents into tap, double tap, two-finger tap, long press, fling,
 * pinch/spread and drag callbacks, aimed at TouchNode hit areas held by a UINodeContainer. On
 * ACTION_DOWN it resets the gesture state and, for each enabled event bit, records the deepest
 * active node under the finger. ACTION_MOVE measures the offset from the stored down event and
 * starts a pinch or a drag. ACTION_UP then checks, in order, horizontal fling, vertical fling,
 * other movement, two-finger tap, double tap and single tap, and the first match ends the gesture.
 * Single taps and long presses are delivered later through Handler runnables.
 */
package com.cybetec.model.touch;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cybetec.NewManager;
import com.cybetec.model.ui.UINodeContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClickDetector {

	public interface OnClickListener {
		public void touchEvent(TouchNode touchNode, Point downPoint);
		public void longTouchEvent(TouchNode touchNode, Point downPoint);
		public void flingEvent(TouchNode flingNode, int direction, int dif);
		public void spreadPinch(TouchNode spreadPinchNode, boolean spread);
		/**
		 * Returning false rejects the drag, and the detector then offers it to the next candidate
		 * node.
		 */
		public boolean onDragStart(TouchNode dragNode, int direction);
		public void onDrag(int difX, int difY);
		public void onDragEnd(float velX, float velY);
	}

	/**
	 * Bit mask of the event constants below; each onTouch(event, EVENTS) call overwrites it.
	 */
	protected int mEvents;
	protected OnClickListener mOnClickListener;
	
	//events
	public static final int SINGLE_CLICK = 1;
	public static final int DOUBLE_CLICK = 2;
	public static final int LONG_CLICK = 0x100;
	public static final int TWO_FINGERS_CLICK = 4;
	public static final int FLING = 8;
	public static final int SPREAD_AND_PINCH = 0x20;
	public static final int DRAG = 0x40;
	public static final int FLING_VERTICAL = 0x10;
	public static final int DRAG_VERTICAL = 0x80;
	
	/**
	 * Direction codes passed to flingEvent and onDragStart; drags reuse them.
	 */
	public static final int FLING_LEFT = 0;
	public static final int FLING_RIGHT = 1;
	public static final int FLING_UP = 2;
	public static final int FLING_DOWN = 3;
	
	/**
	 * On release, the main-axis offset must be more than this many pixels for a fling.
	 */
	public static final int FLING_DISTANCE = 20;
	
	private static final int MOVE_DIRECTION_DEFAULT = 0;
	private static final int MOVE_DIRECTION_HORIZONTAL = 1;
	private static final int MOVE_DIRECTION_VERTICAL = 2;
	
	private MotionEvent mCurrentDownEvent;
	private Handler mHandler;
	
	private boolean mWasTouchDown;
	private long mFirstClickTime = 0;
	private boolean mDoubleTaping;
	private long mDownTime = 0;
	/**
	 * Set to 0 when no double-click node lies under the finger, so a single tap fires at once
	 * instead of waiting.
	 */
	private int mDoubleClickDelay;
	/**
	 * Times in milliseconds: the double-tap window, the longest press that still counts as a tap,
	 * and the longest press that still counts as a fling.
	 */
	private static final int DURATION_BETWEEN_DOUBLE_CLICK = 512;
	private static final int CLICK_DURATION = 700;
	private static final long FLING_DURATION = 512;
	/**
	 * Largest cross-axis offset in pixels that a fling may have.
	 */
	private static final int FLING_DEVIATION = 100;
	private static final int LONG_CLICK_DURATION = 1500;
	/**
	 * Pixel change in finger spacing, between two moves, that counts as a spread or a pinch.
	 */
	private static final int SPREAD_AND_PINCH_BARRIER = 30;
	private int mTouchSlop;
	private Handler mLongPressHandler;
	
	private TouchNode mDoubleTouchNode;
	private TouchNode mFlingNode;
	private TouchNode mFlingVerticalNode;
	private TouchNode mDraggedNode;
	private TouchNode mSpreadPinchNode;
	private TouchNode mTouchNode;
	private TouchNode mTwoFingersNode;
	private TouchNode mLongTouchNode;
	
	private Point mDownPoint;
	private PointF mPointToHit;
	
	private boolean mIsBeingDragged = false;
	private float mPrevDist;
	/**
	 * Offset of the last move past slop, as down position minus current, so positive values mean
	 * the finger moved left or up.
	 */
	private int mDifX, mDifY;
	private MotionEvent mLastDragEvent;
	/**
	 * Drag velocity is sampled only on every fourth move.
	 */
	private int mDragEventCounter;
	private float mDragVelocityX, mDragVelocityY;
	private int mMoveDirection = MOVE_DIRECTION_DEFAULT;
	/**
	 * Drag candidates under the down point, sorted deepest first.
	 */
	private List<TouchNode> mDragList = new ArrayList<TouchNode>();
	private List<TouchNode> mDragVerticalList = new ArrayList<TouchNode>();
	private final UINodeContainer mNodeContainer;
	private boolean mNoSpreadPinch = true;
	
	/**
	 * The single-click runnable reads mPendingTouchNode and mPendingDownPoint, captured at
	 * ACTION_UP, so a later ACTION_DOWN does not change its target.
	 */
	private final Runnable mSingleClickRunnable, mLongPressRunnable;
	private TouchNode mPendingTouchNode;
	private Point mPendingDownPoint;
	
	public ClickDetector(final OnClickListener onClickListener, int events, UINodeContainer nodeContainer) {
		mOnClickListener = onClickListener;
		mEvents = events;
		mNodeContainer = nodeContainer;
		mSingleClickRunnable = new Runnable() {
			@Override
			public void run() {
				onClickListener.touchEvent(mPendingTouchNode, mPendingDownPoint);
			}
		};
		mLongPressRunnable = new Runnable() {
			@Override
			public void run() {
				// Once set, onTouch returns false for every event except ACTION_DOWN, so the
				// release after a long press gives no tap or fling.
				mWasLongTouch = true;
				onClickListener.longTouchEvent(mLongTouchNode, mDownPoint);
			}
		};
		// Touch slop comes from the app context held by NewManager and is the move threshold in
		// pixels.
		ViewConfiguration configuration = ViewConfiguration.get(NewManager.getInstance().getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
	}
	
	public void setEvents(int events) {
		mEvents = events;
	}
	
	/**
	 * Sorts by deep in descending order, for example depths 1, 3, 2 become 3, 2, 1.
	 */
	private static final Comparator<TouchNode> DEEP_COMPARATOR = new Comparator<TouchNode>(){
		@Override
		public int compare(TouchNode left, TouchNode right) {
			return right.deep - left.deep;
		}
	};
	
	private boolean mWasLongTouch;
	/**
	 * EVENTS replaces the stored mask for this and later calls; the result is true when EVENTS is
	 * positive.
	 */
	public boolean onTouch(MotionEvent event, int EVENTS) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			mWasLongTouch = false;
		} else {
			if(mWasLongTouch) {
				return false;
			}
		}
		mEvents = EVENTS;
		final long now = System.currentTimeMillis();
		// Masking the action strips the pointer index, so a second finger still matches
		// ACTION_POINTER_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mWasTouchDown = true;
			mNoSpreadPinch = true;
			mDoubleTaping = false;
			
			mDraggedNode = null;
			mDifX = 0;
			mDifY = 0;
			mMoveDirection = MOVE_DIRECTION_DEFAULT;
			mDragVelocityY = 0;
			mDragVelocityX = 0;
			mDragEventCounter = 0;
			mPointToHit = new PointF((int)event.getX(), (int)event.getY());
			mDownPoint = new Point((int)event.getX(), (int)event.getY());
			
			// double click node
			mDoubleClickDelay = 0;
			if(isUsed(DOUBLE_CLICK, EVENTS)) {
				TouchNode tn = getDeepestNode(mPointToHit, DOUBLE_CLICK, 0);
				if(tn != null) {
					mDoubleClickDelay = DURATION_BETWEEN_DOUBLE_CLICK;
					// Hitting the same node again keeps mFirstClickTime, so the next release can
					// finish a double tap; a new node restarts the window.
					if(tn != mDoubleTouchNode) {
						mDoubleTouchNode = tn;
						mFirstClickTime = 0;
					}
				}
			} else {
				mDoubleTouchNode = null;
			}
			
			// single click
			if(isUsed(SINGLE_CLICK, EVENTS)) {
				mTouchNode = getDeepestNode(mPointToHit, SINGLE_CLICK, 0);
			} else {
				mTouchNode = null;
			}
			
			if(isUsed(SINGLE_CLICK, EVENTS)) {
				mTouchNode = getDeepestNode(mPointToHit, SINGLE_CLICK, 0);
			} else {
				mTouchNode = null;
			}
			
			if(isUsed(TWO_FINGERS_CLICK, EVENTS)) {
				mTwoFingersNode = getDeepestNode(mPointToHit, TWO_FINGERS_CLICK, 0);
			} else {
				mTwoFingersNode = null;
			}
			
			if(isUsed(FLING, EVENTS)) {
				mFlingNode = getDeepestNode(mPointToHit, FLING, 0);
			} else {
				mFlingNode = null;
			}
			
			if(isUsed(FLING_VERTICAL, EVENTS)) {
				mFlingVerticalNode = getDeepestNode(mPointToHit, FLING_VERTICAL, 0);
			} else {
				mFlingVerticalNode = null;
			}
			
			if(isUsed(SPREAD_AND_PINCH, EVENTS)) {
				mSpreadPinchNode = getDeepestNode(mPointToHit, SPREAD_AND_PINCH, 0);
			} else {
				mSpreadPinchNode = null;
			}
			
			// drag node
			mDragList.clear();
			if (isUsed(DRAG, EVENTS)) {
				// Drag candidates are gathered only when no fling node with depth 1 or more lies
				// under the point; a fling node at depth 0 does not block them.
				if (getDeepestNode(mPointToHit, FLING, 1) == null) {
					handleEvent(mDragList, mPointToHit, DRAG, 0);
				}
			}
			
			mDragVerticalList.clear();
			if (isUsed(DRAG_VERTICAL, EVENTS)) {
				if (getDeepestNode(mPointToHit, FLING_VERTICAL, 1) == null) {
					handleEvent(mDragVerticalList, mPointToHit, DRAG_VERTICAL, 0);
				}
			}
			
			// long click
			if (isUsed(LONG_CLICK, EVENTS)) {
				mLongTouchNode = getDeepestNode(mPointToHit, LONG_CLICK, 0);
				if(mLongPressHandler == null) {
					mLongPressHandler = new Handler();
				}
				if(mLongTouchNode != null) {
					// Fires 1 ms after the system long-press timeout unless a move past slop, an
					// UP or a CANCEL removes it first.
					mLongPressHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout() + 1);
				}
			} else {
				mLongTouchNode = null;
				mLongPressHandler = null;
			}
			
			mIsBeingDragged = false;
			// A copy is kept because move offsets and drag velocity are measured against this
			// event across later calls.
			mLastDragEvent = mCurrentDownEvent = MotionEvent.obtain(event);
			mDownTime = now;
		break;
		case MotionEvent.ACTION_UP:
			mMoveDirection = MOVE_DIRECTION_DEFAULT;
			// An UP with no recorded down is ignored.
			if (!mWasTouchDown) {
				break;
			}
			mWasTouchDown = false;
			int absDifX = Math.abs(mDifX);
			int absDifY = Math.abs(mDifY);
			
			//***** Drag
			if(mDraggedNode != null) {
				mOnClickListener.onDragEnd(mDragVelocityX, mDragVelocityY);
			}
			
			if (mLongPressHandler != null) {
				mLongPressHandler.removeCallbacks(mLongPressRunnable);
			}
			
			//***** Fling
			if(!mIsBeingDragged || (EVENTS & FLING) == 0 || (now - mDownTime >= FLING_DURATION) || mFlingNode == null || mDoubleTaping
					|| mDraggedNode != null || absDifX <= FLING_DISTANCE || absDifY >= FLING_DEVIATION) {
			
			} else {
				// Reached only after movement past slop, a release within 512 ms, one finger, no
				// drag accepted, a horizontal offset over 20 and a vertical offset under 100. For
				// example, mDifX 45 and mDifY 10 gives FLING_LEFT with dif 45.
				int direction = getDirection(mDifX, FLING);
				mOnClickListener.flingEvent(mFlingNode, direction, absDifX);
				mIsBeingDragged = false;
				break;
			}
			
			//***** Fling Vertical
			if (!mIsBeingDragged || (EVENTS & FLING_VERTICAL) == 0 || (now - mDownTime >= FLING_DURATION) || mFlingVerticalNode == null
					|| mDoubleTaping || mDraggedNode != null || absDifY <= FLING_DISTANCE || absDifX >= FLING_DEVIATION) {

			} else {
				// Same test with the axes swapped, using FLING_VERTICAL.
				int direction = getDirection(mDifY, FLING_VERTICAL);
				mOnClickListener.flingEvent(mFlingVerticalNode, direction, absDifY);
				mIsBeingDragged = false;
				break;
			}
			
			// Any other movement past slop ends the gesture with no tap.
			if(mIsBeingDragged) {
				mDoubleTaping = false;
				mIsBeingDragged = false;
				break;
			}
			
			// Two fingers tap
			if((EVENTS & TWO_FINGERS_CLICK) == 0 || (now - mDownTime >= CLICK_DURATION) || !mDoubleTaping || mTwoFingersNode == null) {
				
			} else {
				// A second finger went down and the release came within 700 ms; this also drops
				// any pending single tap.
				mDoubleTaping = false;
				mOnClickListener.touchEvent(mTwoFingersNode, mDownPoint);
				if(mHandler != null) {
					mHandler.removeCallbacks(mSingleClickRunnable);
				}
				break;
			}

			// Double tap
			mDoubleTaping = false;
			// mFirstClickTime comes from the previous release. With a first release at 1000 and a
			// second at 1400, 400 < 512 fires the double tap and cancels the delayed single tap.
			if((EVENTS & DOUBLE_CLICK) == 0 || mDoubleTouchNode == null) {
			} else {
				if(now - mFirstClickTime < mDoubleClickDelay) {
					mFirstClickTime = 0;
					mOnClickListener.touchEvent(mDoubleTouchNode, mDownPoint);
					if(mHandler != null) {
						mHandler.removeCallbacks(mSingleClickRunnable);
					}
					break;
				}
				else {
					// The first tap records its time and carries on to single-tap handling.
					mFirstClickTime = now;
				}
			}
			
			// Single Tap
			if((EVENTS & SINGLE_CLICK) == 0 || (now - mDownTime >= CLICK_DURATION) || mTouchNode == null) {
			} else {
				mPendingTouchNode = mTouchNode;
				mPendingDownPoint = mDownPoint;
				// With a double-click node present, the tap waits 513 ms so that a second tap can
				// cancel it.
				if(mDoubleClickDelay > 0) {
					mHandler = new Handler();
					mHandler.postDelayed(mSingleClickRunnable, mDoubleClickDelay + 1);
				} else {
					mSingleClickRunnable.run();
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger switches MOVE to pinch handling and blocks flings and new drags.
			mDoubleTaping = true;
			mPrevDist = spacing(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if(mCurrentDownEvent == null) {
				break;
			}
			final float difX = mCurrentDownEvent.getX() - event.getX();
			final float difY = mCurrentDownEvent.getY() - event.getY();
			
			// Spread or pinch fires at most once per gesture. The spacing is compared with the
			// previous move, so 200 then 240 reports a spread.
			if(mDoubleTaping && mNoSpreadPinch) {
				if(event.getPointerCount() > 1 && mSpreadPinchNode != null) {
					float delta = spacing(event);
					mIsBeingDragged = true;
					if (Math.abs(delta - mPrevDist) > SPREAD_AND_PINCH_BARRIER) {
						mNoSpreadPinch = false;
						mOnClickListener.spreadPinch(mSpreadPinchNode, delta > mPrevDist);
					}
					mPrevDist = delta;
				}
			} else {
				if(Math.abs(difX) > mTouchSlop || Math.abs(difY) > mTouchSlop) {
				
					cancelClick();
					
					if(!mIsBeingDragged && !mDoubleTaping && mDraggedNode == null) {
						boolean horizontalEvent = (EVENTS & DRAG) != 0 && mDragList.size() > 0 && Math.abs(difX) > mTouchSlop;
						boolean verticalEvent = (EVENTS & DRAG_VERTICAL) != 0 && mDragVerticalList.size() > 0 && Math.abs(difY) > mTouchSlop;
						
						int direction = 0;
						List<TouchNode> dragList = null;
						// When both axes qualify, horizontal wins. Otherwise one axis must exceed
						// 1.5 times the other: difX 30 with difY 25 gives no drag yet, and the
						// next move tries again.
						if((horizontalEvent && verticalEvent) || (horizontalEvent && Math.abs(difX) > 1.5f * Math.abs(difY))) {
							direction = difX > 0 ? FLING_LEFT : FLING_RIGHT;
							dragList = mDragList;
						}
						else if(verticalEvent && Math.abs(difY) > 1.5f * Math.abs(difX)) {
							direction = difY > 0 ? FLING_UP : FLING_DOWN;
							dragList = mDragVerticalList;
						}
						if (dragList != null) {
							// The list is sorted deepest first, so this loop offers the drag to
							// the shallowest node first; the first node to accept is kept.
							for (int i = dragList.size() - 1; i >= 0; i--) {
								mDraggedNode = dragList.get(i);
								if (mOnClickListener.onDragStart(mDraggedNode, direction)) {
									break;
								} else {
									mDraggedNode = null;
								}
							}
						}
					}
					if (mDraggedNode != null) {
						// Passes the change since the previous move; a total of 10 followed by 25
						// sends 15.
						mOnClickListener.onDrag((int)difX - mDifX, (int)difY - mDifY);
						// Absolute speed in pixels per millisecond since the last sample; a zero
						// time gap gives 0 so there is no division by zero.
						if(mDragEventCounter == 3) {
							int diffTime = (int)(event.getEventTime() - mLastDragEvent.getEventTime());
							if(diffTime == 0) {
								mDragVelocityY = 0;
								mDragVelocityX = 0;
							} else {
								mDragVelocityX = Math.abs((event.getX() - mLastDragEvent.getX()) / diffTime);
								mDragVelocityY = Math.abs((event.getY() - mLastDragEvent.getY()) / diffTime);
							}
							mLastDragEvent = MotionEvent.obtain(event);
							mDragEventCounter = 0;
						} else {
							mDragEventCounter++;
						}
					}
					
					mDifX = (int)difX;
					mDifY = (int)difY;
					
					mIsBeingDragged = true;
					
					// remember the dominant direction of the first move
					if (mMoveDirection == MOVE_DIRECTION_DEFAULT) {
						if (Math.abs(mDifX) > Math.abs(mDifY)) {
							mMoveDirection = MOVE_DIRECTION_HORIZONTAL;
						} else {
							mMoveDirection = MOVE_DIRECTION_VERTICAL;
						}
					}
				}
			}
			// The long press is dropped as soon as movement begins.
			if (mIsBeingDragged && mLongPressHandler != null) {
				mLongPressHandler.removeCallbacks(mLongPressRunnable);
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			// Ends an active drag with the last sampled velocities.
			if(mDraggedNode != null) {
				mOnClickListener.onDragEnd(mDragVelocityX, mDragVelocityY);
			}
			if (mLongPressHandler != null) {
				mLongPressHandler.removeCallbacks(mLongPressRunnable);
			}
			break;
		}
		return EVENTS > 0;
	}
	
	public boolean isHorFling() {
		return mMoveDirection == MOVE_DIRECTION_HORIZONTAL;
	}
	
	/**
	 * Matches need an active node, a shared event bit, a rect containing the point and a depth of
	 * at least minDeep. The strict > keeps the earliest node on equal depth; the result is null
	 * when nothing matches.
	 */
	private TouchNode getDeepestNode(PointF point, int event, int minDeep) {
		TouchNode result = null;
		int maxDeep = Integer.MIN_VALUE;
		for(TouchNode tn : mNodeContainer.touchChilds) {
			if(tn.active && (tn.event & event) != 0 && tn.rect.contains((int)point.x, (int)point.y)) {
				// keep the deepest matching node
				if(tn.deep >= minDeep && tn.deep > maxDeep) {
					result = tn;
					maxDeep = tn.deep;
				}
			}
		}
		return result;
	}

	/**
	 * Appends every match, not just the deepest one, then sorts the whole list deepest first.
	 */
	private void handleEvent(List<TouchNode> touchList, PointF pointToHit, int events, int minDeep) {
		for (TouchNode childNodeTouch : mNodeContainer.touchChilds) {
			if (childNodeTouch.active) {
				if (childNodeTouch.deep >= minDeep && childNodeTouch.rect.contains((int) pointToHit.x, (int) pointToHit.y)
						&& (childNodeTouch.event & events) != 0) {
					touchList.add(childNodeTouch);
				}
			}
		}
		Collections.sort(touchList, DEEP_COMPARATOR);
	}

	/**
	 * Distance between pointers 0 and 1; the event must hold at least two pointers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Writes the average position of pointers 0 and 1 into point.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * A positive dif (down minus current) means the finger moved left or up.
	 */
	private int getDirection(int dif, int event) {
		return event == FLING_VERTICAL ? (dif > 0 ? FLING_UP : FLING_DOWN) : (dif > 0 ? FLING_LEFT : FLING_RIGHT);
	}

	private boolean isUsed(int event, int EVENTS) {
		return (event & EVENTS) != 0;
	}

	
	public boolean onTouch(MotionEvent event) {
		return onTouch(event, mEvents);
	}
	
	/**
	 * Drops a delayed single tap that has not yet fired.
	 */
	private void cancelClick() {
		if(mHandler != null) {
			mHandler.removeCallbacks(mSingleClickRunnable);
		}
	}
}
