/* Stand-in for Google Play services' AdvertisingIdClient: Play services are not present, so no advertising id is ever given. */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {

	private AdvertisingIdClient() {
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		// Throws IOException on every call; the real client returns an Info once Play services
		// reply.
		throw new IOException("Google Play services are not available");
	}

	public static final class Info {

		private final String mId;
		private final boolean mLimitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			mId = id;
			mLimitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return mId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return mLimitAdTrackingEnabled;
		}
	}
}
