/* Stand-in for the Maps SDK's UiSettings: the map's gesture and control switches. */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean mRotateGesturesEnabled = true;
	private boolean mCompassEnabled = true;
	private boolean mZoomControlsEnabled;
	private boolean mIndoorLevelPickerEnabled = true;

	UiSettings() {
	}

	/**
	 * Only stores the value; no map is drawn, so no gesture or control changes.
	 */
	public void setRotateGesturesEnabled(boolean enabled) {
		mRotateGesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		mCompassEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		mZoomControlsEnabled = enabled;
	}

	public void setIndoorLevelPickerEnabled(boolean enabled) {
		mIndoorLevelPickerEnabled = enabled;
	}
}
