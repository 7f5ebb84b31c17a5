/*
 * Video form of PlaylistMediaView. It draws the player's output on a SurfaceView sized to keep the
 * video's aspect ratio, beneath a black dim view and a centered spinner. Those two cover the
 * surface until playback reports a positive position. Surface callbacks keep mHolder current, so a
 * player set later through setNewPlayer still receives the surface. The bar's fullscreen button
 * hands the current playlist to PlaylistVideoActivity through its static field, unless
 * showOutFSButton swaps in a caller's listener. Touches and seek-bar drags show the bar again and
 * reschedule message 1 on mHandler.
 */
package com.cybetec.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.cybetec.R;

public class PlaylistVideoView extends PlaylistMediaView implements SurfaceHolder.Callback, VideoCallbacks {
  private ImageView mFullScreenButton;
  private SurfaceHolder mHolder;
  private SurfaceView mVideoView;
  private FrameLayout mDimView;
  private ProgressBar mProgressView;
  private boolean mIsVideoSizeKnown;

  /**
   * Delay in milliseconds before message 1 reaches mHandler after the bar is shown during content
   * playback.
   */
  private static final int CONTROLS_TIMEOUT = 3000;

  public PlaylistVideoView(Context context) {
    super(context);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.media_controller_bar;
  }

  /**
   * mFullScreenButton is assigned in setupViews, so that must have run first.
   */
  void hideFSButton() {
    mFullScreenButton.setVisibility(View.GONE);
  }

  /**
   * Replaces the listener set in setupViews, so a tap runs the given callback instead of launching
   * the fullscreen activity; the icon switches to the exit image.
   */
  void showOutFSButton(View.OnClickListener callback) {
    mFullScreenButton.setOnClickListener(callback);
    mFullScreenButton.setVisibility(View.VISIBLE);
    mFullScreenButton.setImageResource(R.drawable.media_fullscreen_out);
  }

  @Override
  protected void setNewPlayer(MyMediaPlayer mediaPlayer) {
    super.setNewPlayer(mediaPlayer);
    mediaPlayer.setVideoCallback(this);

    // The surface may already exist when a new player arrives. If it doesn't, surfaceCreated hands
    // the holder over later.
    if (mHolder != null) {
      mediaPlayer.setHolder(mHolder);
    }
  }

  @Override
  protected void setupViews() {
    // Children stack in add order: the surface at index 0, then the dim view and the spinner above
    // it, so both cover the video until hidden.
    addVideoView();

    mDimView = new FrameLayout(getContext());
    mDimView.setBackgroundColor(Color.BLACK);
    addView(mDimView);

    mProgressView = new ProgressBar(mContext);

    final int progressViewSize = mContext.getResources().getDimensionPixelSize(R.dimen.progress_size);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(progressViewSize, progressViewSize);
    params.gravity = Gravity.CENTER;

    addView(mProgressView, params);

    super.setupViews();

    mFullScreenButton = (ImageView) mBarView.findViewById(R.id.media_fullscreen);
    mFullScreenButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Passes the Playlist reference itself, and the intent carries no extras, so the activity
        // takes its playlist branch and then clears the field.
        PlaylistVideoActivity.sCurrentPlaylist = mPlaylist;

        Intent intent = new Intent(mContext, PlaylistVideoActivity.class);
        mContext.startActivity(intent);
      }
    });
    mFullScreenButton.setVisibility(View.VISIBLE);
    mFullScreenButton.setImageResource(R.drawable.media_fullscreen_in);
  }

  protected void removeVideoView() {
    removeView(mVideoView);
  }

  protected void addVideoView() {
    mVideoView = new SurfaceView(mContext) {
      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fits the video inside the offered space. For a 1920x1080 video in 1000x1000, 1920*1000 >
        // 1000*1080, so height becomes 1000*1080/1920 = 562, giving 1000x562. A taller video
        // narrows the width instead.
        int videoWidth = mPlayer.getWidth();
        int videoHeight = mPlayer.getHeight();

        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);

        // Until the player reports a positive size, the surface keeps the default size;
        // onVideoSizeKnown then requests a new layout.
        if (videoWidth > 0 && videoHeight > 0) {
          if (videoWidth * height > width * videoHeight) {
            height = width * videoHeight / videoWidth;
          } else if (videoWidth * height < width * videoHeight) {
            width = height * videoWidth / videoHeight;
          }
        }

        setMeasuredDimension(width, height);
      }
    };

    FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                                                        FrameLayout.LayoutParams.MATCH_PARENT);
    videoParams.gravity = Gravity.CENTER;
    mVideoView.setLayoutParams(videoParams);
    mVideoView.getHolder().addCallback(this);
    // PUSH_BUFFERS was required for media playback on older Android versions; newer versions set
    // the type automatically and ignore this call.
    mVideoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    mVideoView.getHolder().setFormat(PixelFormat.RGBA_8888);
    // Index 0 keeps the surface beneath every other child, including the dim view and spinner.
    addView(mVideoView, 0, videoParams);
  }

  @Override
  public void onVideoSizeKnown() {
    mIsVideoSizeKnown = true;
    mVideoView.requestLayout();
  }

  @Override
  public void positionUpdated(int msec, int duration) {
    super.positionUpdated(msec, duration);

    // Both views are hidden on the first update with a positive position, so black shows until
    // real frames play.
    if (msec > 0 && mDimView.getVisibility() == View.VISIBLE) {
      mDimView.setVisibility(View.GONE);
      mProgressView.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Reacting only to ACTION_DOWN avoids rescheduling the hide message for every move event in
    // the gesture.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      showControls(true);
    }

    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public void showControls(boolean appear) {
    if (appear) {
      mBarView.setVisibility(View.VISIBLE);
      // Any pending message 1 is dropped first, so each show restarts the delay instead of
      // stacking messages.
      mHandler.removeMessages(1);
      // auto-hide the bar only while playing
      if (!mPlayer.shouldStayControls() && !mDragging && mPlaylist.getState() == Playlist.STATE_CONTENT_PLAYING) {
        mHandler.sendEmptyMessageDelayed(1, CONTROLS_TIMEOUT);
      }
    } else {
      mBarView.setVisibility(View.GONE);
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // The holder is stored for players set later and is also given to the current player.
    mHolder = holder;
    mPlayer.setHolder(holder);
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    mHolder = holder;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Cleared so that setNewPlayer doesn't pass a destroyed surface to a new player.
    mHolder = null;
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    super.onStartTrackingTouch(seekBar);
    showControls(true);
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    super.onStopTrackingTouch(seekBar);
    showControls(true);
  }

  @Override
  public void onStateChanged(int state) {
    super.onStateChanged(state);

    // A newly created player shows the black cover without the spinner. Once the player is opened
    // the spinner appears as well, until positionUpdated hides both.
    if (state == MyMediaPlayer.STATE_CREATED) {
      mDimView.setVisibility(View.VISIBLE);
      mProgressView.setVisibility(View.GONE);

    } else if (state == MyMediaPlayer.STATE_OPENED) {
      mDimView.setVisibility(View.VISIBLE);
      mProgressView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onAdsLoading() {
    super.onAdsLoading();
    mProgressView.setVisibility(View.VISIBLE);
  }

  @Override
  public int getErrorMsgId() {
    return R.string.error_player_video;
  }
}
