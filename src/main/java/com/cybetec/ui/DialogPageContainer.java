/*
 * Shows a page as a dialog over the main pages. The constructor builds the page view, sizes it
 * from the page rectangle and wraps it in a parent frame, and callers attach that frame instead of
 * the container. For modal dialogs (floating not 2) the frame carries a dimming shadow, and
 * touches outside the dialog go to a click detector whose tap cancels the message box or page
 * dialog. open and cancel run the shadow fade and the page animation, then call the listener.
 * Dragging keeps a DragInfo across onDragStart, onDrag and onDragEnd, which must be called in that
 * order.
 */
package com.cybetec.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.R;
import com.cybetec.TaskRunMode;
import com.cybetec.model.CalcPage;
import com.cybetec.model.data.Page;
import com.cybetec.model.touch.ClickDetector;
import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.touch.TouchNodeEmpty;
import com.cybetec.model.ui.UINodeContainer;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.stack.MainPageStackItem;

public class DialogPageContainer extends SimplePageContainer {
	
	/**
	 * Created only for modal dialogs and null otherwise, so each use is guarded by isModal().
	 */
	private ClickDetector mDialogClickDetector;
	/**
	 * Holds one empty touch node covering the whole environment size, so any point fed to the
	 * detector lands on that node.
	 */
	private UINodeContainer mDialogNodeContainer;
	/**
	 * Non-null only between onDragStart and onDragEnd; isDragged reports exactly this.
	 */
	private DragInfo mDragInfo;
	private DialogParentContainer mParentView;

	public DialogPageContainer(Context context, MagPageViewContainer container, CalcPage page) {
		super(context, container, page);
		mPageView = new BasePageContainerView(mContext, this, page.main.container, page.main.page);
		addView(mPageView);
		// Without a rectangle the layout params are left alone; a zero width or height keeps
		// MATCH_PARENT on that axis and skips its margin.
		if (page.pageRect != null) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			if (page.pageRect.width() > 0) {
				params.width = page.pageRect.width();
				params.leftMargin = page.pageRect.left;
			}
			if (page.pageRect.height() > 0) {
				params.height = page.pageRect.height();
				params.topMargin = page.pageRect.top;
			}
			setLayoutParams(params);
		}
		mPageView.setActive(true);
		// Built after mPageView so the dialog can add itself as a child; its constructor already
		// calls isModal, which reads the page.
		mParentView = new DialogParentContainer(context);
		mParentView.addView(this);
		
