/*
 * Wraps the platform media player so that callers can ask for play and seek before the stream is
 * ready, and have those requests applied once preparation finishes. open() sets the data source
 * and starts asynchronous preparation on a new thread. onPrepared then applies any pending seek
 * and starts playback unless the host has paused. While playing, a main-thread handler polls the
 * position and pushes it, with the duration, to the attached PlayerCallbacks; state, play-mode and
 * buffering changes go to the same listener. The MediaGlobal playing flag is set in open and start
 * and cleared in pause and destroy.
 */
package com.cybetec.media;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

/**
 * Own lifecycle layered on MediaPlayer: CREATED until open(), OPENED while preparing on a worker
 * thread, PREPARED once playable, then ERROR or DESTROYED. Calls that need a prepared player are
 * guarded by prepared().
 */
class MyMediaPlayer extends MediaPlayer implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnVideoSizeChangedListener {

	public static final int STATE_CREATED = 0;
	public static final int STATE_OPENED = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_DESTROYED = 3;
	public static final int STATE_ERROR = 4;

	protected Context mContext;
	protected Uri mUri;
	private int mWidth;
	private int mHeight;

	// play-pause state
	protected boolean mShouldPlay;
	// if paused by activity
	private boolean mPaused;
	// seek state
	private float mSeekProgressWhenPrepared;

	/**
	 * Pending seek in milliseconds; onPrepared uses it only when no pending progress seek is
	 * stored.
	 */
	private int mSeekTimeWhenPrepared;
	// position tracker
	protected int mPosition;
	/**
	 * -1 means unknown; getDuration caches the real value once prepared and resets it to -1 in any
	 * other state.
	 */
	private int mDuration = -1;
	// buffer state
	protected int mBufferPercent;

	private int mState;

	protected PlayerCallbacks mCallback;
	private VideoCallbacks mVideoCallbacks;
	private SurfaceHolder mHolder;

	/**
	 * SHOW_PROGRESS re-posts itself every PROGRESS_PERIOD ms until pause or destroy removes it.
	 */
	private static final int SHOW_PROGRESS = 0;
	private static final int PROGRESS_PERIOD = 100;
	private final Handler mHandler;

