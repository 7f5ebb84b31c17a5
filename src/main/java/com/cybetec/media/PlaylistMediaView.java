/*
 * Abstract player view that plays an optional ad and then the content from a shared Playlist,
 * building a new MyMediaPlayer for each phase. loadUri or loadPlaylist calls initPlaylist, which
 * picks the phase from the playlist state. A new or ad-loading playlist gets an unopened content
 * player, a content-playing playlist resumes content at its saved position, and other states
 * replay the current ad. open() starts ad loading or opens the content; onAdLoaded, onAdError,
 * onCompletion, skip and error callbacks move the playlist between ad and content. Reported
 * positions are saved into the playlist so that a rebuilt player can seek back to them.
 */
package com.cybetec.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.cybetec.R;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

public abstract class PlaylistMediaView extends FrameLayout implements
		PlayerCallbacks, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		VideoTagsLoader.AdCallbacks {

	/**
	 * Message code that the handler answers by hiding the controls.
	 */
	protected static final int HIDE = 1;

	protected Context mContext;

	protected MyMediaPlayer mPlayer;

	protected ImageView mPlayPauseButton;
	protected View mSkipButton;
	protected View mStopButton;

	private SeekBar mProgressBar;
	protected SeekBar mAdProgressBar;

	/**
	 * A plain view added before the control bar, so it lies beneath it; while an ad plays, a click
	 * on it opens the ad's click URL.
	 */
	private View mAdClickView;
	protected Playlist mPlaylist;

	protected View mBarView;
	protected boolean mDragging;
	/**
	 * When set, it runs instead of the default error dialog after a content error.
	 */
	protected Runnable mErrorHandler;

	protected Handler mHandler;

	public PlaylistMediaView(Context context) {
		super(context);
		mContext = context;
		setBackgroundColor(Color.BLACK);
		mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean res = true;
				if (msg.what == HIDE) {
					showControls(false);
				} else {
					res = false;
				}
				return res;
			}
		});
		setupViews();
	}

	protected void setupViews() {
		mAdClickView = new View(mContext);
		mAdClickView.setOnClickListener(this);
		addView(mAdClickView);
		 
		mBarView = LayoutInflater.from(mContext).inflate(getLayoutId(), this,
				false);
		mPlayPauseButton = (ImageView) mBarView
				.findViewById(R.id.media_play_pause);
		mPlayPauseButton.setOnClickListener(this);
		mStopButton = mBarView.findViewById(R.id.media_stop);
		mStopButton.setOnClickListener(this);
		mSkipButton = mBarView.findViewById(R.id.media_skip);
		mSkipButton.setOnClickListener(this);
		mSkipButton.setVisibility(View.GONE);

		mProgressBar = (SeekBar) mBarView.findViewById(R.id.media_seekbar);
		// Both bars run from 0 to 1000, so progress is in tenths of a percent, and seeks divide by
		// 1000 to get a fraction.
		mProgressBar.setMax(1000);
		mProgressBar.setOnSeekBarChangeListener(this);
		mAdProgressBar = (SeekBar) mBarView.findViewById(R.id.media_ad_seekbar);
		mAdProgressBar.setMax(1000);
		mAdProgressBar.setEnabled(false);
		mAdProgressBar.setVisibility(View.GONE);
		mAdProgressBar.setOnSeekBarChangeListener(this);
		
		addView(mBarView);
	}

	public void loadUri(Uri uri, String adTag) {
		// Reuses the global playlist when the URI matches, so a recreated view continues the same
		// session.
		mPlaylist = MediaGlobal.createPlaylist(mContext, uri, adTag);
		initPlaylist();
	}

	void loadPlaylist(Playlist playlist) {
		mPlaylist = playlist;
		initPlaylist();
	}

	private void initPlaylist() {
		if (mPlaylist.adLoader != null) {
			mPlaylist.adLoader.init(this);
		}

		if (mPlaylist.getState() == Playlist.STATE_CREATED
				|| mPlaylist.getState() == Playlist.STATE_ADS_LOADING) {
			mProgressBar.setVisibility(View.VISIBLE);
			mAdProgressBar.setVisibility(View.GONE);
			mSkipButton.setVisibility(View.GONE);

			MyMediaPlayer player = new MyMediaPlayer(mContext,
					mPlaylist.content.uri);
			mProgressBar.setProgress(0);
			setNewPlayer(player);
			// Ads were already being fetched, so play mode stays on and the subclass shows its
			// loading state until onAdLoaded or onAdError.
			if (mPlaylist.getState() == Playlist.STATE_ADS_LOADING) {
				mPlayer.setShouldPlay(true);
				onAdsLoading();
			}
		} else if (mPlaylist.getState() == Playlist.STATE_CONTENT_PLAYING) {
			resumeContent();
		} else {
			playAd(mPlaylist.currentAd);
		}
	}

	protected void onAdsLoading() {
	}

	private void playAd(VideoTagsLoader.AdInfo adInfo) {
		// Read before any player is built, because open() below forces play mode on and that would
		// overwrite this value.
		boolean isPlaying = mPlaylist.isPlaying;
		mProgressBar.setVisibility(View.GONE);
		mAdProgressBar.setVisibility(View.VISIBLE);

		mAdProgressBar.setProgress((int) adInfo.currentProgress);
		mAdProgressBar.setEnabled(adInfo.ad.isSkippable());
		mSkipButton.setVisibility(adInfo.ad.isSkippable() ? View.VISIBLE
				: View.GONE);

		mAdClickView.setOnClickListener(this);
		mAdClickView.setClickable(true);
		mPlaylist.currentAd = adInfo;

		MyMediaPlayer player = new MyMediaPlayer(mContext, adInfo.uri);
		player.setShouldPlay(isPlaying);
		// Stored as a pending seek, since the new player is not prepared yet.
		player.seekToTime(adInfo.currentPosition);
		setNewPlayer(player);
		
		mPlayer.open();
		// Restores the saved play mode after open(), so a paused session reopens paused at its
		// saved position.
		mPlayer.setShouldPlay(isPlaying);

		showControls(true);
	}

	private void resumeContent() {
		boolean isPlaying = mPlaylist.isPlaying;

		mProgressBar.setVisibility(View.VISIBLE);
		mAdProgressBar.setVisibility(View.GONE);
		mSkipButton.setVisibility(View.GONE);
		mProgressBar.setProgress(mPlaylist.content.currentProgress);
		// Removing the listener stops ad clicks for this view until a later ad sets it again.
		mAdClickView.setOnClickListener(null);
		mAdClickView.setClickable(false);

		MyMediaPlayer player = new MyMediaPlayer(mContext,
				mPlaylist.content.uri);
		player.setShouldPlay(isPlaying);
		player.seekToTime(mPlaylist.content.currentPosition);
		setNewPlayer(player);
		mPlayer.open();
		mPlayer.setShouldPlay(isPlaying);

		showControls(true);
	}

	private void finishAd() {
		// The ad is cleared first, so getProgress and positionUpdated report content from here on.
		mPlaylist.currentAd = null;

		mPlaylist.setState(Playlist.STATE_CONTENT_PLAYING);

		resumeContent();
	}

	protected void setNewPlayer(MyMediaPlayer player) {
		// Callbacks are removed before destroy, so the old player's DESTROYED state never reaches
		// this view.
		removePlayer();
		mPlayer = player;
		mPlayer.setCallback(this);
	}

	protected void removePlayer() {
		if (mPlayer != null) {
			mPlayer.removeCallbacks();
			mPlayer.destroy();
			mPlayer = null;
		}
	}

	public void open() {
		// Does nothing unless the playlist is fresh.
		if (mPlaylist.getState() == Playlist.STATE_CREATED) {
			if (mPlaylist.adLoader != null) {
				mPlaylist.setState(Playlist.STATE_ADS_LOADING);
				// Play mode is turned on while the ad is fetched, so whichever player follows
				// starts playing; the content player itself stays unopened.
				mPlayer.setShouldPlay(true);
				onAdsLoading();
				mPlaylist.adLoader.load();
			} else {
				mPlaylist.setState(Playlist.STATE_CONTENT_PLAYING);
				mPlayer.open();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mPlayPauseButton) {
			if (mPlayer.getState() == MyMediaPlayer.STATE_CREATED) {
				open();
			} else {
				mPlayer.playPause();
			}
		} else if (v == mStopButton) {
			// Stop rewinds the playlist and rebuilds an unopened content player, dropping any ad.
			mPlaylist.reset();
			initPlaylist();
			onMediaCompleted();
		} else if (v == mSkipButton) {
			if (mPlaylist.currentAd != null) {
				// Reports the skipped ad as ended to the loader's ad callback before switching to
				// content.
				if (mPlaylist.adLoader.videoAdCallback != null)
					mPlaylist.adLoader.videoAdCallback.onEnded();
				finishAd();
			}
		} else if (v == mAdClickView) {
			if (mPlaylist.getState() == Playlist.STATE_AD_PLAYING
					&& mPlaylist.currentAd != null) {
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(mPlaylist.currentAd.clickUrl)));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void playModeChanged(boolean play) {
		mPlayPauseButton
				.setImageResource(play ? R.drawable.media_pause
						: R.drawable.media_play);
		// Mirrors play mode into the playlist, so a rebuilt player restores it.
		mPlaylist.isPlaying = play;
		if (mPlaylist.adLoader != null
				&& mPlaylist.adLoader.videoAdCallback != null)
			if (play)
				mPlaylist.adLoader.videoAdCallback.onResume();
			else
				mPlaylist.adLoader.videoAdCallback.onPause();
	}

	@Override
	public void bufferingUpdated(int percent) {
		// The buffer percent, 0 to 100, is scaled onto the 0 to 1000 bar.
		mProgressBar.setSecondaryProgress(percent * 10);
	}

	@Override
	public void positionUpdated(int position, int duration) {
		// Skipped while the user drags a bar. For example, 30000 ms of 120000 ms gives
		// 1000*30000/120000 = 250; the long multiply avoids int overflow on long media.
		if (!mDragging && position > 0) {
			long pos = duration > 0 ? (1000L * position / duration) : 0;
			if (mPlaylist.getState() == Playlist.STATE_CONTENT_PLAYING) {
				mPlaylist.content.currentPosition = position;
				if (duration > 0) {
					mPlaylist.content.currentProgress = (int) pos;
					mProgressBar.setProgress((int) pos);
				}
			} else if (mPlaylist.getState() == Playlist.STATE_AD_PLAYING) {
				mPlaylist.currentAd.currentPosition = position;
				if (duration > 0) {
					mPlaylist.currentAd.currentProgress = (int) pos;
					mAdProgressBar.setProgress((int) pos);
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser) {
			// Seeks the current player, whichever bar moved; the ad bar is enabled only for
			// skippable ads.
			mPlayer.seekToProgress(progress / 1000f);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		mDragging = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		mDragging = false;
	}

	public void pause() {
		if (mPlaylist != null) {
			// Marks a host pause, so a player that is still preparing will not start.
			mPlayer.onPause();
		}
	}

	public void resume() {
		if (mPlaylist != null) {
			// When fromFS is set, the player is rebuilt from the playlist's saved phase and
			// position instead of resuming the current one.
			if (mPlaylist.fromFS) {
				mPlaylist.fromFS = false;
				initPlaylist();
			} else if (mPlayer != null) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						mPlayer.onResume();
					}
				}, 100);
			}
		}
	}

	public void destroy() {
		if (mPlaylist != null) {
			mPlayer.destroy();
		}
	}

	@Override
	public void showControls(boolean show) {
	}

	@Override
	public void onStateChanged(int state) {
		// A content error rewinds and rebuilds the player, then posts the error handler or dialog
		// to run afterwards; an ad error moves on to content.
		if (state == MyMediaPlayer.STATE_ERROR) {
			if (mPlaylist.adLoader != null
					&& mPlaylist.adLoader.videoAdCallback != null)
				mPlaylist.adLoader.videoAdCallback.onError();
			if (mPlaylist.getState() == Playlist.STATE_CONTENT_PLAYING) {
				mPlaylist.reset();
				initPlaylist();
				post(new Runnable() {

					@Override
					public void run() {
						if (mErrorHandler != null)
							mErrorHandler.run();
						else
							showErrorDialog();

					}
				});
			} else if (mPlaylist.getState() == Playlist.STATE_AD_PLAYING) {
				finishAd();
			}
		} else if (state == MyMediaPlayer.STATE_CREATED) {
			showControls(true);
		}

	}

	public void setErrorHandler(Runnable run) {
		mErrorHandler = run;
	}

	private void showErrorDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.error_title).setMessage(getErrorMsgId())
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dismissing the dialog counts as the end of playback for subclasses.
							onMediaCompleted();
						}
					}).create().show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onCompletion() {
		if (mPlaylist.adLoader != null
				&& mPlaylist.adLoader.videoAdCallback != null)
			mPlaylist.adLoader.videoAdCallback.onEnded();
		// The content has finished: the view rewinds, builds an unopened player and notifies
		// subclasses.
		if (mPlaylist.getState() == Playlist.STATE_CONTENT_PLAYING) {
			mPlaylist.reset();
			initPlaylist();
			onMediaCompleted();
		} else if (mPlaylist.getState() == Playlist.STATE_AD_PLAYING) {
			finishAd();
		}

	}

	@Override
	public void onAdLoaded(VideoTagsLoader.AdInfo adInfo) {
		// Ignored unless the view is still waiting for ads, for example after stop has reset the
		// playlist.
		if (mPlaylist.getState() == Playlist.STATE_ADS_LOADING) {
			mPlaylist.setState(Playlist.STATE_AD_PLAYING);
			playAd(adInfo);
			if (mPlaylist.adLoader.videoAdCallback != null)
				mPlaylist.adLoader.videoAdCallback.onPlay();
		}
	}

	@Override
	public VideoProgressUpdate getProgress() {
		// Not ready until the duration is known; the position is the last polled value, from the
		// ad while one is current and from the content otherwise.
		int durationMs = mPlayer.getDuration();
		return durationMs <= 0 ? VideoProgressUpdate.VIDEO_TIME_NOT_READY
				: new VideoProgressUpdate(mPlaylist.currentAd != null ? mPlaylist.currentAd.currentPosition : mPlaylist.content.currentPosition, durationMs);
	}

	@Override
	public void onAdError() {
		// A failed ad load falls through to content, keeping the play mode that was set while
		// loading.
		if (mPlaylist.getState() == Playlist.STATE_ADS_LOADING) {
			mPlaylist.setState(Playlist.STATE_CONTENT_PLAYING);
			resumeContent();
		}

	}

	protected void onMediaCompleted() {

	}

	public abstract int getErrorMsgId();

	protected abstract int getLayoutId();

}
