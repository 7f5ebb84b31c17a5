/* Stand-in for the Maps SDK's Marker: an id, a position and an icon. */
package com.google.android.gms.maps.model;

public final class Marker {

	private final String mId;
	private final LatLng mPosition;
	private BitmapDescriptor mIcon;

	public Marker(String id, LatLng position) {
		mId = id;
		mPosition = position;
	}

	public String getId() {
		return mId;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	public BitmapDescriptor getIcon() {
		return mIcon;
	}
}
