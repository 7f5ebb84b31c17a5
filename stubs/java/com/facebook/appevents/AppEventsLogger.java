/* Stand-in for the Facebook SDK's AppEventsLogger: keeps whether the app is activated; nothing is sent. */
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {
	private static boolean sActivated;

	private AppEventsLogger() {
	}

	public static void activateApp(Context context) {
		sActivated = true;
	}

	public static void deactivateApp(Context context) {
		sActivated = false;
	}
}
