/*
 * Flips between two sets of page views in two rotation phases. The outgoing views turn from 0 to
 * 90 degrees, with the sign set by direction; they are then hidden, the incoming views are shown
 * and turn from the opposite 90 degrees back to 0, and finally the caller's listener is posted to
 * the container. applyRotation starts a Flip3dAnimation on each view of a phase and runs that
 * phase's listener once, after the last view reports completion.
 */
package com.cybetec.ui.anim;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.cybetec.CompleteListener;
import com.cybetec.ui.container.BasePageContainerView;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class FlipAnimationProcess {
    
    private FlipAnimationProcess() {
    }
    
    public static void start(View container,
            final List<BasePageContainerView> inViews, 
            final List<BasePageContainerView> outViews, 
            final int direction, 
            final CompleteListener outListener,
            int width,
            int height
            ) {
        
        // During the first phase only the outgoing views are visible; the incoming ones are
        // revealed when that phase completes.
        for (BasePageContainerView view : inViews) view.setVisibility(View.INVISIBLE);
        for (BasePageContainerView view : outViews) view.setVisibility(View.VISIBLE);
        
        float outEnd;
        // Direction 1 turns the outgoing views to +90 and starts the incoming ones at -90; any
        // other value mirrors both.
        if (direction == 1) {
            outEnd = 90;
        } else {
            outEnd = -90;
        }
        
        applyRotation(outViews, 0, outEnd, new CompleteListener() {
            
            @Override
            public void complete() {
                
                for (BasePageContainerView view : outViews) view.setVisibility(View.INVISIBLE);
                for (BasePageContainerView view : inViews) view.setVisibility(View.VISIBLE);
                
                float inStart;
                if (direction == 1) {
                    inStart = -90;
                } else {
                    inStart = 90;
                }
                
                applyRotation(inViews, inStart, 0, new CompleteListener() {
                    @Override
                    public void complete() {
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                if (outListener != null) {
                                    outListener.complete();
                                }
                            }
                        });
                    }
                }, width, height);
                
            }
        }, width, height);
    }
    
    private static void applyRotation(List<BasePageContainerView> views, float start, float end, CompleteListener listener, int width, int height) {
        
        // Each phase keeps its own count, so a phase still running from another flip is not
        // affected.
        final AtomicInteger pending = new AtomicInteger();
        
        final Runnable finished = new Runnable() {
            
            @Override
            public void run() {
                if (listener != null) listener.complete();
            }
        };
        
        // The extra count held through the loop keeps the total from reaching zero while views are
        // still being started. For example, two views raise it to 3, the decrement after the loop
        // brings it to 2, and the two completions bring it to 0, running finished once. An empty
        // list reaches zero right after the loop and completes at once.
        pending.incrementAndGet();
        for (BasePageContainerView view : views) {
            pending.incrementAndGet();
            
            final float centerX = width / 2.0f;
            final float centerY = height / 2.0f;

            // Create a new 3D rotation with the supplied parameter
            // The animation listener is used to trigger the next animation
            Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);

            // Each phase lasts 600 ms, and fill-after holds the end angle so outgoing views stay
            // edge-on until they are hidden.
            rotation.setDuration(600);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new AccelerateInterpolator());
            
            PageAnimationLauncher.startAnimationForView(view, rotation, new CompleteListener() {
                @Override
                public void complete() {
                    if (pending.decrementAndGet() == 0) finished.run();
                }
            });
        }
        if (pending.decrementAndGet() == 0) finished.run();
    }
}
