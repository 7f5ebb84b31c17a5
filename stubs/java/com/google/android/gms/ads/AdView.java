/* Stand-in for the Google Mobile Ads SDK's AdView: an empty banner view; every load fails with no fill. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private String mAdUnitId;
	private AdSize mAdSize;
	private AdListener mAdListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/**
	 * No ad is served: the listener set at the time of the load hears ERROR_CODE_NO_FILL on the
	 * main looper, as the SDK reports it.
	 */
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
