/*
 * Blocking wait dialog whose look depends on TaskRunMode. DIM and HOUR_GLASS show an animated GIF
 * spinner when a Picture is given, or the progress view otherwise, and DIM also darkens the
 * screen. The user cannot cancel the dialog: the back key only runs an optional listener. cancel
 * releases the spinner loader before dismissing.
 */
package com.cybetec.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;

import com.cybetec.Preferences;
import com.cybetec.R;
import com.cybetec.TaskRunMode;
import com.cybetec.image.MovieBody;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Picture;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.view.GIFView;

/**
 * A modal dialog shown for displaying downloading, in hour-glass and dim modes.
 */
public class WaitingDialog extends Dialog {
    private Runnable mOnBackPressedListener;
    private ImageLoader mSpinnerLoader;

    public WaitingDialog(Context context, TaskRunMode mode, Picture spinner) {
        super(context, R.style.FullScreenDialog);
        setContentView(R.layout.waiting_dialog);
        // Other modes show neither indicator, only the transparent window.
        if (mode == TaskRunMode.DIM || mode == TaskRunMode.HOUR_GLASS) {
            if (spinner != null) {
                final GIFView mSpinnerView = (GIFView) findViewById(R.id.waiting_gif);
                mSpinnerView.setVisibility(View.VISIBLE);
                ScreenPicture sp = new ScreenPicture(spinner, spinner.width, spinner.height);
                mSpinnerLoader = new ImageLoader(sp, 3, 0);
                // The loader is switched to inOriginalThread before run, and each movie update is
                // pushed into the GIF view.
                mSpinnerLoader.inOriginalThread();
                mSpinnerLoader.setMovieListener(new ImageLoader.OnMovieUpdated() {
                    @Override
                    public void onUpdate(MovieBody body) {
                        mSpinnerView.setMovie(body.movie);
                    }
                });
                mSpinnerLoader.run();
            } else {
                findViewById(R.id.waiting_progress).setVisibility(View.VISIBLE);
            }
        }
        onFullscreenChanged();
        // DIM uses half-transparent black (alpha 0x80), and other modes use a fully transparent
        // background. The platform dim is cleared so that only this colour applies.
        int bg = Color.TRANSPARENT;
        if (mode == TaskRunMode.DIM) {
            bg = Color.argb(0x80, 0, 0, 0);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(bg));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Back does not close the dialog; see onBackPressed.
        setCancelable(false);
    }

    public void setOnBackPressedListener(Runnable listener) {
        mOnBackPressedListener = listener;
    }

    @Override
    public void onBackPressed() {
        // Without a listener, the back key does nothing.
        if (mOnBackPressedListener != null)
            mOnBackPressedListener.run();
    }

    /**
     * Reapplies the full-screen flag from the current preference, and can be called again while
     * the dialog is showing.
     */
    public void onFullscreenChanged() {
        if (Preferences.getInstance().isFullscreen())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void cancel() {
        // The loader exists only when a spinner picture was given.
        if (mSpinnerLoader != null)
            mSpinnerLoader.destroy();
        super.cancel();
    }

}
