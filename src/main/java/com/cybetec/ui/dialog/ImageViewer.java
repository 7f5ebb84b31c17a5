/*
 * Full-screen picture viewer: each Item becomes a ViewItem page in a ViewFlipper over a dimmed
 * shadow, with a dot indicator along the bottom. A GestureDetector fed from onTouchEvent turns
 * horizontal flings into previous or next page changes and keeps the indicator in step. A single
 * tap closes the viewer. cancel runs fade-out animations, and only after the flipper's animation
 * completes does it dismiss the dialog and recycle each item's bitmap; forceCancel does the same
 * without animation.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.cybetec.CompleteListener;
import com.cybetec.Preferences;
import com.cybetec.R;
import com.cybetec.ui.Environment;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A modal dialog for zooming pictures.
 */
public class ImageViewer extends Dialog {
    /**
     * One picture with the size it should be shown at; its bitmap is recycled when the viewer
     * closes.
     */
    public static class Item {
        public BitmapDrawable drawable;
        public int maxW, maxH;
    }

    /**
     * Minimum horizontal travel, in pixels, between fling start and end for a page change.
     */
    private static final int FLING_DISTANCE = 100;
    private static final int FLING_DURATION = 300;
    private static final int OUT_DURATION = 500;

    private FrameLayout mMainLayout;
    private FrameLayout mIndicatorContainer;
    private FrameLayout mShadow;
    private ViewFlipper mFlipper;
    /**
     * Indicator height. The indicator strip is 1.5 times this, and ViewItem reserves the same
     * space at the bottom.
     */
    private int mIndSize;
    private int mPadding;

    private final List<ViewItem> mViewItems = new ArrayList<ImageViewer.ViewItem>();

    private GestureDetector mDetector;

    private Environment mEnv = Environment.getInstance();

    public ImageViewer(Context context, List<Item> items, final int selected) {
        super(context, R.style.FullScreenDialog);

        mMainLayout = new FrameLayout(context);
        mIndicatorContainer = new FrameLayout(context);
        mIndicatorContainer.setBackgroundColor(0xff000000);
        final CirclePageIndicator indicator = new CirclePageIndicator(context, items.size());
        indicator.setColor(0xffffffff);
        // The indicator is 1-based, while selected and the flipper's child index are 0-based.
        indicator.setCurrent(selected + 1);
        mIndSize = context.getResources().getDimensionPixelSize(R.dimen.iv_indicator_size);
        mPadding = context.getResources().getDimensionPixelSize(R.dimen.iv_image_padding);
        mIndicatorContainer.addView(indicator, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, mIndSize));

