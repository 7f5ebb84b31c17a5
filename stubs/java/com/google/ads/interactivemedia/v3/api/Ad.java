/* Stand-in for the IMA SDK's Ad: a loaded VAST ad; the app reads its private clickThroughUrl field by reflection. */
package com.google.ads.interactivemedia.v3.api;

public final class Ad {

	private String clickThroughUrl;
	private boolean skippable;

	Ad(String clickThroughUrl, boolean skippable) {
		this.clickThroughUrl = clickThroughUrl;
		this.skippable = skippable;
	}

	public boolean isSkippable() {
		return skippable;
	}
}
