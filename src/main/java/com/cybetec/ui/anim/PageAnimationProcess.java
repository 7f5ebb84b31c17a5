/*
 * Builds a two-phase page turn out of bitmaps. Each set of views is drawn into bitmaps and cut at
 * the horizontal midpoint into image pieces held by a left and a right CutLayout, and start()
 * layers the incoming and outgoing sets in one overlay while the real views are hidden. In the
 * first half of the duration, an animation runs on one outgoing half while its transform callback
 * widens the clip of an incoming half. listener1 then swaps the covers, raises the incoming layer
 * and runs a second animation that narrows an outgoing half. listener2 shows the incoming views,
 * removes the overlay, recycles the piece bitmaps and calls the caller's listener.
 */
package com.cybetec.ui.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cybetec.CompleteListener;
import com.cybetec.LogSystem;
import com.cybetec.R;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PageAnimationProcess extends FrameLayout {

    /**
     * These are set only by createHalfPages, which must run before they are read; layout holds
     * iLeft and iRight side by side at w by h.
     */
    public FrameLayout layout;
    public CutLayout iLeft; 
    public CutLayout iRight;
    
    public PageAnimationProcess(Context context) {
        super(context);
    }
    
    public void createHalfPages(
            List<BasePageContainerView> views, 
            int w, int h, 
            List<Bitmap> bitmaps) {
        
        // Each half is w/2 wide and starts unclipped; the right half is offset by w/2 so the pair
        // covers the full width.
        iLeft = new CutLayout(this.getContext(), w/2); 
        LayoutParams leftParams = new FrameLayout.LayoutParams(w/2, h);
        iLeft.setLayoutParams(leftParams);
        
        iRight = new CutLayout(this.getContext(), w/2);
        LayoutParams rightParams = new FrameLayout.LayoutParams(w/2, h);
        rightParams.gravity = Gravity.TOP;
        rightParams.leftMargin = w/2;
        iRight.setLayoutParams(rightParams);
        
        for (FrameLayout view : views) {
            if (view == null) continue;
            
            // Each view must carry FrameLayout.LayoutParams with pixel width and height, which
            // drive the measure, layout and cropping below.
            LayoutParams viewParams = (LayoutParams) view.getLayoutParams();
            
            // lay out at its own size before drawing
            view.measure(
                    MeasureSpec.makeMeasureSpec(viewParams.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(viewParams.height, MeasureSpec.EXACTLY));
            // Forced layout at the view's own size and position so draw() produces content even
            // for views not yet laid out or currently hidden.
            view.layout(viewParams.leftMargin, viewParams.topMargin,
                    viewParams.leftMargin + viewParams.width,
                    viewParams.topMargin + viewParams.height);

            // draw to bitmap
            Bitmap b;
            try {
                // The view draws at the bitmap's origin whatever its margins, so the crops below
                // start at x 0 of the view's own content. If the bitmap cannot be allocated, the
                // view contributes no image.
                b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                view.draw(c);
            } 
            catch (OutOfMemoryError e) {
                b = null;
            }
            
            if (b != null) {
                try {
                    // Splits at the midpoint w/2. For example, w 800 and a view at left 300 with
                    // width 400 gives a 100 px left piece at margin 300 in iLeft and, with startX
                    // 100, a 300 px right piece at margin 0 in iRight. A view wholly on one side
                    // yields only that side's piece.
                    if (viewParams.leftMargin < w/2) {
                        Bitmap bl = Bitmap.createBitmap(b, 
                                0, 0, 
                                Math.min(w/2 - viewParams.leftMargin, viewParams.width), 
                                viewParams.height);
                        
                        ImageView iv = new ImageView(this.getContext());
                        LayoutParams vp = new FrameLayout.LayoutParams(bl.getWidth(), bl.getHeight());
                        vp.gravity = Gravity.TOP;
                        vp.leftMargin = viewParams.leftMargin;
                        vp.topMargin = viewParams.topMargin; 
                        iv.setImageBitmap(bl);
                        iv.setAdjustViewBounds(true);
                        iv.invalidate();
                        iv.setPadding(0, 0, 0, 0);
                        iLeft.addView(iv, vp);
                        // Kept so they can be recycled after the transition ends.
                        bitmaps.add(bl);
                    }
                    if (viewParams.leftMargin+viewParams.width > w/2) {
                        int startX = Math.max(w/2-viewParams.leftMargin, 0);
                        Bitmap br = Bitmap.createBitmap(b, 
                                startX,  
                                0,
                                viewParams.width-startX,
                                viewParams.height);
                        
                        ImageView iv = new ImageView(this.getContext());
                        LayoutParams vp = new FrameLayout.LayoutParams(br.getWidth(), br.getHeight());
                        vp.gravity = Gravity.TOP;
                        vp.leftMargin = Math.max(0, viewParams.leftMargin-w/2);
                        vp.topMargin = viewParams.topMargin;
                        iv.setImageBitmap(br);
                        iv.setAdjustViewBounds(true);
                        iv.invalidate();
                        iv.setPadding(0, 0, 0, 0);
                        iRight.addView(iv, vp);
                        bitmaps.add(br);
                    }
                } catch (OutOfMemoryError e) {
                    LogSystem.e("OutOfMemoryError in PageAnimation");
                } catch (IllegalArgumentException iae) {
                    LogSystem.e(
                            "IllegalArgumentException, " +
                            "w:" + w + ", " + 
                            "viewParams.width: " + viewParams.width + ", "+
                            "startX:" + Math.max(w/2-viewParams.leftMargin, 0));
                }
                view.destroyDrawingCache();
            }
        }
        
        layout = new FrameLayout(getContext());
        LayoutParams params = new FrameLayout.LayoutParams(w, h);
        layout.setLayoutParams(params);
        layout.addView(iLeft);
        layout.addView(iRight);
    }
    
    /**
     * Both flippers share one bitmaps list, and all of it is recycled once the second phase ends,
     * so callers must not reuse those bitmaps.
     */
    public static void start(final FrameLayout frameContainer,
            final List<BasePageContainerView> inViews, 
            final List<BasePageContainerView> outViews,
            final int direction,
            final int duration, 
            final CompleteListener outListener,
            final int w, final int h) {
        
        final Context context = frameContainer.getContext();
        final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
        
        final PageAnimationProcess inFlipper = new PageAnimationProcess(context);
        inFlipper.createHalfPages(inViews, w, h, bitmaps);
        
        final PageAnimationProcess outFlipper = new PageAnimationProcess(context);
        outFlipper.createHalfPages(outViews, w, h, bitmaps);

        final FrameLayout mainContainer = new FrameLayout(context);
        
        final CutLayout scaleCoverFirst;
        final CutLayout scaleCoverSecond;
        
        final CutLayout translateCoverFirst;
        final CutLayout translateCoverSecond;
        
        // Direction 0 animates the outgoing right half first and the incoming left half second;
        // any other value uses the opposite halves. The translate covers are the halves whose clip
        // changes during each phase.
        if (direction == 0) {
            scaleCoverFirst = outFlipper.iRight;
            scaleCoverSecond = inFlipper.iLeft;
            
            translateCoverFirst = inFlipper.iRight;
            translateCoverSecond = outFlipper.iLeft;
        } else {
            scaleCoverFirst = outFlipper.iLeft;
            scaleCoverSecond = inFlipper.iRight;
            
            translateCoverFirst = inFlipper.iLeft;
            translateCoverSecond = outFlipper.iRight;
        }
        
        // Hidden until the first phase ends, when listener1 swaps the two scale covers.
        scaleCoverSecond.setVisibility(View.INVISIBLE);
        
        frameContainer.addView(mainContainer);

        // The outgoing layer is added last, so it draws above the incoming layer during the first
        // phase.
        mainContainer.addView(inFlipper.layout);
        mainContainer.addView(outFlipper.layout);
        
        // The real views are hidden while their bitmap copies stand in for them.
        for (BasePageContainerView view : inViews) {
            view.setVisibility(View.INVISIBLE);
        }
        for (BasePageContainerView view : outViews) {
            view.setVisibility(View.INVISIBLE);
        }
        
        final CompleteListener listener2 = new CompleteListener() {
            @Override
            public void complete() {
                frameContainer.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        for (BasePageContainerView view : inViews) {
                            view.setVisibility(View.VISIBLE);
                        }
                        mainContainer.setVisibility(View.INVISIBLE);
                        // The overlay is removed before its bitmaps are recycled, so no ImageView
                        // in it draws a recycled bitmap.
                        frameContainer.removeView(mainContainer);
                        for (Bitmap b : bitmaps) {
                            b.recycle();
                        }
                        if (outListener != null) {
                            outListener.complete();
                        }
                    }
                });
            }
        };
        
        final CompleteListener listener1 = new CompleteListener() {
            @Override
            public void complete() {
                frameContainer.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        scaleCoverFirst.setVisibility(View.INVISIBLE);
                        scaleCoverSecond.setVisibility(View.VISIBLE);
                        // Raising the incoming layer puts scaleCoverSecond above the outgoing half
                        // that translateCoverSecond clips away.
                        inFlipper.layout.bringToFront();
                        
                        int id;
                        if (direction == 0) { 
                            id = R.anim.scale_in_from_right;
                        } else {
                            id = R.anim.scale_in_from_left;
                        }
                        Animation anim = Utils.createAnimation(context, id, new Utils.TransformListener() {
                            @Override
                            public void transform(float interpolatedTime, Transformation t) {
                                // Phase two narrows the outgoing cover: direction 1 moves its left
                                // clip edge from 0 to the full half width, and other directions
                                // move the right edge from the full width to 0.
                                if (direction == 1) {
                                    translateCoverSecond.cutFromLeft(interpolatedTime);
                                } else {
                                    translateCoverSecond.cutFromRight(
                                            1.0f-interpolatedTime);
                                }
                            }
                        });
                        // Each phase gets half the duration, so an odd duration loses a
                        // millisecond; for example, 601 gives two 300 ms phases.
                        anim.setDuration(duration / 2);
                        PageAnimationLauncher.startAnimationForView(scaleCoverSecond, anim, listener2);
                    }
                });
            }
        };
        
        int id;
        if (direction == 0) {
            id = R.anim.scale_out_to_left;
        } else {
            id = R.anim.scale_out_to_right;
        }
        final Animation anim = Utils.createAnimation(context, id, new Utils.TransformListener() {
            @Override
            public void transform(float interpolatedTime, Transformation t) {
                // Phase one widens the incoming cover from nothing: direction 1 moves the right
                // clip edge from 0 to the half width, and other directions move the left edge from
                // the half width to 0. For example, a 400 px half at 0.25 shows 100 px.
                if (direction == 1) {
                    translateCoverFirst.cutFromRight(interpolatedTime);
                } else {
                    translateCoverFirst.cutFromLeft(
                            1.0f-interpolatedTime);
                }
            }
        });
        anim.setDuration(duration / 2);
        PageAnimationLauncher.startAnimationForView(scaleCoverFirst, anim, listener1);
    }
    
    /**
     * Clips its children to the columns from l up to r of its own coordinates; l 0 and r w show
     * the whole half, and equal values show nothing.
     */
    class CutLayout extends FrameLayout {

        int l=0, r=0, w;

        public CutLayout(Context context, int w) {
            super(context);
            l=0;
            r=w;
            this.w=w;
        }

        public void cutFromLeft(float d) {
            // d is a fraction of the half width, truncated to whole pixels.
            l = (int)(d*w);
            invalidate();
        }

        public void cutFromRight(float d) {
            r = (int)(d*w);
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas c) {
            c.clipRect(l, 0, r, c.getHeight());
            super.dispatchDraw(c);
        }
    }
}
