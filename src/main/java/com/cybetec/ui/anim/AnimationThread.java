/*
 * Animates a float from one value to another on the thread that runs run(): it reports the start
 * value, then about every 33 ms turns elapsed wall-clock time into a fraction, eases it through
 * the interpolator and reports the resulting value to the listener, with the last report flagged
 * as finished.
 */
package com.cybetec.ui.anim;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class AnimationThread extends Thread {
    
    private int mDuration;
    private AnimationListener mListener;
    private float mFrom;
    private float mTo;
    /**
     * The default eases out: with factor 2 a time fraction of 0.5 maps to 1 - 0.5^4 = 0.9375, so
     * animating from 0 to 100 reports 93.75 halfway through.
     */
    private Interpolator mInterpolator = new DecelerateInterpolator(2);
    
    public AnimationThread(int duration, float from, float to, AnimationListener listener) {
        mDuration = duration;
        mListener = listener;
        mFrom = from;
        mTo = to;
    }
    
    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }
    
    @Override
    public void run() {
        
        final long start = System.currentTimeMillis();
        final long end = start + mDuration;
        
        if (mListener != null) {
            mListener.onProgress(mFrom, false);
        }
        
        while (true) {
            try {
                sleep(33);
            } catch (InterruptedException e) {
                continue;
            }
            
            long now = System.currentTimeMillis();
            // Clamping makes the final fraction exactly 1 and sets finished on that tick.
            if (now > end) {
                now = end;
            }
            float inter = (float)(now - start) / (end - start);
            inter = mInterpolator.getInterpolation(inter);

            float current = mFrom + (mTo - mFrom) * inter;
            boolean finished = (now == end);
            
            if (mListener != null) {
                mListener.onProgress(current, finished);
            }
            
            if (finished) break;
        }
    }
}
