/* Stand-in for the Maps SDK's BitmapDescriptorFactory: default marker icons by hue. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	public static final float HUE_RED = 0f;
	public static final float HUE_AZURE = 210f;

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
