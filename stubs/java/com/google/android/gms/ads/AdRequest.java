/* Stand-in for the Google Mobile Ads SDK's AdRequest: an empty request; loading one asks the ad stand-in server (googleads.example), which fills nothing unless a test has given it an ad. */
package com.google.android.gms.ads;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;

public final class AdRequest {

	public static final int ERROR_CODE_INTERNAL_ERROR = 0;
	public static final int ERROR_CODE_NETWORK_ERROR = 2;
	public static final int ERROR_CODE_NO_FILL = 3;

	static final String SERVER = "http://googleads.example/mads/gma";

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}

	/**
	 * Asks the ad server for an ad of the given unit and format (and size, for banners) on a
	 * background thread; the listener hears the answer on the main looper, as the SDK reports it:
	 * 200 loaded, 204 no fill, anything else a network error.
	 */
	void load(final String adUnitId, final String format, final AdSize size, final AdListener listener, final Runnable onLoaded) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				try {
					// A missing unit id is sent as an empty value here, whereas the SDK throws
					// IllegalStateException when loadAd is called without one.
					Uri.Builder uri = Uri.parse(SERVER).buildUpon()
							.appendQueryParameter("ad_unit", adUnitId != null ? adUnitId : "")
							.appendQueryParameter("format", format);
					if (size != null) {
						uri.appendQueryParameter("size", size.toString());
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
					code = connection.getResponseCode();
					connection.disconnect();
				} catch (Exception e) {
					code = -1;
				}
				final int result = code;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (result == HttpURLConnection.HTTP_OK) {
							if (onLoaded != null) {
								onLoaded.run();
							}
							if (listener != null) {
								listener.onAdLoaded();
							}
						} else if (listener != null) {
							// Any other answer, such as a 500 or a failed connection (-1), gives
							// ERROR_CODE_NETWORK_ERROR. ERROR_CODE_INTERNAL_ERROR is never
							// reported here.
							listener.onAdFailedToLoad(result == HttpURLConnection.HTTP_NO_CONTENT ? ERROR_CODE_NO_FILL : ERROR_CODE_NETWORK_ERROR);
						}
					}
				});
			}
		}, "AdRequest").start();
	}
}
