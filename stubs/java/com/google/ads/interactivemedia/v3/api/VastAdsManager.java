/*
 * Stand-in for the IMA SDK's ads manager of one loaded VAST ad: init reports LOADED; start asks the
 * content to pause and has the app's VideoAdPlayer load and play the ad's MediaFile; when the player
 * reports the ad ended (or failed) the content is asked to resume and all ads are completed.
 * Events reach the listeners on the main looper, after the call that caused them, as in the SDK.
 */
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

final class VastAdsManager implements AdsManager {

	private final VideoAdPlayer mPlayer;
	private final String mMediaUrl;
	private final Ad mAd;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
	private final List<AdEvent.AdEventListener> mEventListeners = new ArrayList<>();
	private boolean mPlaying;
	private boolean mDestroyed;

	/**
	 * onPlay, onPause and onResume are ignored, and getAdProgress is never polled, so unlike the
	 * IMA SDK no STARTED, PAUSED, RESUMED, quartile or COMPLETED events are ever posted.
	 */
	private final VideoAdPlayer.VideoAdPlayerCallback mCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
		@Override
		public void onPlay() {
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onResume() {
		}

		@Override
		public void onEnded() {
			finish(null);
		}

		@Override
		public void onError() {
			finish(new AdErrorEvent(new AdError("Ad media failed to play")));
		}
	};

	VastAdsManager(VideoAdPlayer player, String mediaUrl, Ad ad) {
		mPlayer = player;
		mMediaUrl = mediaUrl;
		mAd = ad;
	}

	@Override
	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.add(listener);
	}

	@Override
	public void addAdEventListener(AdEvent.AdEventListener listener) {
		mEventListeners.add(listener);
	}

	@Override
	public void init() {
		post(AdEvent.AdEventType.LOADED);
	}

	@Override
	public void start() {
		if (!mDestroyed && !mPlaying) {
			mPlaying = true;
			mPlayer.addCallback(mCallback);
			post(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
			mPlayer.loadAd(mMediaUrl);
			mPlayer.playAd();
		}
	}

	@Override
	public void destroy() {
		mDestroyed = true;
		mPlayer.removeCallback(mCallback);
	}

	@Override
	public Ad getCurrentAd() {
		return mAd;
	}

	/** The ad is over (error is null when it played to its end): the content resumes. */
	private void finish(final AdErrorEvent error) {
		if (mPlaying) {
			mPlaying = false;
			mPlayer.removeCallback(mCallback);
			if (error != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!mDestroyed) {
							for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
								listener.onAdError(error);
							}
						}
					}
				});
			}
			post(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
			post(AdEvent.AdEventType.ALL_ADS_COMPLETED);
		}
	}

	private void post(final AdEvent.AdEventType type) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed) {
					AdEvent event = new AdEvent() {
						@Override
						public AdEventType getType() {
							return type;
						}
					};
					for (AdEvent.AdEventListener listener : new ArrayList<>(mEventListeners)) {
						listener.onAdEvent(event);
					}
				}
			}
		});
	}
}
