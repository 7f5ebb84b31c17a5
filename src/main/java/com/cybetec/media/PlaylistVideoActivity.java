/*
 * Shows a PlaylistVideoView full screen in one of two modes, chosen in onCreate. In the first mode
 * it adopts a Playlist handed over through the static sCurrentPlaylist field. In the second it
 * loads one URI with its ad string from the launching intent's extras. The static field is a
 * one-shot hand-off that is read and cleared in onCreate, so it must be set before the activity
 * starts. Pause, resume and destroy are forwarded to the view, and finish sets the playlist's
 * fromFS flag before closing without a transition.
 */
package com.cybetec.media;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class PlaylistVideoActivity extends Activity {
  public static final String EXTRA_VIDEO_URI = "video_uri";
  public static final String EXTRA_VIDEO_VAST = "video_vast";
  public static final String EXTRA_AUTOPLAY = "autoplay";

  /**
   * Set by the caller just before starting this activity; a launch that finds it null falls back
   * to the intent extras.
   */
  static Playlist sCurrentPlaylist;

  private PlaylistVideoView mVideoView;
  /**
   * Set in finish, so that onPause, which follows it, skips pausing a view that is being closed.
   */
  private boolean mIsFinishing;
  /**
   * True only in the URI mode, where onDestroy also calls MediaGlobal.destroyCurrentPlaylist.
   */
  private boolean mIsSingle;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    String uri = getIntent().getStringExtra(EXTRA_VIDEO_URI);
    String ads = getIntent().getStringExtra(EXTRA_VIDEO_VAST);
    boolean autoplay = getIntent().getBooleanExtra(EXTRA_AUTOPLAY, false);

    if (sCurrentPlaylist != null) {
      mVideoView = new PlaylistVideoView(this);

      mVideoView.showOutFSButton(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });

      mVideoView.loadPlaylist(sCurrentPlaylist);
      // Cleared after loading so that a later launch doesn't pick up the same playlist again.
      sCurrentPlaylist = null;
    } else {
      // With no playlist and no URI there is nothing to play, so the activity closes at once and
      // mVideoView stays null.
      if (uri == null) {
        // super.finish is called rather than this class's finish, because that method dereferences
        // mVideoView, which is still null here.
        super.finish();
        return;
      }

      mIsSingle = true;

      // In this mode the activity closes itself when the media completes, and the fullscreen
      // button is hidden.
      mVideoView = new PlaylistVideoView(this) {
        @Override
        protected void onMediaCompleted() {
          super.onMediaCompleted();
          PlaylistVideoActivity.this.finish();
        }
      };
      mVideoView.hideFSButton();
      mVideoView.loadUri(Uri.parse(uri), ads);

      // Without the autoplay extra the URI is loaded, but open is not called.
      if (autoplay) {
        mVideoView.open();
      }
    }

    setContentView(mVideoView);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (!mIsFinishing && mVideoView != null) mVideoView.pause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mVideoView != null) mVideoView.resume();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mVideoView != null) mVideoView.destroy();

    if (mIsSingle) {
      MediaGlobal.destroyCurrentPlaylist();
    }
  }

  @Override
  public void finish() {
    mIsFinishing = true;
    // mVideoView is always set here, because onCreate's only early return bypasses this method.
    mVideoView.mPlaylist.fromFS = true;
    overridePendingTransition(0, 0);
    setResult(RESULT_OK);
    super.finish();
  }
}
