/* Stand-in for the AppsFlyer SDK's AppsFlyerLib: the developer key and the tracked events are kept in memory; nothing is sent. */
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
	private static final AppsFlyerLib sInstance = new AppsFlyerLib();

	private String devKey;
	private int launches;
	private final List<Map<String, Object>> events = new ArrayList<>();
	private final List<String> eventNames = new ArrayList<>();

	private AppsFlyerLib() {
	}

	public static AppsFlyerLib getInstance() {
		return sInstance;
	}

	public synchronized void startTracking(Application application, String devKey) {
		this.devKey = devKey;
	}

	/**
	 * Only counts the call and ignores the key and the context, while the SDK sends a launch
	 * event.
	 */
	public synchronized void trackAppLaunch(Context context, String devKey) {
		launches++;
	}

	/** Each event is kept as its value map (and its name), in the order tracked. */
	public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Map<String, Object> event = new HashMap<>();
		if (eventValues != null) {
			event.putAll(eventValues);
		}
		events.add(event);
		eventNames.add(eventName);
	}

	/** The names of the tracked events, in the same order as getTrackedEvents. */
	public synchronized List<String> getTrackedEventNames() {
		return Collections.unmodifiableList(new ArrayList<>(eventNames));
	}

	public synchronized List<Map<String, Object>> getTrackedEvents() {
		return Collections.unmodifiableList(new ArrayList<>(events));
	}
}