        mFlipper = new ViewFlipper(context);
        for (Item item : items) {
            ViewItem vi = new ViewItem(context, item);
            mFlipper.addView(vi, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mViewItems.add(vi);
        }

        mFlipper.setDisplayedChild(selected);

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) ((float) mIndSize + (float) mIndSize / 2f));
        flp.gravity = Gravity.BOTTOM;

        mShadow = new FrameLayout(context);
        mShadow.setBackgroundColor(Color.parseColor("#88000000"));
        mMainLayout.addView(mShadow, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        mMainLayout.addView(mFlipper, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        // With one picture or none, the indicator is hidden; INVISIBLE still keeps its space in
        // the layout.
        if (items.size() <= 1)
            mIndicatorContainer.setVisibility(View.INVISIBLE);
        mMainLayout.addView(mIndicatorContainer, flp);
        setContentView(mMainLayout);
        if (Preferences.getInstance().isFullscreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        mDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Any single tap closes the viewer through the animated cancel.
                cancel();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                    float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // diff is start x minus end x. A rightward swipe longer than FLING_DISTANCE shows
                // the previous picture and a leftward one shows the next. Shorter swipes are
                // ignored, as are all flings when there are fewer than two pictures.
                float diff = e1.getX() - e2.getX();
                if (mFlipper.getChildCount() <= 1)
                    return false;
                if (diff < -FLING_DISTANCE) {
                    mFlipper.setInAnimation(Utils.getAnimation(getContext(),
                            R.anim.slide_right_in, FLING_DURATION));
                    mFlipper.setOutAnimation(Utils.getAnimation(getContext(),
                            R.anim.slide_right_out, FLING_DURATION));
                    mFlipper.showPrevious();
                    // The index is read back from the flipper, which wraps around at the ends,
                    // then shifted to 1-based.
                    indicator.setCurrent(mFlipper.getDisplayedChild() + 1);
                    return true;
                }
                if (diff > FLING_DISTANCE) {
                    mFlipper.setInAnimation(Utils.getAnimation(getContext(), R.anim.slide_left_in,
                            FLING_DURATION));
                    mFlipper.setOutAnimation(Utils.getAnimation(getContext(), R.anim.slide_left_out,
                            FLING_DURATION));
                    mFlipper.showNext();
                    indicator.setCurrent(mFlipper.getDisplayedChild() + 1);
                    return true;
                }

                return false;
            }

        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    private void free() {
        for (ViewItem item : mViewItems)
            item.destroy();
    }

    @Override
    public void cancel() {
        // The flipper's animation drives completion: its listener hides the layout, dismisses the
        // dialog and frees the bitmaps. The indicator and shadow fade out in parallel with no
        // listener.
        Animation animation = Utils.getAnimation(getContext(), R.anim.fade_scale_out,
                OUT_DURATION);
        PageAnimationLauncher.startAnimationForView(mFlipper, animation, new CompleteListener() {

            @Override
            public void complete() {
                mMainLayout.setVisibility(View.GONE);
                // Calls Dialog.cancel directly, since this class's cancel would start the
                // animations again.
                ImageViewer.super.cancel();
                free();
            }
        });
        animation = Utils.getAnimation(getContext(), R.anim.fade_out, OUT_DURATION);
        PageAnimationLauncher.startAnimationForView(mIndicatorContainer, animation, null);
        animation = Utils.getAnimation(getContext(), R.anim.fade_out, OUT_DURATION);
        PageAnimationLauncher.startAnimationForView(mShadow, animation, null);
    }

    /**
     * Dismisses the dialog immediately without animation.
     */
    public void forceCancel() {
        // Performs the same teardown as the animated path's completion, at once.
        mMainLayout.setVisibility(View.GONE);
        super.cancel();
        free();
    }

    /**
     * A simple widget for circled indicator.
     */
    class CirclePageIndicator extends View {
        int count;
        int current;
        Paint paint;

        CirclePageIndicator(Context context, int count) {
            super(context);
            this.count = count;
            current = 1;
            paint = new Paint();
            paint.setColor(0xff000000);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        }

        void setCurrent(int num) {
            // Clamped to the range 1..count, so an out-of-range page fills the nearest end dot.
            current = num;
            current = Math.max(1, current);
            current = Math.min(count, current);
            invalidate();
        }

        void setColor(int color) {
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // draw dots
            float rad = getMeasuredHeight() / 2f;
            int w = getMeasuredWidth();
            // dot centers are 3 radii apart; the row is centered horizontally
            float cw = (count * 3 - 3) * rad;
            float l = (w - cw) / 2f;
            for (int i = 0; i < count; i++) {
                paint.setStyle((i == current - 1) ? Paint.Style.FILL : Paint.Style.STROKE);
                canvas.drawCircle(l + i * 3f * rad, rad, rad, paint);
            }
        }
    }

    /**
     * A view for displaying just one image.
     */
    class ViewItem extends FrameLayout {
        Item item;
        Matrix drawMatrix = new Matrix();
        Rect clipRect = new Rect();

        public ViewItem(Context context, Item item) {
            super(context);
            this.item = item;
            setWillNotDraw(false);
        }

        void configureBounds() {
            // The target box is the screen less the padding on each side, less 1.5 indicator
            // heights at the bottom for the indicator strip.
            int dstw = mEnv.width - 2 * mPadding;
            int dsth = mEnv.height - 2 * mPadding;
            dsth -= (int) (1.5f * mIndSize);
            int x = mPadding;
            int y = mPadding;

            // check if we have to be fit
            float scale = 1f;
            // Only oversized images are scaled down; smaller ones keep scale 1. Comparing
            // maxW*dsth with maxH*dstw compares aspect ratios without division: a relatively
            // taller image fits the height, otherwise the width is fitted. Example: a box of
            // 600x400 and an image of 1200x600 give 480000 minus 360000, which is positive, so
            // scale is 600/1200 = 0.5 and the image is drawn at 600x300 with dy 50.
            if (item.maxW > dstw || item.maxH > dsth) {
                if (item.maxW * dsth - item.maxH * dstw < 0f)
                    scale = (float) dsth / item.maxH;
                else
                    scale = (float) dstw / item.maxW;
            }

            // center scaled image
            float dx = (dstw - item.maxW * scale) / 2f;
            float dy = (dsth - item.maxH * scale) / 2f;

            // group all together: center and fit
            item.drawable.setBounds(0, 0, (int) (item.maxW * scale), (int) (item.maxH * scale));
            drawMatrix.setTranslate(x + dx, y + dy);
            // The clip is the target box expressed in the translated coordinates, so the drawable
            // cannot spill outside the padded area.
            clipRect.set((int) -dx, (int) -dy, (int) (dstw - dx), (int) (dsth - dy));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Skips drawing once destroy has recycled the bitmap, since drawing a recycled bitmap
            // throws.
            if (item.drawable == null || item.drawable.getBitmap().isRecycled())
                return;
            // Bounds are recomputed on each draw from the current Environment size.
            configureBounds();

            // Restoring to the saved count undoes the matrix and clip, so later drawing is
            // unaffected.
            int saveCount = canvas.getSaveCount();
            canvas.save();
            canvas.concat(drawMatrix);
            canvas.clipRect(clipRect);
            item.drawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        public void destroy() {
            if (item.drawable == null)
                return;
            if (!item.drawable.getBitmap().isRecycled())
                item.drawable.getBitmap().recycle();
        }
    }
}
