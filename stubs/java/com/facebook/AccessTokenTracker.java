/* Stand-in for the Facebook SDK's AccessTokenTracker: the current token never changes (nobody is ever signed in), so a tracker is never called. */
package com.facebook;

public abstract class AccessTokenTracker {
	/**
	 * Starts out false here, while the SDK's tracker already starts tracking in its constructor.
	 */
	private boolean tracking;

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken);

	public void startTracking() {
		tracking = true;
	}

	public void stopTracking() {
		tracking = false;
	}
}