		if (isModal()) {
			mDialogNodeContainer = new UINodeContainer(new Rect(), null, 0, null);
			mDialogNodeContainer.bindedEvents = 1;
			TouchNode node = new TouchNodeEmpty(new Rect(0, 0, mEnv.width, mEnv.height), 1, 0);
			mDialogNodeContainer.touchChilds.add(node);
			// Only a tap is acted on; the pinch, long-touch, drag and fling callbacks do nothing,
			// and onDragStart returns false to refuse drags.
			mDialogClickDetector = new ClickDetector(new ClickDetector.OnClickListener() {
				
				@Override
				public void touchEvent(TouchNode node, Point touchPoint) {
					if (getPage().isMessageBox()) {
						mMagContainer.getMagDialogs().cancelMessageBox(false);
					} else {
						mMagContainer.getMagDialogs().cancelPageDialog(false);
					}
				}
				
				@Override
				public void spreadPinch(TouchNode node, boolean increased) {
				}
				
				@Override
				public void longTouchEvent(TouchNode node, Point touchPoint) {
				}
				
				@Override
				public boolean onDragStart(TouchNode node, int direction) {
					return false;
				}
				
				@Override
				public void onDrag(int x, int y) {
				}
				
				@Override
				public void onDragEnd(float velocityX, float velocityY) {
				}
				
				@Override
				public void flingEvent(TouchNode node, int x, int y) {
				}
			}, mDialogNodeContainer.bindedEvents, mDialogNodeContainer);
		}
	}

	/**
	 * The shadow and outside-touch handling live in this wrapper, so it is the view to add to the
	 * tree.
	 */
	public View getViewToAttach() {
		return mParentView;
	}
	
	public void open(final boolean isInstant, final CompleteListener listener) {
		mParentView.onOpen(isInstant);
		// An instant open completes at once with no page animation, though onOpen has already
		// attached the shadow fade.
		if (isInstant) {
			listener.complete();
		} else {
			int duration = getPage().getAnimationSpeed();
			int resId = PageAnimationLauncher.createOpenAnimation(getPage());
			Animation animation = PageAnimationLauncher.createAnimation(mContext, resId, duration);
			PageAnimationLauncher.startAnimationForView(mPageView, animation, listener);
		}
	}
	
	public void cancel(boolean isInstant, final CompleteListener listener) {
		mParentView.onCancel(isInstant);
		if (isInstant) {
			listener.complete();
		} else {
			int duration = getPage().getAnimationSpeed();
			int resId = PageAnimationLauncher.createCloseAnimation(getPage());
			Animation animation = PageAnimationLauncher.createAnimation(mContext, resId, duration);
			if (animation != null) {
				// Keeps the page at the closing animation's last frame instead of letting it snap
				// back to its start state when the animation ends.
				animation.setFillAfter(true);
			}
			PageAnimationLauncher.startAnimationForView(mPageView, animation, new CompleteListener() {
				
				@Override
				public void complete() {
					listener.complete();
				}
			});
		}
	}
	
	public boolean isDragged() {
		return mDragInfo != null;
	}
	
	public void onDragStart() {
		mDragInfo = new DragInfo();
		Page page = mPageView.getPage();
		// scrollFrom 0 gives BOTTOM, 1 gives RIGHT, 2 gives LEFT and any other value gives TOP;
		// the travel distance is the page height for vertical sides and the width for horizontal
		// ones.
		switch (page.scrollFrom) {
		case 0:
			mDragInfo.side = DragInfo.BOTTOM;
			mDragInfo.distance = page.height;
			break;
		case 1:
			mDragInfo.side = DragInfo.RIGHT;
			mDragInfo.distance = page.width;
			break;
		case 2:
			mDragInfo.side = DragInfo.LEFT;
			mDragInfo.distance = page.width;
			break;
		default:
			mDragInfo.side = DragInfo.TOP;
			mDragInfo.distance = page.height;
			break;
		}
		mPageView.onDragStart();
	}
	
	public void onDrag(int diffX, int diffY) {
		// Subtracts the move from the current offset and clamps it to the DragInfo range, e.g.
		// side TOP, distance 400, offset 390, diffY -30 gives 420, clamped to 400. It redraws only
		// when the offset changes.
		if (mDragInfo.vertical()) {
			int dragY = mPageView.getDragY() - diffY;
			dragY = mDragInfo.checkValue(dragY);
			if (dragY != mPageView.getDragY()) {
				mPageView.dragToY(dragY);
				invalidate();
			}
		} else {
			int dragX = mPageView.getDragX() - diffX;
			dragX = mDragInfo.checkValue(dragX);
			if (dragX != mPageView.getDragX()) {
				mPageView.dragToX(dragX);
				invalidate();
			}
		}
	}
	
	public void onDragEnd(final CompleteListener listener) {
		// The listener is passed only when the page ends hidden, so it fires only for a drag that
		// closes the dialog; the drag state is cleared either way.
		boolean visible = mPageView.isVisibleOnDragEnd(mDragInfo);
		mPageView.onDragEnd(mDragInfo, visible, visible ? null : listener);
		mDragInfo = null;
	}
	
	public boolean isModal() {
		return getPage().floating != 2;
	}

	public MainPageStackItem getStackItem() {
		return mMainStackItem;
	}
	
	@Override
	public void recreate(final TaskRunMode runMode) {
		LogSystem.d("Refresh dialog page");
		super.recreate(runMode);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Outside touches are fed to the detector, but the superclass result is still returned, so
		// the event keeps reaching the children.
		if (isModal() && mPageView.checkOutside(ev)) {
			mDialogClickDetector.onTouch(ev, mDialogNodeContainer.bindedEvents);
		}
		
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes the event only for a modal dialog and a point outside the page view; otherwise
		// returns false so it can pass on.
		return isModal() ?
				(mPageView.checkOutside(event) ?
						mDialogClickDetector.onTouch(event) :
						false) :
				false;
	}
	
	/**
	 * Compares event coordinates with this view's bounds in its parent, which matches events
	 * delivered to DialogParentContainer; points on an edge count as inside.
	 */
	private boolean checkOutside(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		return ((x < this.getLeft()) || (x > this.getRight()) || (y < this.getTop()) || (y > this.getBottom()));
	}
	
	@Override
	protected boolean isInFocus() {
		// Focused only while this dialog's stack item is the page the stack reports as opened.
		return mEnv.getPageStack().getOpenedPage() == mMainStackItem;
	}
	
	class DialogParentContainer extends FrameLayout {

		/**
		 * Semi-transparent black layer at child index 0 so it stays under the dialog; null for
		 * non-modal dialogs.
		 */
		private View mShadow;
		
		public DialogParentContainer(Context context) {
			super(context);
			if (isModal()) {
				mShadow = new FrameLayout(DialogPageContainer.this.mContext);
				mShadow.setBackgroundColor(Color.parseColor("#88000000"));
				this.addView(mShadow, 0);
				mShadow.setVisibility(View.INVISIBLE);
			}
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			if (isModal() && checkOutside(ev)) {
				mDialogClickDetector.onTouch(ev, mDialogNodeContainer.bindedEvents);
			}
			
			return super.onInterceptTouchEvent(ev);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return isModal() ?
					(checkOutside(event) ?
							mDialogClickDetector.onTouch(event) :
							false) :
					false;
		}
		
		private void onOpen(boolean isInstant) {
			if (mShadow != null) {
				mShadow.setVisibility(View.VISIBLE);
			}
			int duration = getPage().getAnimationSpeed();
			if (mShadow != null) {
				Animation fadeAnimation = AnimationUtils.loadAnimation(DialogPageContainer.this.mContext, R.anim.fade_in);
				fadeAnimation.setDuration(duration);
				mShadow.setAnimation(fadeAnimation);
			}
		}
		
		private void onCancel(boolean isInstant) {
			// An instant cancel removes the shadow view outright; an animated one fades it out and
			// hides it but leaves it attached.
			if (isInstant) {
				if (mShadow != null) {
					this.removeView(mShadow);
				}
			} else {
				int duration = getPage().getAnimationSpeed();
				if (mShadow != null) {
					Animation fadeAnimation = AnimationUtils.loadAnimation(DialogPageContainer.this.mContext, R.anim.fade_out);
					fadeAnimation.setDuration(duration);
					mShadow.setAnimation(fadeAnimation);
					mShadow.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
}
