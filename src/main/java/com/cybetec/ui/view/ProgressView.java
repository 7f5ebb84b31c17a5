/*
 * Draws a horizontal progress bar with a thumb and turns horizontal touches into a progress value.
 * Progress is an integer from 0 to mMax - 1. setProgress clamps into that range and onDraw maps it
 * to a fraction of the track, while touch handling computes it from the finger position and
 * reports it to a ProgressChangeListener. The track is painted from colors, from a pair of
 * drawables clipped at the progress point, or not at all. Drawing and touch mapping use the sizes
 * stored in onLayout, and with RTL set both the drawing and the touch x are mirrored.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.cybetec.ui.Environment;
import com.cybetec.util.Utils;

public class ProgressView extends View {

	/**
	 * Receives each progress value computed from a touch; finished is true only for the value
	 * taken on ACTION_UP.
	 */
	public interface ProgressChangeListener {

		public void onProgressChanged(int progress, boolean finished);

	}

	/**
	 * Select how onDraw paints the track: PROGRESS_COLOR fills two rectangles, PROGRESS_DRAWABLE
	 * draws mBgDrawable plus a clipped mProgressDrawable, and PROGRESS_NONE leaves only the thumb.
	 */
	private static final int PROGRESS_NONE = 0;
	private static final int PROGRESS_COLOR = 1;
	private static final int PROGRESS_DRAWABLE = 2;

	private int mMax;
	private int mProgress;
	private ProgressChangeListener mListener;

	private Paint mPaint;
	private int mProgressType = PROGRESS_COLOR;
	private Drawable mBgDrawable;
	private Drawable mProgressDrawable;
	private BitmapDrawable mThumbDrawable;
	private int mBackgroundColor = 0xFF888888;
	private int mProgressColor = 0xFF0000FF;
	private float mProgressSize;
	private float mThumbSize;

	private int mScaledTouchSlop;
	private float mTouchDownX;
	private boolean mIsDragging;

	private int mHeight, mWidth;
	
	private boolean mRTL;

	public ProgressView(Context context) {
		super(context);
		setWillNotDraw(false);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		mProgressSize = 3.0f * Utils.sDimensionScale;
		mThumbSize = 9.0f * Utils.sDimensionScale;
		mScaledTouchSlop = ViewConfiguration.get(context)
				.getScaledTouchSlop();
	}

	/**
	 * Clamps to 0..mMax-1, so with mMax 100 a value of 150 becomes 99; postInvalidate allows calls
	 * from outside the UI thread.
	 */
	public void setProgress(int progress) {
		if (progress < 0)
			progress = 0;
		if (progress >= mMax)
			progress = mMax - 1;

		mProgress = progress;

		postInvalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	public void setMax(int max) {
		// A max of 1 or less becomes 100, which keeps mMax - 1 positive for the divisions in
		// onDraw and trackTouchEvent.
		mMax = max > 1 ? max : 100;
	}

	public int getMax() {
		return mMax;
	}

	public void setProgressChangeListener(ProgressChangeListener listener) {
		mListener = listener;
	}

	public void setProgressColor(int bgColor, int progressColor) {
		mProgressType = PROGRESS_COLOR;
		mBackgroundColor = bgColor;
		mProgressColor = progressColor;
	}

	public void setProgressDrawable(Drawable bgDrawable,
			Drawable progressDrawable, int h) {
		mProgressType = PROGRESS_DRAWABLE;
		mBgDrawable = bgDrawable;
		mProgressDrawable = progressDrawable;
		mProgressSize = h;
	}

	public void clearProgressDrawable() {
		mProgressType = PROGRESS_NONE;
	}

	public void setThumb(BitmapDrawable drawable, int s) {
		mThumbDrawable = drawable;
		mThumbSize = s;
	}

	public void setRTL(boolean value) {
		mRTL = value;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Initialize sizes
		mHeight = bottom - top;
		mWidth = right - left;
		// Sizes are capped to the view height here, so sizes passed later to setProgressDrawable
		// or setThumb are only capped on the next layout pass.
		mThumbSize = Math.min(mThumbSize, mHeight);
		mProgressSize = Math.min(mProgressSize, mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mRTL) {
			float px = getWidth()/2.0f;
			float py = getHeight()/2.0f;
			canvas.scale(-1.0f, 1.0f, px, py);
		}
		
		// Progress width (for thumb translation)
		float sWidth = mWidth - mThumbSize;

		// Calculate translation and progress bar rect positions
		float progress = mProgress / (float) (mMax - 1);

		// With mWidth 200, mThumbSize 20, mMax 101 and mProgress 50, the fraction is 0.5, sWidth
		// is 180 and progressWidth is 90, so the track spans 10 to 190 and pLimit is 100.
		float progressWidth = sWidth * progress;
		float lx = mThumbSize / 2;
		float rx = mWidth - mThumbSize / 2;
		float ty = (mHeight - mProgressSize) / 2;
		float by = (mHeight + mProgressSize) / 2;

		float pLimit = lx + progressWidth;

		// Draw background progress
		if (mProgressType == PROGRESS_COLOR) {
			mPaint.setColor(mBackgroundColor);
			canvas.drawRect(lx, ty, rx, by, mPaint);

			// Draw progress
			mPaint.setColor(mProgressColor);
			canvas.drawRect(lx, ty, pLimit, by, mPaint);
		} else if (mProgressType == PROGRESS_DRAWABLE) {
			mBgDrawable.setBounds((int) lx, (int) ty, (int) rx, (int) by);
			mBgDrawable.draw(canvas);

			canvas.save();
			// Clipping at pLimit shows only the filled part of the full-width progress drawable
			// instead of stretching it.
			canvas.clipRect(0, 0, pLimit, mHeight);
			mProgressDrawable
					.setBounds((int) lx, (int) ty, (int) rx, (int) by);
			mProgressDrawable.draw(canvas);
			canvas.restore();
		}

		// Draw thumb at progress limit
		ty = (mHeight - mThumbSize) / 2;
		if (mThumbDrawable != null) {
			mThumbDrawable.setBounds(0, 0, (int) mThumbSize, (int) mThumbSize);

			canvas.save();
			// Placing the thumb's left edge at progressWidth puts its center at pLimit.
			canvas.translate(progressWidth, ty);
			mThumbDrawable.draw(canvas);
			canvas.restore();
		} else {
			mPaint.setColor(0xFFFF0000);
			canvas.drawCircle(pLimit, ty, mThumbSize / 2, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;
		if (isEnabled()) {
			if (mRTL)
				event.setLocation(getWidth() - event.getX(), event.getY());
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mTouchDownX = event.getX();
				// This shared static flag stays true from ACTION_DOWN until ACTION_UP or
				// ACTION_CANCEL clears it.
				Environment.sIsSeekBarSliding = true;
				break;

			case MotionEvent.ACTION_MOVE:
				// Dragging starts only once the finger moves horizontally past the touch slop, and
				// the parent is then told not to intercept. Progress is tracked on every move,
				// even before that.
				if (!mIsDragging
						&& (Math.abs(event.getX() - mTouchDownX) > mScaledTouchSlop)) {
					setPressed(true);
					onStartTrackingTouch();
					attemptClaimDrag();
				}

				trackTouchEvent(event);
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
				if (mIsDragging) {
					trackTouchEvent(event);
					onStopTrackingTouch();
					setPressed(false);
				} else {
					// Touch up when we never crossed the touch slop threshold
					// should be interpreted as a tap-seek to that location.
					trackTouchEvent(event);
				}
				invalidate();
				Environment.sIsSeekBarSliding = false;
				break;

			case MotionEvent.ACTION_CANCEL:
				if (mIsDragging) {
					onStopTrackingTouch();
					setPressed(false);
				}
				invalidate();
				Environment.sIsSeekBarSliding = false;
				break;
			}
			// Returning true while enabled keeps the rest of the gesture coming to this view.
			handled = true;
		} 		
		return handled;
	}

	protected void onStartTrackingTouch() {
		mIsDragging = true;
	}

	protected void onStopTrackingTouch() {
		mIsDragging = false;
	}

	public boolean isDragging() {
		return mIsDragging;
	}

	void attemptClaimDrag() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void trackTouchEvent(MotionEvent event) {
		final int whichHalf = (mHeight / 2);

		// Translate the event coordinates to offset touched position on
		// progress bar
		float progress = (event.getX() - whichHalf) / (mWidth - whichHalf * 2);

		// Ensure progress range of 0-1
		if (progress < 0)
			progress = 0.0f;
		if (progress > 1)
			progress = 1.0f;

		// Final progress calculated
		mProgress = (int) (progress * (mMax - 1));

		// Notify progress change listener
		if (mListener != null)
			mListener.onProgressChanged(mProgress,
					event.getAction() == MotionEvent.ACTION_UP);
	}
}
