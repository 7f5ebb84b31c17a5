/* Stand-in for the IMA SDK's AdsLoader: fetches the ad tag URL, but plays no ads, so every request ends in an ad error and content plays. */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
	 * Requests the ad tag off the main thread, as the SDK does, and reports the failed load to the
	 * error listeners on the main looper: an unreachable tag, a non-200 answer, a VAST answer with
	 * no ad, or an ad (the stand-in cannot play one).
	 */
	public void requestAds(final AdsRequest request) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(request.getAdTagUrl()).openConnection();
					int code = connection.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						message = "Ad tag answered " + code;
					} else {
						StringBuilder body = new StringBuilder();
						InputStream in = connection.getInputStream();
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) != -1; ) {
							body.append(new String(buf, 0, n, "UTF-8"));
						}
						in.close();
						message = body.toString().matches("(?s).*<Ad[\\s>].*") ? "Ad playback is not supported" : "No ads in VAST response";
					}
					connection.disconnect();
				} catch (Exception e) {
					message = "Ad tag failed: " + e;
				}
				final AdErrorEvent event = new AdErrorEvent(new AdError(message));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
							listener.onAdError(event);
						}
					}
				});
			}
		}).start();
	}
}
