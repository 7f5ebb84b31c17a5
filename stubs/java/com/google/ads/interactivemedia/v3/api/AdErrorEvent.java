/* Stand-in for the IMA SDK's AdErrorEvent: carries the AdError of a failed ad request. */
package com.google.ads.interactivemedia.v3.api;

public final class AdErrorEvent {

	public interface AdErrorListener {
		void onAdError(AdErrorEvent event);
	}

	private final AdError mError;

	AdErrorEvent(AdError error) {
		mError = error;
	}

	public AdError getError() {
		return mError;
	}
}
