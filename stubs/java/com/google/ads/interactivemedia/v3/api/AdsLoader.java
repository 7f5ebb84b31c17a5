/* Stand-in for the IMA SDK's AdsLoader: no ad server is reached, so every request is answered with an ad error and content plays. */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class AdsLoader {

	public interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent event);
	}

	private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
	private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<>();

	AdsLoader(Context context, ImaSdkSettings settings) {
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.add(listener);
	}

	public void addAdsLoadedListener(AdsLoadedListener listener) {
		mLoadedListeners.add(listener);
	}

	/**
	 * Reports the failed load to the error listeners on the main looper, as the SDK does.
	 */
	public void requestAds(AdsRequest request) {
		final AdErrorEvent event = new AdErrorEvent(new AdError("No ads served for ad tag " + request.getAdTagUrl()));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
					listener.onAdError(event);
				}
			}
		});
	}
}
