/*
 * Static helpers that read the application's manifest meta-data and resources and ask the package
 * manager about packages, activities and permissions. Missing values come back as null, 0 or
 * false. Meta-data is looked up again on every call.
 */
package mobi.zallefen.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PAGeneralUtils {

	/**
	 * Push providers the SDK can hand opened pushes to: 1 Pushwoosh, 2 ZalleFen push,
	 * 3 PhoneGap GCM plugin, 4 Parse.
	 */
	private static final int PUSH_PROVIDER_PUSHWOOSH = 1;

	/**
	 * This app receives its pushes through Pushwoosh.
	 */
	public static int getCurrentPushProvider() {
		// No detection is done; the value is always PUSH_PROVIDER_PUSHWOOSH.
		return PUSH_PROVIDER_PUSHWOOSH;
	}

	/**
	 * A string meta-data entry of the application's manifest, or null when there is none.
	 */
	public static String getStringFromMetaDataByKey(String key, Context context) {
		Bundle metaData = getMetaData(context);
		// Any value type is accepted and turned into text, so a meta-data integer 123 is returned
		// as "123".
		if (metaData == null || metaData.get(key) == null) {
			return null;
		}
		return String.valueOf(metaData.get(key));
	}

	/**
	 * A resource meta-data entry (android:resource) of the application's manifest, or 0.
	 */
	public static int getResourceFromMetaDataByKey(String key, Context context) {
		Bundle metaData = getMetaData(context);
		if (metaData == null) {
			return 0;
		}
		// This is also 0 when the key is missing or its value is not an integer.
		return metaData.getInt(key, 0);
	}

	private static Bundle getMetaData(Context context) {
		try {
			// Without GET_META_DATA the returned info carries no meta-data bundle.
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData;
		} catch (Exception e) {
			PALogger.log("Cannot read the manifest meta-data: " + e.getMessage());
			return null;
		}
	}

	public static String getApplicationName(Context context) {
		return PADeviceUtils.getApplicationName(context);
	}

	/**
	 * A drawable of the application by its name, or 0.
	 */
	public static int getDrawableByName(String name, Context context) {
		if (PAStringUtils.isEmptyString(name)) {
			return 0;
		}
		// getIdentifier gives 0 when no drawable has that name.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * Whether the recommendations SDK is part of the app.
	 */
	public static boolean isOutbrainSDKInstalled() {
		try {
			// Only tests whether the class can be loaded by name; nothing from it is used here.
			Class.forName("com.fentario.OBSDK.Outbrain");
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Whether the application with this package name is installed.
	 */
	public static boolean isUrlSchemeAvailable(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isActivityAvailableForIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public static boolean isPermissionAvailable(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
