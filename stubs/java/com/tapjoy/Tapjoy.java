/* Stand-in for the Tapjoy SDK's Tapjoy: keeps the connect key and whether an activity is started; nothing is sent. */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

public final class Tapjoy {
	private static String sSdkKey;
	private static boolean sDebugEnabled;
	private static int sStartedActivities;

	private Tapjoy() {
	}

	public static void connect(Context context, String sdkKey) {
		sSdkKey = sdkKey;
	}

	public static void setDebugEnabled(boolean enabled) {
		sDebugEnabled = enabled;
	}

	public static void onActivityStart(Activity activity) {
		sStartedActivities++;
	}

	public static void onActivityStop(Activity activity) {
		if (sStartedActivities > 0) {
			sStartedActivities--;
		}
	}

	/** The key of the last connect (null before any). */
	public static String getSdkKey() {
		return sSdkKey;
	}

	/** How many activities are started and not yet stopped. */
	public static int getStartedActivities() {
		return sStartedActivities;
	}
}
