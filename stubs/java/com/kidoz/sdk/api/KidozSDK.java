/* Stand-in for the Kidoz ad SDK's KidozSDK: initialising keeps the publisher id; no ad server is reached, so no ad ever fills. */
package com.kidoz.sdk.api;

import android.content.Context;

public final class KidozSDK {
	private static String sPublisherId;

	private KidozSDK() {
	}

	public static void initialize(Context context, String publisherId, String securityToken) {
		sPublisherId = publisherId;
	}
}
