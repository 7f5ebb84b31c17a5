/*
 * Container view used as one cover flow item: it ignores touches unless marked active, and before
 * its own content draws it transforms the canvas. In disco mode it rotates the view around its
 * vertical centre line with a Camera, the sign set by mOffset; otherwise it translates and then
 * scales by values set from outside.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.cybetec.model.touch.TouchNode;
import com.cybetec.model.ui.UINodeContainer;

public class CoverFlowItemView extends SimpleContainerView {

    private float mScaleX = 1f;
    private float mScaleY = 1f;

    private float mShiftX = 0f;
    private float mShiftY = 0f;

    /**
     * Angle used only by disco drawing; setRotation stores here instead of setting the View
     * rotation property.
     */
    private float mRotation = 90f;

    private int mOffset = 0;

    private boolean mIsActive;
    private boolean mIsDisco;

    public CoverFlowItemView(Context context, UINodeContainer uiNodeContainer, PageContainerView pageContainerView) {
        super(context, uiNodeContainer, pageContainerView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Inactive items return false, so events go to the views behind them or the parent.
        if (mIsActive) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mIsActive) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setActive(boolean isActive) {
        mIsActive = isActive;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIsDisco) {
            Camera camera = new Camera();
            // Pushes the item 200 units along z before rotating, so the turn is drawn in
            // perspective.
            camera.translate(0, 0, 200);
            // A zero or positive offset turns by +mRotation and a negative one by -mRotation.
            if (mOffset >= 0) {
                camera.rotateY(mRotation);
            } else if (mOffset < 0) {
                camera.rotateY(-mRotation);
            }

            camera.save();
            Matrix matrixCamera = new Matrix();
            camera.getMatrix(matrixCamera);
            // Pre and post translation by half the size make the rotation pivot on the view's
            // centre; example: width 200 shifts by -100 before and +100 after.
            matrixCamera.preTranslate(-getWidth() / 2, -getHeight() / 2);
            matrixCamera.postTranslate(getWidth() / 2, getHeight() / 2);

            camera.restore();
            canvas.concat(matrixCamera);
        } else {
            // The translate is applied before the scale, so the shift is in unscaled pixels.
            canvas.translate(mShiftX, mShiftY);
            canvas.scale(mScaleX, mScaleY);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    protected void setDisco(boolean isDisco) {
        mIsDisco = isDisco;
    }

    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    public float getCoverFlowScaleX() {
        return mScaleX;
    }

    public float getCoverFlowScaleY() {
        return mScaleY;
    }

    public void setTranslate(float shiftX, float shiftY) {
        mShiftX = shiftX;
        mShiftY = shiftY;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    @Override
    public void setRotation(float rotation) {
        mRotation = rotation;
    }

    @Override
    public float getRotation() {
        return mRotation;
    }

    public float getDrawScale() {
        return mScaleX;
    }

    /**
     * Does nothing when the node has no click node; otherwise hands that node to the magazine
     * container as if it were tapped.
     */
    public void simulateClick() {
        TouchNode tn = mNodeContainer.findClickNode();

        if (null == tn) {
            return;
        }

        getMagContainer().handleTouchNode(tn);
    }
}
