/* Stand-in for the IMA SDK's AdEvent: an ad lifecycle event of an AdsManager. */
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {

	/**
	 * Only the types this app handles; the IMA SDK defines many more, such as STARTED, PAUSED and
	 * COMPLETED.
	 */
	enum AdEventType {
		LOADED,
		CONTENT_PAUSE_REQUESTED,
		CONTENT_RESUME_REQUESTED,
		ALL_ADS_COMPLETED,
		TAPPED
	}

	interface AdEventListener {
		void onAdEvent(AdEvent event);
	}

	AdEventType getType();
}
