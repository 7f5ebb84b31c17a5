/* Stand-in for Google Analytics' GoogleAnalytics: makes trackers that keep their hits in memory; nothing is sent anywhere. */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private final List<Tracker> mTrackers = new ArrayList<>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public synchronized Tracker newTracker(String trackingId) {
		Tracker tracker = new Tracker(trackingId);
		// Kept for getTrackers, a method the real GoogleAnalytics does not have.
		mTrackers.add(tracker);
		return tracker;
	}

	/**
	 * The trackers made so far, oldest first, so a test can read their hits.
	 */
	public synchronized List<Tracker> getTrackers() {
		return Collections.unmodifiableList(new ArrayList<>(mTrackers));
	}
}
