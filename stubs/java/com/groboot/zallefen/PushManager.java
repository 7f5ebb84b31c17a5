/* Stand-in for the groboot push provider's PushManager: no provider is configured, so there is no app token; the device id is the platform's ANDROID_ID. */
package com.groboot.zallefen;

import android.content.Context;
import android.provider.Settings;

public class PushManager {
	private static PushManager sInstance;

	private final Context context;

	private PushManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized PushManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushManager(context);
		}
		return sInstance;
	}

	public String getZalleFenAppToken() {
		return null;
	}

	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
