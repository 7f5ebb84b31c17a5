/*
 * Plays a Movie once, centered in the view, then holds its last frame. Each draw works out the
 * frame from the time since the first draw. When a full duration has passed, it ends the first
 * round, calls the registered listener, and stops asking for redraws.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.cybetec.CompleteListener;

public class GIFView extends View
{
    private Movie mMovie;
    private boolean mIsFirstRound;
    private CompleteListener mFirstRoundListener;
    private long mMovieStart;
    private Matrix mDrawMatrix = new Matrix();
    private Paint mPaint;

    public GIFView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mIsFirstRound = true;
        // Movie drawing is done on a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    public void setMovie(Movie movie)
    {
        mMovie = movie;

    }

    public void setFirstRoundListener(CompleteListener listener)
    {
        // Shares the lock with the end-of-round check in onDraw, so a listener set at that moment
        // is either stored before the check or called here.
        synchronized (this)
        {
            if (!mIsFirstRound)
            {
                listener.complete();
            } else
            {
                mFirstRoundListener = listener;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mMovie != null)
        {
            long now = System.currentTimeMillis();
            // Zero marks that no frame has been drawn yet, so timing starts at the first draw
            // rather than when the movie is set.
            if (mMovieStart == 0)
                mMovieStart = now;
            synchronized (this)
            {
                if (mIsFirstRound && now - mMovieStart > mMovie.duration())
                {
                    mIsFirstRound = false;
                    if (mFirstRoundListener != null)
                    {
                        mFirstRoundListener.complete();
                    }
                }
            }
            if (mIsFirstRound)
            {
                // A movie with duration 0 stays at time 0.
                int relTime = mMovie.duration() == 0 ? 0 : (int) ((now - mMovieStart) % mMovie.duration());
                mMovie.setTime(relTime);
            } else
            {
                mMovie.setTime(mMovie.duration());
            }
            int dwidth = mMovie.width();
            int dheight = mMovie.height();
            //alignment
            int w = canvas.getWidth();
            int h = canvas.getHeight();

            // Integer division first, so an odd gap rounds toward zero, e.g. 101 wide
            // gives dx 50.
            float dx = (w - dwidth) / 2;
            float dy = (h - dheight) / 2;
            mDrawMatrix.setTranslate(dx, dy);
            int saveCount = canvas.getSaveCount();
            canvas.save();
            canvas.concat(mDrawMatrix);
            try
            {
                mMovie.draw(canvas, 0, 0, mPaint);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            canvas.restoreToCount(saveCount);
            if (mIsFirstRound)
            {
                // Redraws are requested only during the first round; afterwards the view redraws
                // only when something else invalidates it.
                invalidate();
            }
        }
    }
}
