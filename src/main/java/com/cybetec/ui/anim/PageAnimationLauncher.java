/*
 * Static helpers for page transitions. They map a page's open or close animation code and type to
 * an anim resource id, load such an id into an Animation with a given duration, run an Animation
 * on a view with a completion callback posted to the view's queue, and slide two page containers
 * past each other by changing their margins on a timer. createAnimation and startAnimationForView
 * work as a pair: the id -1 yields a null animation, which startAnimationForView treats as an
 * immediate completion.
 */
package com.cybetec.ui.anim;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cybetec.CompleteListener;
import com.cybetec.R;
import com.cybetec.model.data.Page;
import com.cybetec.ui.NormalPageContainer;
import com.cybetec.ui.container.BasePageContainerView;

import java.util.Timer;
import java.util.TimerTask;

public class PageAnimationLauncher {
    
    public static void startPagingAnimation(FrameLayout layout, 
            NormalPageContainer in, 
            NormalPageContainer out, 
            boolean hasAnimation,
            int direction,
            int albumAnimationDuration,
            CompleteListener listener) {
        // The new object is not stored, so any effect of this call comes from its construction.
        new PagingAnimation(
                layout,
                in,
                out,
                hasAnimation,
                direction,
                albumAnimationDuration,
                listener);
    }
    
    /**
     * Returns an anim resource id for showing the page, or -1 for none. openAnimation 0 picks a
     * slide by page type, 3 a fade, 5 nothing, and any other code a zoom. With code 0 and a page
     * type not listed below, the id stays -1.
     */
    public static int createOpenAnimation(Page page) {
        
        int animationId = -1;
        
        switch (page.openAnimation) {
        default:
            animationId = R.anim.zoom_in;
            break;
        case 0:
            switch (page.type) {
            case Page.TYPE_STANDARD:
            case Page.TYPE_FLOATING:
            case Page.TYPE_POP_LEFT:
                animationId = R.anim.slide_right_in;
                break;
            case Page.TYPE_DIALOG:
                // Dialog pages slide in from the side given by scrollFrom; values above 2
                // mean from the top.
                switch (page.scrollFrom) {
                case 0:
                    animationId = R.anim.slide_bottom_in;
                    break;
                case 1:
                    animationId = R.anim.slide_right_in;
                    break;
                case 2:
                    animationId = R.anim.slide_left_in;
                    break;
                default:
                    animationId = R.anim.slide_top_in;
                    break;
                }
                break;
            case Page.TYPE_POP_TOP:
                animationId = R.anim.slide_bottom_in;
                break;
            case Page.TYPE_POP_BOTTOM:
                animationId = R.anim.slide_top_in;
                break;
            case Page.TYPE_POP_RIGHT:
                animationId = R.anim.slide_left_in;
                break;
            }
            break;
        case 3:
            animationId = R.anim.fade_in;
            break;
        case 5:
            // -1 is the no-animation value: createAnimation turns it into null, and
            // startAnimationForView then completes immediately.
            animationId = -1;
            break;
        }
        
        return animationId;
    }
    
    /**
     * Uses the same scheme as createOpenAnimation for closing: code 0 by type, 3 fade, 5 none and
     * any other code a zoom. An unlisted type with code 0 yields -1.
     */
    public static int createCloseAnimation(Page page) {
        
        int animationId = -1;
        
        switch (page.closeAnimation) {
        default:
            animationId = R.anim.zoom_out;
            break;
        case 0:
            // Pop-left and pop-right are swapped relative to the open mapping, so the page leaves
            // the way it came in.
            switch (page.type) {
            case Page.TYPE_STANDARD:
            case Page.TYPE_FLOATING:
            case Page.TYPE_POP_RIGHT:
                animationId = R.anim.slide_right_out;
                break;
            case Page.TYPE_POP_LEFT:
                animationId = R.anim.slide_left_out;
                break;
            case Page.TYPE_DIALOG:
                // The dialog exit is chosen by the same scrollFrom values as its entry, with
                // values above 2 falling to the default.
                switch (page.scrollFrom) {
                case 0:
                    animationId = R.anim.slide_top_out;
                    break;
                case 1:
                    animationId = R.anim.slide_left_out;
                    break;
                case 2:
                    animationId = R.anim.slide_right_out;
                    break;
                default:
                    animationId = R.anim.slide_bottom_out;
                    break;
                }
                break;
            case Page.TYPE_POP_TOP:
                animationId = R.anim.slide_top_out;
                break;
            case Page.TYPE_POP_BOTTOM:
                animationId = R.anim.slide_bottom_out;
                break;
            }
            break;
        case 3:
            animationId = R.anim.fade_out;
            break;
        case 5:
            animationId = -1;
            break;
        }
        
        return animationId;
    }
    
    /**
     * Loads the resource and overrides its duration with the given milliseconds; for -1 it returns
     * null without touching the context.
     */
    public static Animation createAnimation(Context context, int animationId, int duration) {
        Animation animation = null;
        if (animationId != -1) {
            animation = AnimationUtils.loadAnimation(context, animationId);
            animation.setDuration(duration);
        }
        return animation;
    }

