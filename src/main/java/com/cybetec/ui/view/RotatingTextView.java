/*
 * A TextView that measures and paints its text turned by mAngle degrees, with 90, 180 and 270 as
 * the only rotations applied. For 90 and 270, onMeasure measures with the width and height specs
 * swapped and then swaps the result, and onDraw rotates the canvas to match. Other angles draw
 * unrotated.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.view.Gravity;
import android.widget.TextView;

// a textview that draws text rotated
public class RotatingTextView extends TextView {
  private int mAngle = 0;

  public RotatingTextView(Context context, int angle) {
    super(context);

    int gravity = getGravity();
    mAngle = angle;
    if (Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
      setGravity((gravity&Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
    }
  }

  public void setAngle(int angle) {
    mAngle = angle;
    this.requestLayout();
    this.invalidate();
  }

  public int getAngle() {
    return mAngle;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    switch (mAngle) {
    case 90:
    case 270:
      super.onMeasure(heightMeasureSpec, widthMeasureSpec);
      setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
      break;

    default:
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {

    final TextPaint textPaint = getPaint();
    textPaint.setColor(getCurrentTextColor());
    // super.onDraw is not called, so only the text layout is painted, using the current text color
    // and drawable state.
    textPaint.drawableState = getDrawableState();

    canvas.save();

    switch (mAngle) {
    case 90:
      canvas.translate(getWidth(), 0);
      canvas.rotate(90);
      break;

    case 180:
      canvas.translate(getWidth(), getHeight());
      canvas.rotate(180);
      break;

    case 270:
      canvas.translate(0, getHeight());
      canvas.rotate(-90);
      break;
    }

    // Draw the text with correct offsets
    if ((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
      // After a quarter turn the text's vertical axis runs along the view width. With span 100 and
      // a layout 40 high, the text shifts down by 30.
      int span = (mAngle == 90 || mAngle == 270) ? getWidth() : getHeight();
      float dy = (span - getLayout().getHeight()) / 2;
      canvas.translate(0, dy);
    }

    canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
    getLayout().draw(canvas);
    canvas.restore();
  }
}
