/* Stand-in for the Maps SDK's BitmapDescriptor: a marker icon, here a default marker of a hue. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final float mHue;

	BitmapDescriptor(float hue) {
		mHue = hue;
	}

	public float getHue() {
		return mHue;
	}
}