    public static void startAnimationForView(final View view,
            Animation animation, 
            final CompleteListener listener
            ) {

        // A null animation completes synchronously on the caller's thread, whereas a real one
        // completes later through a posted message.
        if (animation == null) {
            if (listener != null) {
                listener.complete();
            }
            return;
        }
        
        animation.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    // Posting moves the listener out of onAnimationEnd and into a later message on
                    // the view's thread.
                    view.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            listener.complete();
                        }
                    });
                }
            }
        });
        
        view.startAnimation(animation);
    }
    
    /**
     * Slides outView away and inView into its page position over duration ms by changing their
     * FrameLayout margins. A Timer thread ticks every 20 ms and posts each tick to inView, so
     * margins change only on the view's thread. When the elapsed fraction reaches 1, both views
     * return to their page positions, outView is hidden and the listener runs.
     */
    public static void startShiftAnimation(final BasePageContainerView inView,
            final BasePageContainerView outView,
            final int duration,
            final CompleteListener outListener) {

        final long startTime = System.currentTimeMillis();
        // The shift distance is the outgoing page's height for vertical moves and its width for
        // horizontal ones.
        final int distance;
        
        // The cast requires inView to carry FrameLayout.LayoutParams; outView's are cast the same
        // way on each tick.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inView.getLayoutParams();
        // Pre-places inView one full distance beyond its resting spot, on the side it enters from.
        // A pop-top page enters from below, pop-left from the right, pop-right from the left and
        // others from above.
        switch (inView.getPage().type) {
        case Page.TYPE_POP_TOP:
            distance = outView.getPage().height;
            params.topMargin = inView.getPage().top + distance;
            break;
        case Page.TYPE_POP_LEFT:
            distance = outView.getPage().width;
            params.leftMargin = inView.getPage().left + distance;
            break;
        case Page.TYPE_POP_RIGHT:
            distance = outView.getPage().width;
            params.leftMargin = inView.getPage().left - distance;
            break;
        default:
            distance = outView.getPage().height;
            params.topMargin = inView.getPage().top - distance;
            break;
        }
        inView.setLayoutParams(params);

        // Keeps firing until it is cancelled inside the final tick. Ticks already posted are
        // ignored once completion has run.
        final boolean[] finished = new boolean[1];
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                
                inView.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        
                        // This is the fraction of the duration elapsed by wall-clock time since
                        // the call; it can exceed 1 when ticks are delayed.
                        float inter = (float)(System.currentTimeMillis() - startTime) / duration;
                        if (inter >= 1.0f) {
                            if (finished[0]) {
                                return;
                            }
                            finished[0] = true;
                            
                            FrameLayout.LayoutParams params;
                            
                            params = (FrameLayout.LayoutParams) outView.getLayoutParams();
                            // The outgoing view is put back at its page position before being
                            // hidden, so it is not left offset.
                            params.leftMargin = outView.getPage().left;
                            params.topMargin = outView.getPage().top;
                            outView.setLayoutParams(params);
                            outView.setVisibility(View.INVISIBLE);

                            params = (FrameLayout.LayoutParams) inView.getLayoutParams();
                            params.leftMargin = inView.getPage().left;
                            params.topMargin = inView.getPage().top;
                            inView.setLayoutParams(params);
                            
                            if (outListener != null) {
                                outListener.complete();
                            }
                            
                            // Cancelling from inside the tick stops the timer thread from
                            // scheduling more ticks.
                            timer.cancel();
                            
                        } else {
                            FrameLayout.LayoutParams outParams;
                            FrameLayout.LayoutParams inParams;
                            
                            // Pixels moved so far, truncated. For example, pop-left with an
                            // outgoing width of 400 and inter 0.25 gives 100, putting outView at
                            // its left minus 100 and inView at its left plus 300.
                            final int cand = (int)(distance * inter);
                             
                            outParams = (FrameLayout.LayoutParams) outView.getLayoutParams();
                            inParams = (FrameLayout.LayoutParams) inView.getLayoutParams();

                            // Each branch mirrors the pre-placement: at inter 0 inView is a full
                            // distance off, and as inter nears 1 it reaches its page position
                            // while outView has moved the same distance the other way.
                            switch (inView.getPage().type) {
                            case Page.TYPE_POP_TOP:
                                outParams.topMargin = outView.getPage().top - cand;
                                inParams.topMargin = inView.getPage().top + distance - cand;
                                break;
                            case Page.TYPE_POP_LEFT:
                                outParams.leftMargin = outView.getPage().left - cand;
                                inParams.leftMargin = inView.getPage().left + distance - cand;
                                break;
                            case Page.TYPE_POP_RIGHT:
                                outParams.leftMargin = outView.getPage().left + cand;
                                inParams.leftMargin = inView.getPage().left - distance + cand;
                                break;
                            default:
                                outParams.topMargin = outView.getPage().top + cand;
                                inParams.topMargin = inView.getPage().top - distance + cand;
                                break;
                            }
                            
                            outView.setLayoutParams(outParams);
                            inView.setLayoutParams(inParams);
                        }
                    }
                });
            }
        }, 0, 20);
    }
}
