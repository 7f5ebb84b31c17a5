/* Stand-in for the Google Mobile Ads SDK's InterstitialAd: never loads; every load fails with no fill. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	private String mAdUnitId;
	private AdListener mAdListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public boolean isLoaded() {
		return false;
	}

	/**
	 * Nothing is ever loaded, so there is nothing to show.
	 */
	public void show() {
	}

	public void loadAd(AdRequest request) {
		final AdListener listener = mAdListener;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			});
		}
	}
}
