/* Stand-in for the Flurry SDK's FlurryAgent: keeps the API key and the open session count; nothing is sent. */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private static String sApiKey;
	private static int sSessions;
	private static boolean sCaptureUncaughtExceptions;

	private FlurryAgent() {
	}

	/**
	 * Only the key is kept here; the Flurry SDK's init starts its agent, which reports sessions.
	 */
	public static void init(Context context, String apiKey) {
		sApiKey = apiKey;
	}

	public static void onStartSession(Context context) {
		sSessions++;
	}

	public static void onEndSession(Context context) {
		if (sSessions > 0) {
			sSessions--;
		}
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		sCaptureUncaughtExceptions = capture;
	}
}
