/* Stand-in for the Maps SDK's MarkerOptions: the position of a marker to add. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	private LatLng mPosition;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
