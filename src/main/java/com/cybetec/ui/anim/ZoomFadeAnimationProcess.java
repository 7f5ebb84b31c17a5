/*
 * Plays a zoom-and-fade between one incoming and one outgoing page view, shaped by the screen area
 * last touched. On open, the incoming view grows from the touch area to full size while fading in,
 * and the outgoing view grows outward while fading out; on close, the scales run the other way.
 * Only the incoming view's animation reports completion: it hides the outgoing view and then posts
 * the listener call.
 */
package com.cybetec.ui.anim;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.cybetec.CompleteListener;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.BasePageContainerView;

public class ZoomFadeAnimationProcess {
	
	/**
	 * These static values are shared by all instances; startCloseAnimation reuses whatever the
	 * most recent startOpenAnimation stored.
	 */
	static float scaleX;
	static float scaleY;
	static float pivotX;
	static float pivotY;
	private BasePageContainerView mInView;
	private BasePageContainerView mOutView;
	private CompleteListener mListener;
	private int mDuration;

	ZoomFadeAnimationProcess(BasePageContainerView inView, BasePageContainerView outView, int duration, CompleteListener listener) {
		mInView = inView;
		mOutView = outView;
		mDuration = duration;
		mListener = listener;
	}
	
	void startOpenAnimation() {
		Environment env = Environment.getInstance();
		Rect tr = env.touchArea;		
		float inPageWidth = mInView.getPage().width;
		// Example: a 200×100 touch area centred at (150, 300) on a 600×800 page gives scaleX
		// 0.333, pivotX 0.25, scaleY 0.125 and pivotY 0.375, used as fractions of the view's own
		// size.
		scaleX = (float) tr.width() / inPageWidth;
		pivotX = (float) tr.centerX() / inPageWidth;
		
		float inPageHeight = mInView.getPage().height;
		scaleY = (float) tr.height() / inPageHeight;		
		pivotY = (float) tr.centerY() / inPageHeight;
		
		mInView.setVisibility(View.VISIBLE);
		
		final AnimationSet animSet = new AnimationSet(true);
		animSet.setDuration(mDuration);
		AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
		animSet.addAnimation(alpha);
		ScaleAnimation scale = new ScaleAnimation(scaleX, 1f, scaleY, 1f, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
		animSet.addAnimation(scale);
		PageAnimationLauncher.startAnimationForView(mInView, animSet, new CompleteListener() {
			public void complete() {
				mOutView.setVisibility(View.INVISIBLE);
				mInView.post(new Runnable() {
					public void run() {
						if (mListener != null) {
							mListener.complete();
						}
					}
				});
			}
		});
		
		final AnimationSet animSet2 = new AnimationSet(true);
		animSet2.setDuration(mDuration);
		AlphaAnimation alpha2 = new AlphaAnimation(1f, 0f);
		animSet2.addAnimation(alpha2);;
		// The outgoing view scales by the inverse ratio, 3 and 8 in the example above, so it seems
		// to fly past the viewer around the same pivot.
		ScaleAnimation scale2 = new ScaleAnimation(1f, 1/scaleX, 1f, 1/scaleY, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
		animSet2.addAnimation(scale2);
		// No listener is given here; the transition counts as done when the incoming animation
		// ends.
		PageAnimationLauncher.startAnimationForView(mOutView, animSet2, null);
	}
	
	/**
	 * It uses the scale and pivot left by the last open animation, so the page shrinks back toward
	 * the area it was opened from.
	 */
	void startCloseAnimation() {
		mInView.setVisibility(View.VISIBLE);
		
		final AnimationSet animSet = new AnimationSet(true);
		animSet.setDuration(mDuration);
		AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
		animSet.addAnimation(alpha);
		ScaleAnimation scale = new ScaleAnimation(1/scaleX, 1f, 1/scaleY, 1f, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
		animSet.addAnimation(scale);
		PageAnimationLauncher.startAnimationForView(mInView, animSet, new CompleteListener() {
			public void complete() {
				mOutView.setVisibility(View.INVISIBLE);
				mInView.post(new Runnable() {
					public void run() {
						if (mListener != null) {
							mListener.complete();
						}
					}
				});
			}
		});
		
		final AnimationSet animSet2 = new AnimationSet(true);
		animSet2.setDuration(mDuration);
		AlphaAnimation alpha2 = new AlphaAnimation(1f, 0f);
		animSet2.addAnimation(alpha2);;
		ScaleAnimation scale2 = new ScaleAnimation(1f, scaleX , 1f, scaleY, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
		animSet2.addAnimation(scale2);
		PageAnimationLauncher.startAnimationForView(mOutView, animSet2, null);
	}

}
