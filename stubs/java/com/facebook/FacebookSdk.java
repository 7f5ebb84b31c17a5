/* Stand-in for the Facebook SDK's FacebookSdk: initialising only keeps the application context; no Facebook service is reached. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context sApplicationContext;

	private FacebookSdk() {
	}

	public static synchronized void sdkInitialize(Context context) {
		if (context == null) {
			throw new FacebookSdkNotInitializedException("sdkInitialize needs a context");
		}
		sApplicationContext = context.getApplicationContext();
	}
}
