/*
 * Answers whether a runtime permission is held and, when it is not and the context is an Activity,
 * asks the user for it through the support library. Each public check passes its own permission
 * list and request code to check, so the Activity's permission answer can tell the requests apart.
 * A false result means the caller has to check again after the user has answered.
 */
package com.cybetec;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks run-time permissions. When a permission is missing and the context is an Activity, the
 * user is asked for it; the caller gets false now and may try again once it is granted.
 */
public class PermissionsChecker
{
	// Request codes apart from MagazineActivity.REQUEST_PERMISSION (1), whose answer runs a callback.
	private static final int REQUEST_CALL = 101;
	private static final int REQUEST_LOCATION = 102;

	/**
	 * @return whether the app may place phone calls
	 */
	public static boolean checkCallPermission(Context context)
	{
		return check(context, new String[] { android.Manifest.permission.CALL_PHONE }, REQUEST_CALL);
	}

	/**
	 * @return whether the app may read the location (fine or coarse)
	 */
	public static boolean checkLocationPermission(Context context)
	{
		// Either location permission is enough, so coarse alone makes this true; when neither is
		// held, both are requested together.
		return check(context, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION);
	}

	/**
	 * Granted when any of the given permissions is granted; otherwise all of them are requested.
	 */
	private static boolean check(Context context, String[] permissions, int requestCode)
	{
		if (context == null)
			return false;
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)
				return true;
		}
		// A plain Context cannot show the permission dialog, so for a context that is not an
		// Activity the check just reports false and makes no request.
		if (context instanceof Activity)
		{
			ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
		}
		return false;
	}
}
