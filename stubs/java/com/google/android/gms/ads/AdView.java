/* Stand-in for the Google Mobile Ads SDK's AdView: an empty banner view whose load asks the ad stand-in server (which fills nothing unless a test gives it an ad). */
package com.google.android.gms.ads;

import android.content.Context;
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
	 * Asks the ad server for a banner of this unit and size; the listener set at the time of the
	 * load hears the answer on the main looper.
	 */
	public void loadAd(AdRequest request) {
		// An unset size is simply left out of the request here, whereas the SDK's AdView throws
		// IllegalStateException when loadAd is called before the size is set.
		request.load(mAdUnitId, "banner", mAdSize, mAdListener, null);
	}
}
