/*
 * Wraps one private preferences file in a lazily made singleton that offers string and long
 * getters and setters.
 */
package mobi.zallefen.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored data (key, registration, configuration, recommendations, events), kept in one
 * preferences file of the application.
 */
public class PASharedData {

	private static final String PREFS_NAME = "ZalleFenSharedData";

	private static PASharedData sInstance;

	private final SharedPreferences mPrefs;

	private PASharedData(Context context) {
		// Using the application context stops the singleton from holding on to an activity.
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized PASharedData getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PASharedData(context);
		}
		return sInstance;
	}

	public String getPrefString(String key, String defaultValue) {
		return mPrefs.getString(key, defaultValue);
	}

	public void setPrefString(String key, String value) {
		// apply writes to disk in the background; the new value can be read back at once through
		// getPrefString.
		mPrefs.edit().putString(key, value).apply();
	}

	public long getPrefLong(String key, long defaultValue) {
		return mPrefs.getLong(key, defaultValue);
	}

	public void setPrefLong(String key, long value) {
		mPrefs.edit().putLong(key, value).apply();
	}
}
