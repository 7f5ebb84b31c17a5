/* Stand-in for Google Play services' LocationRequest: a priority and an update interval in milliseconds. */
package com.google.android.gms.location;

public final class LocationRequest {

	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_LOW_POWER = 104;

	/**
	 * Defaults to low power; the real create() defaults to balanced power accuracy.
	 */
	private int mPriority = PRIORITY_LOW_POWER;
	private long mInterval = 3600000;

	private LocationRequest() {
	}

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public int getPriority() {
		return mPriority;
	}

	public LocationRequest setInterval(long millis) {
		mInterval = millis;
		return this;
	}

	public long getInterval() {
		return mInterval;
	}
}
