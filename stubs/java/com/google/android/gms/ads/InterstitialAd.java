/* Stand-in for the Google Mobile Ads SDK's InterstitialAd: loading asks the ad stand-in server (which fills nothing unless a test gives it an ad); a filled ad has no screen of its own, so showing it closes it at once. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	/**
	 * A loaded ad is used up by showing it; the listener hears onAdClosed on the main looper.
	 */
	public void show() {
		// Showing an ad that is not loaded does nothing here. No open callback ever comes first,
		// though the SDK calls onAdOpened before onAdClosed.
		if (mLoaded) {
			mLoaded = false;
			final AdListener listener = mAdListener;
			if (listener != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onAdClosed();
					}
				});
			}
		}
	}

	public void loadAd(AdRequest request) {
		request.load(mAdUnitId, "interstitial", null, mAdListener, new Runnable() {
			@Override
			public void run() {
				mLoaded = true;
			}
		});
	}
}
