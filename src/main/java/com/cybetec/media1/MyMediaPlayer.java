/*
 * Wraps MediaPlayer with its own state (created, opened, prepared, destroyed, error) and a
 * separate "should play" wish. Play, pause and seek requests made before preparation are stored
 * and applied in onPrepared. open() moves to the opened state and runs setDataSource and
 * prepareAsync on a background thread. While playing, a main-looper handler polls the position
 * every 100 ms and pushes it to the PlayerCallbacks; pause and destroy stop the polling. The
 * static MediaManager.IS_PLAYING flag follows open, start, pause and destroy.
 */
package com.cybetec.media1;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.cybetec.LogSystem;

class MyMediaPlayer extends MediaPlayer 
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {
    private static final int SHOW_PROGRESS = 0;
    private static final int PROGRESS_PERIOD = 100;
    public static final int STATE_CREATED = 0;
    public static final int STATE_OPENED = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_DESTROYED = 3;
    public static final int STATE_ERROR = 4;
    private int mState;
    protected Context mContext;
    private int mWidth;
    private int mHeight;
    protected int mPosition;
    protected int mBufferPercent;
    /**
     * -1 means unknown; getDuration caches the real value once the player is prepared.
     */
    private int mDuration = -1;
    /**
     * Set while the host is paused, so onPrepared does not auto-start.
     */
    private boolean mPaused;
    /**
     * Pending seeks: a 0..1 fraction to apply in onPrepared, a fraction to apply on the next
     * doPlay, and a time in ms for onPrepared. A value of 0 means none is pending.
     */
    private float mSeekProgressWhenPrepared;
    private float mSeekProgressWhenPlay;
    private int mSeekTimeWhenPrepared;
    protected boolean mShouldPlay;
    protected Uri mUri;
    private SurfaceHolder mHolder;
    protected PlayerCallbacks mCallback;
    private final Handler mHandler;

    public MyMediaPlayer(Context context, Uri uri) {
    	mContext = context;
        setAudioStreamType(AudioManager.STREAM_MUSIC);
        setOnPreparedListener(this);
        setOnBufferingUpdateListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
        setOnVideoSizeChangedListener(this);
        mUri = uri;
        moveToInitState();
        // Each SHOW_PROGRESS message reschedules itself every PROGRESS_PERIOD ms. start() begins
        // the cycle, and pause() and destroy() remove the pending message.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == SHOW_PROGRESS) {
					mPosition = getCurrentPosition();
					if (mCallback != null) {
						mCallback.positionUpdated(mPosition, getDuration());
					}
		       		mHandler.sendEmptyMessageDelayed(SHOW_PROGRESS, PROGRESS_PERIOD);
					return true;
				}
				return false;
			}
		});
    }

    public Uri getUri() {
    	return mUri;
    }

    private void moveToInitState() {
    	setState(STATE_CREATED);
        mSeekProgressWhenPrepared = 0;
        mSeekProgressWhenPlay = 0;			
        mShouldPlay = false;
        if (mCallback != null) {
        	mCallback.playModeChanged(mShouldPlay);
        }
		// Before preparation getCurrentPosition returns 0, so a reset reports position 0 and
		// duration -1.
		mPosition = getCurrentPosition();
		if (mCallback != null) {
			mCallback.positionUpdated(mPosition, getDuration());
		}
    }

    /**
     * Replays the current state, play mode, buffer, position and any known video size, so a newly
     * attached UI matches the player at once; callbacks must not be null.
     */
    public void setCallback(PlayerCallbacks callbacks) {
    	mCallback = callbacks;
		callbacks.onStateChanged(mState);
		callbacks.playModeChanged(mShouldPlay);
		callbacks.bufferingUpdated(mBufferPercent);
		callbacks.positionUpdated(mPosition, getDuration());
		if (mWidth != 0 && mHeight != 0) {
			callbacks.onVideoSizeKnown();
		}
    }

    public void removeCallbacks() {
    	mCallback = null;
    }

    public boolean shouldStayControls() {
    	return mState == STATE_CREATED || !mShouldPlay;
    }

    private boolean prepared() {
    	return mState == STATE_PREPARED;
    }

    @Override
	public int getDuration() {
		if (prepared()) {
			// The duration is read from the player once, on the first call after preparation; in
			// any other state it goes back to -1.
			return mDuration > 0 ? mDuration : (mDuration = super.getDuration());
		} else {
			mDuration = -1;
			return mDuration;
		}
    }

    @Override
	public int getCurrentPosition() {
		if (prepared()) {
			return super.getCurrentPosition();
		}
		return 0;
    }

    /**
     * Example: 0.5 of a 200000 ms track seeks to 100000. Before preparation the fraction waits for
     * onPrepared, and when prepared but not playing it waits for the next doPlay.
     */
    public void seekToProgress(float progress) {
		if (!prepared()) {
    		mSeekProgressWhenPrepared = progress;
		} else if (mShouldPlay) {
			seekTo((int)(getDuration() * progress));
		} else {
    		mSeekProgressWhenPlay = progress;
		}
    }
    public void seekToTime(int time) {
    	LogSystem.d("seekToTime" + time);
    	if (prepared()) {
    		seekTo(time);
    	} else {
    		mSeekTimeWhenPrepared = time;
    	}
    }
    /**
     * The first press opens the player, which already sets the play wish; later presses toggle
     * between play and pause.
     */
    public void playPause() {
		if (mState == STATE_CREATED) {
			open();
		} else if (mShouldPlay) {
			doPause();
		} else {
			doPlay();
		}
    }

    public void forcePlay() {
		if (mState == STATE_CREATED) {
			open();
		} else if (!mShouldPlay) {
			doPlay();
		}
    }

    /**
     * If not yet prepared, only the wish is recorded and onPrepared does the start.
     */
    private void doPlay() {
		setShouldPlay(true);
		if (prepared()) {
			start();
			if (mSeekProgressWhenPlay > 0) {
				seekTo((int)(getDuration() * mSeekProgressWhenPlay));
				mSeekProgressWhenPlay = 0;
			}
		}
    }

    private void doPause() {
		setShouldPlay(false);
		if (prepared()) {
			pause();
		}
    }

    /**
     * showController fires on every call, even when the play mode does not change.
     */
    protected void setShouldPlay(boolean value) {
		if (mShouldPlay != value) {
			mShouldPlay = value;
			if (mCallback != null) {
				mCallback.playModeChanged(value);
			}
		}
		if (mCallback != null) {
			mCallback.showController();
		}
    }

    public void open() {
        if (mState == STATE_CREATED) {
            // Broadcasts a pause command on the music service command action before this player
            // takes over audio.
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "pause");
            mContext.sendBroadcast(i);
            
            MediaManager.IS_PLAYING = true;
            setState(STATE_OPENED);
            setShouldPlay(true);
            // Set the data source off the main thread
            Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
			            setDataSource(mContext, mUri);
			            prepareAsync();
					} catch (Exception e) {
						// A failure to set the source or start preparing moves the player to the
						// error state from this background thread.
						onError(MyMediaPlayer.this, MEDIA_ERROR_UNKNOWN, 0);
					}
				}
			});
            thread.start();
        }
    }

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(STATE_PREPARED);
		// A fraction seek takes precedence over a time seek.
		if (mSeekProgressWhenPrepared > 0) {
			seekTo((int)(getDuration() * mSeekProgressWhenPrepared));
		} else if (mSeekTimeWhenPrepared > 0) {
			LogSystem.d("onPrepared seek to " + mSeekTimeWhenPrepared);
			seekTo(mSeekTimeWhenPrepared);
		}
		// Starts only if play is still wanted and the host is not paused; otherwise onResume or
		// doPlay starts it.
		if (mShouldPlay && !mPaused) {
    		start();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (prepared()) {
			mBufferPercent = percent;
			if (mCallback != null) {
				mCallback.bufferingUpdated(mBufferPercent);
			}
		}
	}

    @Override
	public void reset() {
		super.reset();
		moveToInitState();
    }

    @Override
	public void onCompletion(MediaPlayer mp) {
		if (mCallback != null) {
			mCallback.onCompletion();
		}
	}
    @Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
    	if (mState != STATE_ERROR) {
    		setState(STATE_ERROR);
    	}
		// Returning true marks the error handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

    public void onPause() {
    	mPaused = true;
		if (prepared() && mShouldPlay) {
			pause();
		}
    }

    public void onResume() {
    	// mPaused is cleared and playback resumed 100 ms later, not at once.
    	mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
		    	mPaused = false;
				if (prepared() && mShouldPlay) {
					start();
				}
			}
		}, 100);
    }

    public void destroy() {
        // Runs only once: later calls find STATE_DESTROYED and do nothing, which keeps release
        // from running twice.
        if (mState != STATE_DESTROYED) {
    		setState(STATE_DESTROYED);
            release();
            MediaManager.IS_PLAYING = false;
            mHandler.removeMessages(SHOW_PROGRESS);
        }
    }
    
    @Override
	public void start() throws IllegalStateException {
		super.start();
        MediaManager.IS_PLAYING = true;
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
	}
    @Override
	public void pause() throws IllegalStateException {
		super.pause();
        MediaManager.IS_PLAYING = false;
        mHandler.removeMessages(SHOW_PROGRESS);
	}
    private void setState(int value) {
    	mState = value;
		if (mCallback != null) {
			mCallback.onStateChanged(value);
		}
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
		// If the video size is already known it is applied now; otherwise onVideoSizeChanged
		// applies it. setDisplay failures move the player to the error state.
		if (mWidth != 0 && mHeight != 0) {
			holder.setFixedSize(mWidth, mHeight);
		}

        try {
            setDisplay(holder);
        } catch (IllegalStateException ex) {
        	ex.printStackTrace();
            onError(this, MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
        	ex.printStackTrace();
            onError(this, MEDIA_ERROR_UNKNOWN, 0);
        }
        setScreenOnWhilePlaying(true);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mWidth = width;
		mHeight = height;
		// A zero width or height is stored but triggers no callback or resize.
		if (width != 0 && height != 0) {
			if (mCallback != null) {
				mCallback.onVideoSizeKnown();
			}
			if (mHolder != null) {
				mHolder.setFixedSize(width, height);
			}
		}
	}
}
