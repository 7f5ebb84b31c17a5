/* Stand-in for the Pushwoosh SDK's PushData: the fields of one push, read from the push's extras. */
package com.pushwoosh.notification;

import android.graphics.Bitmap;
import android.os.Bundle;

public class PushData {
	private final Bundle extras;

	public PushData(Bundle extras) {
		this.extras = extras != null ? extras : new Bundle();
	}

	public Bundle getExtras() {
		return extras;
	}

	public String getHeader() {
		return extras.getString("header");
	}

	public String getMessage() {
		return extras.getString("message");
	}

	public String getTicker() {
		return extras.getString("message");
	}

	public String getSound() {
		return extras.getString("sound");
	}

	public boolean getVibration() {
		return extras.getBoolean("vibration");
	}

	public Bitmap getBigPicture() {
		return extras.getParcelable("bigPicture");
	}

	public Integer getIconBackgroundColor() {
		return extras.containsKey("iconBackgroundColor") ? extras.getInt("iconBackgroundColor") : null;
	}
}
