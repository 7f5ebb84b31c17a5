/* Stand-in for the IMA SDK's Ad: the app reads its private clickThroughUrl field by reflection. */
package com.google.ads.interactivemedia.v3.api;

public final class Ad {

	private String clickThroughUrl;
	private boolean skippable;

	Ad() {
	}

	public boolean isSkippable() {
		return skippable;
	}
}
