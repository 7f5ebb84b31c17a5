/*
 * Hosts a movable group of three image buttons (home, visibility, debug) that the user can drag
 * around inside this layout while taps still reach the buttons. Touch interception watches each
 * gesture: the down event is kept, and each later move is compared with the previous event. Once
 * the finger leaves a small tap area, the group is shifted by the move delta through its top and
 * left margins, clamped to the layout's bounds. All three buttons share one click listener, which
 * can tell them apart by the ID constants.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cybetec.R;

public class DraggedLayout extends FrameLayout
{
    /**
     * Pixels of finger travel from the down point, on either axis, that still count as a tap.
     */
    private static final int TAP_AREA = 7;
    private static final int MARGIN = 10;
    private final RelativeLayout mMovingFrame;
    private final FrameLayout.LayoutParams mMovingParams;
    private final ImageView mHomeButton;
    private final ImageView mHomeDebug;
    private final ImageView mHomeVisible;
    private boolean mIsDragging;
    private MotionEvent lastEvent;
    private MotionEvent downEvent;
    private View.OnClickListener mClickListener;
    public static final int HOME_BUTTON_STORE_ID = 1;
    public static final int HOME_BUTTON_DEBUG_ID = 2;
    public static final int HOME_BUTTON_VISIBLE_ID = 3;

    public DraggedLayout(Context context)
    {
        super(context);
        mMovingFrame = new RelativeLayout(context);
        mMovingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        mMovingParams.gravity = Gravity.TOP;
        this.addView(mMovingFrame, mMovingParams);

        RelativeLayout.LayoutParams paramsRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mHomeButton = new ImageView(context);
        mHomeButton.setLayoutParams(paramsRL);
        mHomeButton.setId(HOME_BUTTON_STORE_ID);
        mHomeButton.setImageResource(R.mipmap.home_go);
        mMovingFrame.addView(mHomeButton);

        paramsRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsRL.setMargins(MARGIN,0,0,0);
        mHomeVisible = new ImageView(context);
        mHomeVisible.setLayoutParams(paramsRL);
        paramsRL.addRule(RelativeLayout.RIGHT_OF, mHomeButton.getId());
        mHomeVisible.setId(HOME_BUTTON_VISIBLE_ID);
        mHomeVisible.setImageResource(R.mipmap.home_hide);
        mMovingFrame.addView(mHomeVisible);

        paramsRL = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsRL.setMargins(MARGIN,0,0,0);
        mHomeDebug = new ImageView(context);
        mHomeDebug.setLayoutParams(paramsRL);
        // The debug button uses the same right-of rule as the visibility button and also aligns
        // its bottom with the home button's bottom.
        paramsRL.addRule(RelativeLayout.RIGHT_OF, mHomeButton.getId());
        paramsRL.addRule(RelativeLayout.ALIGN_BOTTOM, mHomeButton.getId());
        mHomeDebug.setId(HOME_BUTTON_DEBUG_ID);
        mHomeDebug.setImageResource(R.mipmap.home_debug);
        mMovingFrame.addView(mHomeDebug);
    }

    /**
     * Installs one listener on all three buttons, replacing any earlier one.
     */
    public void setListener(View.OnClickListener listener)
    {
        mClickListener = listener;
        setListeners();
    }

    private void setListeners()
    {
        mHomeButton.setOnClickListener(mClickListener);
        mHomeDebug.setOnClickListener(mClickListener);
        mHomeVisible.setOnClickListener(mClickListener);
    }


    /*
    Checks if there is a drag, and set up the parameters in case of drag.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean isIntercepted = true;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // The event is copied because the system reuses the passed object; the copy is the
                // reference point for the tap-area test.
                downEvent = MotionEvent.obtain(event);
                break;
            case MotionEvent.ACTION_UP:
                lastEvent = null;
                downEvent = null;
                //dragging - ignore.
                if (mIsDragging)
                {
                    // Returning true takes the gesture away from the child buttons, and the action
                    // is changed to cancel, so lifting the finger after a drag does not click the
                    // button underneath. This early return also skips the copy at the end, leaving
                    // lastEvent null for the next gesture.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    mIsDragging = false;
                    return isIntercepted;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //we do drag
                if (lastEvent != null)
                {
                    int difX = (int) (event.getX() - lastEvent.getX());
                    int difY = (int) (event.getY() - lastEvent.getY());
                    // A drag starts once the finger has left the tap area on either axis; once
                    // started it goes on for every later move.
                    if (mIsDragging ||
                            downEvent == null ||
                                    Math.abs(event.getX() - downEvent.getX()) > TAP_AREA ||
                                            Math.abs(event.getY() - downEvent.getY()) > TAP_AREA)
                    {
                        // Clamps the delta so the frame stays inside this layout. For example,
                        // with the frame's left at 5 and difX -10, difX becomes -5 and the new
                        // left margin is 0. With width 300, right edge 290 and difX 20, difX
                        // becomes 10.
                        if (mMovingFrame.getLeft() + difX < 0)
                            difX = -mMovingFrame.getLeft();
                        if (mMovingFrame.getRight() + difX > getWidth())
                            difX = getWidth() - mMovingFrame.getRight();
                        if (mMovingFrame.getTop() + difY < 0)
                            difY = -mMovingFrame.getTop();
                        if (mMovingFrame.getBottom() + difY > getHeight())
                            difY = getHeight() - mMovingFrame.getBottom();
                        // Position comes from the top and left margins alone.
                        mMovingParams.setMargins(mMovingFrame.getLeft() + difX, mMovingFrame.getTop() + difY, 0, 0);
                        mMovingFrame.setLayoutParams(mMovingParams);
                        mIsDragging = true;
                    }
                }
                break;
            default:
                break;
        }
        // Every other path stores a copy of this event so the next move computes its delta from
        // it; returning false lets the event go on to the buttons.
        lastEvent = MotionEvent.obtain(event);
        return false;
    }
}
