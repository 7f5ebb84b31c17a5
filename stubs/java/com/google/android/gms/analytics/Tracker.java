/* Stand-in for Google Analytics' Tracker: keeps every hit it is sent in memory, in order, for tests to read. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Tracker {

	private final String mTrackingId;
	private String mScreenName;
	private final List<Map<String, String>> mHits = new ArrayList<>();

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	/**
	 * Stores the hit with the tracking id and the current screen name added, as the tracker's
	 * own values go with every hit.
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(params);
		hit.put("&tid", mTrackingId);
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		// Kept only in memory for getHits; the real tracker queues hits and dispatches them to
		// Google Analytics.
		mHits.add(hit);
	}

	public synchronized List<Map<String, String>> getHits() {
		return Collections.unmodifiableList(new ArrayList<>(mHits));
	}
}
