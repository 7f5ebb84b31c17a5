/*
 * Shows one child container at a time and moves between them by drag, programmatic flip or timed
 * autoplay. displayChild, fling and the autoplay handler all reach onDragStart, which picks the
 * target item, a DragInfo side and a drag mode. onDrag and onDragChanged scroll the two visible
 * pages, and onDragEnd either finishes at once or hands off to a ScrollThread animation.
 * onDragFinished commits or drops the target, and onPageChanged saves the position, reports it to
 * linked panels, reschedules autoplay and sends analytics. At the edge of a non-cyclic flipper an
 * EdgeEffect glow is pulled instead and painted in draw.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewCompat;
import android.util.Pair;
import android.view.View;
import android.widget.EdgeEffect;

import com.cybetec.CompleteListener;
import com.cybetec.model.ui.UINode;
import com.cybetec.model.ui.UINodeContainer;
import com.cybetec.model.ui.UINodeContainerFlipper;
import com.cybetec.thread.BackgroundThread;
import com.cybetec.ui.DragInfo;
import com.cybetec.ui.Environment;
import com.cybetec.ui.anim.AnimationListener;
import com.cybetec.ui.anim.AnimationThread;

import java.util.ArrayList;
import java.util.List;

public class FlipperContainerView extends UIContainerView implements UIContainerView.ILifeCycle {
	private final UINodeContainerFlipper mNode;
	private final List<Item> mItems = new ArrayList<>();
	/**
	 * Item on screen; it stays null unless createViews finds at least one container child.
	 */
	private Item mCurrentItem;
	/**
	 * Target of a transition in progress, set in onDragStart and cleared in onDragFinished; while
	 * it is set, displayChild and autoplay do nothing.
	 */
	private Item mNextItem;
    /**
     * Points at mEdgeGlowLeft or mEdgeGlowRight only while a non-cyclic edge is being pulled;
     * onDragEnd releases it and sets it back to null.
     */
    private EdgeEffect mEdgeGlow;
    private EdgeEffect mEdgeGlowLeft;
    private EdgeEffect mEdgeGlowRight;
	private int mItemsCount;
	/**
	 * Copy of the node flag that displayChild uses to choose a direction; autoplay forces it on
	 * for one call, while getNextItemByDirection reads mNode.cyclic directly.
	 */
	private boolean mCyclic;
    /**
     * Drag offsets along the active axis; the mLast pair keeps the value from before the latest
     * change and is read by onDragEnd.
     */
    private int mDragX;
    private int mDragY;
    private int mLastDragX;
    private int mLastDragY;
    private int mPageWidth;
    private int mPageHeight;
	private boolean mIsDeleted;
    /**
     * True while a ScrollThread animation runs; it blocks new drags and autoplay ticks.
     */
    private boolean mIsPageDragAnim;
    /**
     * Set between loadStaticImages and unloadStaticImages, so that visibility changes also refresh
     * images.
     */
    private boolean mNeedLoadImages;
    
    public static final int FLIP_LEFT = 0;
    public static final int FLIP_RIGHT = 1;
    public static final int FLIP_TOP = 2;
    public static final int FLIP_BOTTOM = 3;
    
    /**
     * DRAG_BOTH moves both pages, DRAG_CURRENT moves only the leaving page and DRAG_NEXT only the
     * arriving one.
     */
    private static final int DRAG_BOTH = 0;
    private static final int DRAG_CURRENT = 1;
    private static final int DRAG_NEXT = 2;
    private int mDragMode;
    private DragInfo mDragInfo;

	public FlipperContainerView(Context cont, UINodeContainerFlipper node, PageContainerView pageView) {
		super(cont, node, pageView);
		mNode = node;
        mPageWidth = mNode.rect.width();
        mPageHeight = mNode.rect.height();
		mCyclic = mNode.cyclic;
		setMeasureAllChildren(true);
        mEdgeGlowLeft = new EdgeEffect(cont);
        mEdgeGlowRight = new EdgeEffect(cont);
	}
	
	@Override
    public void createViews() {
		super.createViews();
		// create similar to adapter
		int childIndex = 0;
		// Only container children become pages, and childIndex counts just those, so Item.index is
		// a position among pages, not among mNode.childs.
		for (int i = 0; i < mNode.childs.size(); i++) {
			UINode node = mNode.childs.get(i);
			if (node instanceof UINodeContainer) {
				UIContainerView view = new SimpleContainerView(mContext, (UINodeContainer) node, mPageView);
				view.createViews();
				addView(view);
				mItems.add(new Item(view, childIndex));
				childIndex++;
			}
		}
		mItemsCount = mItems.size();
		if (mItemsCount > 0)
			displayFirstChild();
	}
	
    /**
     * Stops autoplay: the flag blocks rescheduling in onPageChanged and in the handler, and any
     * pending tick is dropped.
     */
    public void onDelete() {
		mIsDeleted = true;
		mHandler.removeMessages(0);
	}

    public void onPause() {
    }

    public void onResume() {
    }
	
	public int getPanelId() {
		return mNode.panelId;
	}
	
	public int getPanelNumber() {
		return mNode.numOfPanel;
	}
	
	private View getCurrentView() {
		return mCurrentItem != null ? getChildAt(mCurrentItem.index) : null;
	}
	
	@Override
	public int getBaseline() {
		return getCurrentView() != null ? getCurrentView().getBaseline() : super.getBaseline();
	}
	
	// first displaying after creation. No sense to animate it
	private void displayFirstChild() {
		// An out-of-range stored position falls back to the first page, and that value is written
		// back to the node.
		if (mNode.displayChild > mItemsCount - 1)
			mNode.displayChild = 0;
		mCurrentItem = mItems.get(mNode.displayChild);
		updatePageVisibility();
		// The page is shown without animation, and the change notification is posted to run 100 ms
		// later rather than immediately.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				onPageChanged();
			}
		}, 100);
	}

    private void displayChild(int whichChild) {
		// Ignored before the first page is set or while a transition is pending.
		if (mCurrentItem == null || mNextItem != null)
			return;

		if (whichChild < 0)
			whichChild = 0;
		if (whichChild >= mItemsCount)
			whichChild = mItemsCount - 1;
		
		if (mCurrentItem.index == whichChild)
			return;

		// define direction
		boolean forward = whichChild > mCurrentItem.index;
		// In cyclic mode a jump between the two ends counts as one step across the wrap: with 5
		// items, index 4 to 0 gives 4 - 0 == 4, so it is forward, and 0 to 4 is backward.
		if (mCyclic) {
			if (mCurrentItem.index - whichChild == mItemsCount - 1) {
				forward = true;
			} else if (whichChild - mCurrentItem.index == mItemsCount - 1) {
				forward = false;
			}
		}

		int mode = -1;
		// calculate fling mode depending on direction and flipper type
		switch (mNode.type) {
		case 0:
			mode = forward ? FLIP_LEFT : FLIP_RIGHT;
			break;
		case 1:
			mode = forward ? FLIP_RIGHT : FLIP_LEFT;
			break;
		case 2:
			mode = forward ? FLIP_TOP : FLIP_BOTTOM;
			break;
		default:
			mode = forward ? FLIP_BOTTOM : FLIP_TOP;
		}
		fling(mode, whichChild);
	}
	
	/**
	 * Method uses for link page to appropriate position
	 * @param number desired position
	 */
	public void displayPageByNumber(int number) {
		// Takes a 1-based number, the same base that getCurrentItemIndex reports.
		displayChild(number - 1);
	}
	
	/**
	 * Maps a flip direction to a target index or a code. It returns -2 at an edge of a continuous
	 * flipper, -3 at an edge of a non-cyclic one, and -1 when no valid target exists. Only
	 * horizontal types set checkContScroll, so at an end a vertical type yields -1 unless cyclic
	 * wrapping applies.
	 */
	private int getNextItemByDirection(int dir) {
		boolean firstNode = mCurrentItem.index == 0;
		boolean lastNode = mCurrentItem.index == mItemsCount - 1;
		boolean showNext = false;
		boolean showPrev = false;
		boolean checkContScroll = false;
		switch (mNode.type) {
		case 0: // left, from right edge to left
			if (dir == FLIP_RIGHT) {
				checkContScroll = firstNode;
				showPrev = true;
			} else if (dir == FLIP_LEFT) {
				checkContScroll = lastNode;
				showNext = true;
			}
			break;
		case 1: // right, from left edge to right
			if (dir == FLIP_RIGHT) {
				checkContScroll = lastNode;
				showNext = true;
			} else if (dir == FLIP_LEFT) {
				checkContScroll = firstNode;
				showPrev = true;
			}
			break;
		case 2: // top, from bottom to top
			if (dir == FLIP_BOTTOM) {
				showPrev = true;
				break;
			} else if (dir == FLIP_TOP) {
				showNext = true;
			}
			break;
		case 3: // bottom, from top to bottom
			if (dir == FLIP_BOTTOM) {
				showNext = true;
				break;
			} else if (dir == FLIP_TOP) {
				showPrev = true;
			}
			break;
		}
		
		if (checkContScroll) {
			if (mNode.continuous)
				return -2;
			if (!mNode.cyclic)
				return -3;
		}
		
		int nextIndex = -1;
		if (showNext) {
			if (lastNode && mNode.cyclic)
				nextIndex = 0;
			else
				nextIndex = mCurrentItem.index + 1;
		} else if (showPrev) {
			if (firstNode && mNode.cyclic)
				nextIndex = mItemsCount - 1;
			else
				nextIndex = mCurrentItem.index - 1;
		}
		// Rejects out-of-range targets and a wrap back onto the same item, as happens with a
		// single cyclic page.
		if (nextIndex >= 0 && nextIndex < mItemsCount && nextIndex != mCurrentItem.index)
			return nextIndex;
		return -1;
	}
	
    /**
     * Performs a whole flip without touch: it starts the drag, fakes a one-pixel earlier position
     * on the drag side, then ends the drag so that DragInfo decides the finishing animation. For
     * LEFT, mDragX is 0 after onDragStart and mLastDragX becomes -1. When an edge glow is active
     * the nudge is skipped, and onDragEnd only releases the glow.
     */
    public void fling(int direction, int nextPos) {

    	if (onDragStart(direction, nextPos) >= 0) {
           if (mEdgeGlow == null) switch (mDragInfo.side) {
	    	case DragInfo.LEFT:
	    		mLastDragX = mDragX - 1;
	    		break;
	    	case DragInfo.TOP:
	    		mLastDragY = mDragY - 1;
	    		break;
	    	case DragInfo.RIGHT:
	    		mLastDragX = mDragX + 1;
	    		break;
	    	case DragInfo.BOTTOM:
	    		mLastDragY = mDragY + 1;
	    		break;
	    	}    		
        	onDragEnd();
        }
    }
	
    /**
     * Returns the resolved target index or a negative code when nothing starts, and 0 when an edge
     * glow starts; while an animation runs it returns nextPos unchanged.
     */
    public int onDragStart(int direction, int nextPos) {
    	if (mCurrentItem == null || mIsPageDragAnim)
    		return nextPos;
    	
		if (nextPos == -1) {
			nextPos = getNextItemByDirection(direction);
		}
        
		// edge of a non-cyclic flipper: go through EdgeEffect animation
		if (nextPos == -3) {
			// Flipping left at the end pulls the right glow; any other direction pulls the left
			// one.
			mEdgeGlow = (direction == FLIP_LEFT) ? mEdgeGlowRight : mEdgeGlowLeft;
			nextPos = 0;
		} else if (nextPos >= 0) {
			// The target is made visible before any scrolling so that both pages can be drawn
			// during the drag.
			mNextItem = mItems.get(nextPos);
			updatePageVisibility();
	        mDragInfo = new DragInfo();
	        switch (direction) {
	    	case FLIP_LEFT:      		
	    		mDragInfo.distance = mPageWidth;
	    		mDragInfo.side = DragInfo.LEFT;
	    		break;
	    	case FLIP_RIGHT:      		
	    		mDragInfo.distance = mPageWidth;
	    		mDragInfo.side = DragInfo.RIGHT;
	    		break;
	    	case FLIP_TOP:      		
	    		mDragInfo.distance = mPageHeight;
	    		mDragInfo.side = DragInfo.TOP;
	    		break;
	    	case FLIP_BOTTOM:      		
	    		mDragInfo.distance = mPageHeight;
	    		mDragInfo.side = DragInfo.BOTTOM;
	    		break;
	    	}

            // With page sliding only one page moves. It is the leaving page when the drag side
            // matches the flipper type's own side and the arriving page otherwise. The moving page
            // is then brought to the front so it draws over the still one.
            if (mNode.pageSliding) {
                switch (mDragInfo.side) {
                    case DragInfo.LEFT:
                        mDragMode = (mNode.type == 0) ? DRAG_CURRENT : DRAG_NEXT;
                        break;
                    case DragInfo.TOP:
                        mDragMode = (mNode.type == 2) ? DRAG_CURRENT : DRAG_NEXT;
                        break;
                    case DragInfo.RIGHT:
                        mDragMode = (mNode.type == 1) ? DRAG_CURRENT : DRAG_NEXT;
                        break;
                    case DragInfo.BOTTOM:
                        mDragMode = (mNode.type == 3) ? DRAG_CURRENT : DRAG_NEXT;
                        break;
                }
            } else {
                mDragMode = DRAG_BOTH;
            }

            if (mDragMode == DRAG_CURRENT) {
                mCurrentItem.view.bringToFront();
            } else if (mDragMode == DRAG_NEXT) {
                mNextItem.view.bringToFront();
            }

			// Resets the offsets and, through onDragChanged, places the next page just beyond the
			// edge before the first move.
			mDragY = mLastDragY = mDragX = mLastDragX = 0;
            onDragChanged();
		}
        return nextPos;
	}
    
    /**
     * With an edge glow, the pull scales with the drag size relative to the view width: dx 540 on
     * a 1080-pixel view pulls 0.5, capped at 1. Otherwise only the axis of the drag side is used,
     * the new value passes through DragInfo.checkValue, and the pages move only when that value
     * changes.
     */
    public void onDrag(int dx, int dy) {
    	if (mEdgeGlow != null) {
        	final float displacement = ((float) Math.abs(dx)) / getWidth();
            final float pullDistance = Math.min(displacement, 1.f);
            mEdgeGlow.onPull(pullDistance);
            postInvalidate();
    	} else {
	    	if (mDragInfo.vertical()) {
		    	int newDragY = mDragY + dy;
		    	newDragY = mDragInfo.checkValue(newDragY);
			    if (newDragY != mDragY) {
			    	mLastDragY = mDragY;
			    	mDragY = newDragY;
		            onDragChanged();
			    }
	    	} else {
		    	int newDragX = mDragX + dx;
		    	newDragX = mDragInfo.checkValue(newDragX);
			    if (newDragX != mDragX) {
			    	mLastDragX = mDragX;
			    	mDragX = newDragX;
		            onDragChanged();
			    }
	    	}
    	}
    }
    
    /**
     * Scrolls the pages so they meet along the drag side. On LEFT with mPageWidth 1000 and mDragX
     * 300, the current page scrolls to 300 and the next page to -700, so the next page's content
     * starts 700 pixels in, exactly where the current page ends.
     */
    private void onDragChanged() {
	    switch (mDragInfo.side) {
	    	case DragInfo.LEFT:
                if (mDragMode != DRAG_NEXT)
                    mCurrentItem.view.scrollTo(mDragX, 0);
                if (mDragMode != DRAG_CURRENT)
                    mNextItem.view.scrollTo(mDragX - mPageWidth, 0);
	    		break;
	    	case DragInfo.TOP:
	            if (mDragMode != DRAG_NEXT)
	                mCurrentItem.view.scrollTo(0, mDragY);
	            if (mDragMode != DRAG_CURRENT)
	                mNextItem.view.scrollTo(0, mDragY - mPageHeight);
	            break;
	    	case DragInfo.RIGHT:
                if (mDragMode != DRAG_NEXT)
                    mCurrentItem.view.scrollTo(mDragX, 0);
                if (mDragMode != DRAG_CURRENT)
                    mNextItem.view.scrollTo(mDragX + mPageWidth, 0);
	    		break;
	    	case DragInfo.BOTTOM:
	            if (mDragMode != DRAG_NEXT)
	                mCurrentItem.view.scrollTo(0, mDragY);
	            if (mDragMode != DRAG_CURRENT)
	                mNextItem.view.scrollTo(0, mDragY + mPageHeight);
	            break;
	    }
    }
    
    /**
     * DragInfo turns the final offset and the last movement into a target offset and a second
     * value that is passed to the animation as its speed. When that value is above zero, a
     * ScrollThread runs from the current offset; otherwise the drag finishes at once.
     */
    public void onDragEnd() {
    	if (mEdgeGlow != null) {
            mEdgeGlow.onRelease();
            mEdgeGlow = null;
    	} else {
	    	int value = mDragInfo.vertical() ? mDragY : mDragX;
	    	int lastValue = mDragInfo.vertical() ? mLastDragY : mLastDragX;
	    	boolean visible = mDragInfo.checkVisibilityOnFinish(value, lastValue);
		    Pair<Integer, Integer> param = mDragInfo.onDragEnd(value, visible,
		    		getBasePageView().getPage().getAnimationSpeed());
		    if (param.second > 0) {
		    	if (mDragInfo.vertical()) {
		    		ScrollThread thr = new ScrollThread(false);
		    		thr.start(mDragY, param.first, param.second);
		    	} else {
		    		ScrollThread thr = new ScrollThread(true);
		    		thr.start(mDragX, param.first, param.second);
		    	}
            	ViewCompat.postInvalidateOnAnimation(this);
		    } else {
		    	onDragFinished();
		    }
    	}
    }
    
    /**
     * Resets both pages' scroll first. An offset of zero on both axes drops the target, and any
     * other offset commits it as the current page. Visibility is updated after the swap, so only
     * the new current page stays shown.
     */
    private void onDragFinished() {
        mNextItem.view.scrollTo(0, 0);
        mCurrentItem.view.scrollTo(0, 0);
        boolean needRefresh = false;
		if (mDragX == 0 && mDragY == 0) {
			mNextItem = null;
	    } else {
	    	// Moving from the first page to the second on a page holding a particular plugin
	    	// refreshes the main page, which happens last, after the state is reset.
	    	if (mNextItem.index == 1
	    			&& mCurrentItem.index == 0
	    			&& getPageContainer().getPage().containPlugin("GMPlugInDoGoodAmutot"))
	    		needRefresh = true;
	    	mCurrentItem = mNextItem;
	    	mNextItem = null;
	    	onPageChanged();
	    }
	    updatePageVisibility();
	    mDragY = mDragX = 0;
	    
	    if (needRefresh) {
	    	getMagContainer().refreshNormalMainPage();
	    }
    }
    
    private void onPageChanged() {
		Environment.getInstance().getPageStack().saveScroll(mNode.pageId, mNode.panelId, mNode.baseArticleId,
				 mCurrentItem.index + 1);

		// Positions passed on are 1-based, and num2 counts from the end for types 1 and 3: with 5
		// items at index 1, num1 is 2 and num2 is 4.
		int num1 = mCurrentItem.index + 1;
		int num2 = mCurrentItem.index + 1;
		if (mNode.type == 1
				|| mNode.type == 3)
			num2 = mItemsCount - mCurrentItem.index; 
		getPageContainer().linkedPanelChanged(getPanelId(), num1, num2, mNode.numOfPanel);

		// Any pending tick is removed so that only one is ever queued, and the next one fires
		// after playTime seconds.
		if (mNode.playTime != 0 && !mIsDeleted) {
			if (mHandler.hasMessages(0))
				mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, mNode.playTime * 1000);
		}
		
		if (mNode.analyticsScroll != null) {
			getMagContainer().trackEvent(mNode.analyticsScroll, mNode.baseArticleId);
		}

		if (mNode.analyticsToEnd != null && mCurrentItem.index == mItemsCount - 1) {
			getMagContainer().trackEvent(mNode.analyticsToEnd, mNode.baseArticleId);
		}
		
		// if a child holds the focus then move it forward
		View focus = getFocusedChild();
		if (focus != null)
			requestFocus(View.FOCUS_FORWARD);
    }
	
	/**
	 * Shows only the current and target items and mirrors that in each node's visible flag, making
	 * every other item GONE. While static images are loaded, onScreenChanged(true) runs again for
	 * the new set.
	 */
	private void updatePageVisibility() {
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			Item item = mItems.get(i);
			if (item == mCurrentItem || item == mNextItem) {
				item.view.setVisibility(View.VISIBLE);
				item.view.getNode().visible = true;
			} else {
				item.view.setVisibility(View.GONE);
				item.view.getNode().visible = false;
			}
		}
		if (mNeedLoadImages)
			onScreenChanged(true);
	}
	
	@Override
	public void loadStaticImages(BackgroundThread decodeThread, final CompleteListener callback) {
		super.loadStaticImages(decodeThread, callback);
		mNeedLoadImages = true;
	}
	
	@Override
	public void unloadStaticImages() {
		super.unloadStaticImages();
		mNeedLoadImages = false;
	}

	/**
	 * Returns a 1-based position, or -1 before any page is set.
	 */
	public int getCurrentItemIndex() {
		return (mCurrentItem != null) ? mCurrentItem.index + 1 : -1;
	}

	// child container with its position in the flipper
	private class Item {
		UIContainerView view;
		int index;
		
		Item(UIContainerView v, int index) {
			view = v;
			this.index = index;
		}
	}
	
    /**
     * Not a thread itself: it wraps an AnimationThread and feeds each progress value into the drag
     * offset on the UI thread through post.
     */
    private class ScrollThread implements AnimationListener {
    	AnimationThread thread;
    	boolean horizontal;
    	
    	public ScrollThread(boolean horizontal) {
    		this.horizontal = horizontal;
    	}
    	
    	void start(int startValue, int finalValue, int speed) {
    		thread = new AnimationThread(speed, startValue, finalValue, this);
        	thread.start();
        	mIsPageDragAnim = true;
    	}
    	
		@Override
		public void onProgress(final float value, final boolean finished) {
			post(new Runnable() {
    			public void run() {
    				if (horizontal)
    					mDragX = (int) value;
    				else
    					mDragY = (int) value;
    	            onDragChanged();
    	            // onDragFinished runs before the flag clears, so a new drag cannot start until
    	            // the switch is committed.
    	            if (finished) {
    	            	onDragFinished();
    	            	mIsPageDragAnim = false;
    	            }
    			}
    		});
		}
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Glows are drawn over the children, with the canvas rotated so that each glow lies along
        // its vertical edge. A true return from draw keeps invalidating until the glow ends.
        if (!mEdgeGlowLeft.isFinished()) {
            final int restoreCount = canvas.save();
            final int height = getHeight();

            canvas.rotate(270);
            canvas.translate(-height, 0);
            mEdgeGlowLeft.setSize(height, getWidth());
            if (mEdgeGlowLeft.draw(canvas)) {
                postInvalidate();
            }
            canvas.restoreToCount(restoreCount);
        }
        if (!mEdgeGlowRight.isFinished()) {
            final int restoreCount = canvas.save();
            final int width = getWidth();
            final int height = getHeight();

            canvas.rotate(90);
            canvas.translate(0, -width);
            mEdgeGlowRight.setSize(height, width);
            if (mEdgeGlowRight.draw(canvas)) {
                postInvalidate();
            }
            canvas.restoreToCount(restoreCount);
        }
    }
    
    private final Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// Skipped after deletion or during a transition. Cyclic mode is forced on for the call
    		// so that the step from the last page to the first counts as forward; onPageChanged
    		// queues the next tick once the flip completes.
    		if (mIsDeleted || mIsPageDragAnim || mNextItem != null)
    			return;
    		
    		boolean c = mCyclic;
    		mCyclic = true;
    		if (mCurrentItem.index == mItemsCount - 1)
    			displayChild(0);
    		else
    			displayChild(mCurrentItem.index + 1);
    		mCyclic = c;
    	}
    };
}