	public MyMediaPlayer(Context ctx, Uri uri) {
		super();
		mContext = ctx;

		setAudioStreamType(AudioManager.STREAM_MUSIC);
		setOnPreparedListener(this);
		setOnBufferingUpdateListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setOnVideoSizeChangedListener(this);

		mUri = uri;

		// mCallback is still null here, so no callbacks fire; the position reads 0 because the
		// state is CREATED.
		moveToInitState();

		mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean res = false;
				if (msg.what == SHOW_PROGRESS) {
					// Read on the main thread on each poll; the delayed re-send keeps polling
					// going while playing.
					mPosition = getCurrentPosition();
					if (mCallback != null)
						mCallback.positionUpdated(mPosition, getDuration());
					mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS,
							PROGRESS_PERIOD);
					res = true;
				}
				return res;
			}
		});
	}

	public Uri getUri() {
		return mUri;
	}

	private void moveToInitState() {
		setState(STATE_CREATED);
		mSeekProgressWhenPrepared = 0;
		mShouldPlay = false;
		if (mCallback != null)
			mCallback.playModeChanged(mShouldPlay);
		mPosition = getCurrentPosition();
		if (mCallback != null)
			mCallback.positionUpdated(mPosition, getDuration());
	}

	public void setCallback(PlayerCallbacks callback) {
		mCallback = callback;
		// Replays the current state, play mode, buffering and position so that a newly attached
		// view matches a player already in progress; callback must not be null.
		callback.onStateChanged(mState);
		callback.playModeChanged(mShouldPlay);
		callback.bufferingUpdated(mBufferPercent);
		callback.positionUpdated(mPosition, getDuration());
	}

	public void setVideoCallback(VideoCallbacks callbacks) {
		mVideoCallbacks = callbacks;
		// If the size was reported before this callback was attached, it is signalled now so it is
		// not missed.
		if (mWidth != 0 && mHeight != 0) {
			mVideoCallbacks.onVideoSizeKnown();
		}
	}

	public void removeCallbacks() {
		mCallback = null;
		mVideoCallbacks = null;
	}

	public boolean shouldStayControls() {
		// True before opening or when play mode is off, so the controls stay visible.
		return (mState == STATE_CREATED || !mShouldPlay);
	}

	private boolean prepared() {
		return mState == STATE_PREPARED;
	}

	@Override
	public int getDuration() {
		// The duration is cached after the first positive read and is discarded whenever the
		// player is not prepared.
		if (prepared()) {
			if (mDuration > 0)
				return mDuration;
			mDuration = super.getDuration();
			return mDuration;
		}
		mDuration = -1;
		return mDuration;
	}

	@Override
	public int getCurrentPosition() {
		if (prepared()) {
			return super.getCurrentPosition();
		}
		return 0;
	}

	public void seekToProgress(float progress) {
		if (prepared()) {
			// For example, progress 0.25 on a 200000 ms stream seeks to 50000 ms.
			int msec = (int) (getDuration() * progress);
			seekTo(msec);
		} else {
			// Stored and applied in onPrepared, where a stored fraction takes priority over a
			// stored time.
			mSeekProgressWhenPrepared = progress;
		}
	}

	public void seekToTime(int msec) {
		if (prepared()) {
			seekTo(msec);
		} else {
			mSeekTimeWhenPrepared = msec;
		}
	}

	public void playPause() {
		// The first press opens the stream; after that it toggles on the requested play mode, not
		// on whether audio is actually running.
		if (mState == STATE_CREATED) {
			open();
		} else if (mShouldPlay) {
			doPause();
		} else {
			doPlay();
		}
	}

	private void doPlay() {
		setShouldPlay(true);
		if (prepared())
			start();
	}

	private void doPause() {
		setShouldPlay(false);
		if (prepared())
			pause();
	}

	protected void setShouldPlay(boolean value) {
		// playModeChanged fires only on a real change, but controls are shown on every call while
		// a callback is attached.
		if (mShouldPlay != value) {
			mShouldPlay = value;
			if (mCallback != null)
				mCallback.playModeChanged(value);
		}
		if (mCallback != null)
			mCallback.showControls(true);
	}

	public void open() {
		if (mState == STATE_CREATED) {
			//pause music
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			mContext.sendBroadcast(i);
			
			MediaGlobal.IS_PLAYING = true;
			setState(STATE_OPENED);
			setShouldPlay(true);
			// The data source is set on a separate thread; a failure there goes through onError,
			// so listeners see STATE_ERROR.
			Thread thr = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						setDataSource(mContext, mUri);
						prepareAsync();
					} catch (Exception e) {
						MyMediaPlayer.this.onError(MyMediaPlayer.this, 1, 0);
					}
				}
			});
			thr.start();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state must become PREPARED first, because the seek below uses getDuration, which
		// returns -1 in any other state.
		setState(STATE_PREPARED);
		if (mSeekProgressWhenPrepared > 0) {
			seekTo((int) (getDuration() * mSeekProgressWhenPrepared));
		} else if (mSeekTimeWhenPrepared > 0) {
			seekTo(mSeekTimeWhenPrepared);
		}
		// mPaused is set by a host pause, and playback then waits for onResume.
		if (mShouldPlay && !mPaused)
			start();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Buffering reports that arrive before preparation are ignored.
		if (prepared()) {
			mBufferPercent = percent;
			if (mCallback != null)
				mCallback.bufferingUpdated(mBufferPercent);
		}
	}

	@Override
	public void reset() {
		super.reset();
		// Returns local state to CREATED, so open() can start the stream again.
		moveToInitState();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mCallback != null)
			mCallback.onCompletion();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mState != STATE_ERROR)
			setState(STATE_ERROR);
		// Returning true marks the error as handled, so the platform does not follow it with
		// onCompletion.
		return true;
	}

	public void onPause() {
		mPaused = true;
		// mShouldPlay is left unchanged, so onResume can restart playback, and onPrepared will not
		// auto-start while mPaused is set.
		if (prepared() && mShouldPlay) {
			pause();
		}
	}

	public void onResume() {
		mPaused = false;
		if (prepared() && mShouldPlay) {
			start();
		}
	}

	public void destroy() {
		// Guarded so that repeated calls release only once; progress messages are removed before
		// release so no poll reads a released player.
		if (mState != STATE_DESTROYED) {
			setState(STATE_DESTROYED);
			mHandler.removeMessages(SHOW_PROGRESS);
			release();
			MediaGlobal.IS_PLAYING = false;
		}
	}

	@Override
	public void start() throws IllegalStateException {
		super.start();
		MediaGlobal.IS_PLAYING = true;
		// Starts position polling, which pause and destroy stop.
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
	}

	@Override
	public void pause() throws IllegalStateException {
		super.pause();
		MediaGlobal.IS_PLAYING = false;
		mHandler.removeMessages(SHOW_PROGRESS);
	}

	private void setState(int state) {
		mState = state;
		if (mCallback != null)
			mCallback.onStateChanged(state);
	}

	public int getState() {
		return mState;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHolder(SurfaceHolder holder) {
		mHolder = holder;
		if (mWidth != 0 && mHeight != 0) {
			holder.setFixedSize(mWidth, mHeight);
		}
		// A surface error is reported as a player error rather than thrown to the caller.
		try {
			setDisplay(holder);
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			onError(this, 1, 0);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
			onError(this, 1, 0);
		}
		setScreenOnWhilePlaying(true);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

		mWidth = width;
		mHeight = height;
		// A zero width or height means the size is not known yet, so no callback fires and no
		// resize happens.
		if (width != 0 && height != 0) {
			if (mVideoCallbacks != null) {
				mVideoCallbacks.onVideoSizeKnown();
			}
			if (mHolder != null) {
				mHolder.setFixedSize(width, height);
			}
		}
	}

	public boolean isPaused() {
		return mPaused;
	}

}
