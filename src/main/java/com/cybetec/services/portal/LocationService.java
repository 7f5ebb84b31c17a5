/*
 * Tracks the device location through the Play services fused location API and keeps the latest fix
 * for distance calculations. The constructor connects the API client. onConnected seeds the last
 * location, falling back to the platform LocationManager's most accurate provider, and then starts
 * periodic updates whose priority and interval come from updateSettings. onPause and onResume stop
 * and restart updates with the activity unless background work is allowed, and mWasRequest records
 * whether a request is active so it is removed only once; destroy stops updates and disconnects
 * the client.
 */
package com.cybetec.services.portal;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.cybetec.LogSystem;
import com.cybetec.PermissionsChecker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.math.BigDecimal;
import java.util.List;

public class LocationService implements GoogleApiClient.ConnectionCallbacks, LocationListener {

	/**
	 * Update interval in seconds, used when no positive minTime has been set.
	 */
	private static final int DEFAULT_PERIOD = 120;

	private Activity mContext; 
	private Location mLastLocation;
	private boolean mInFront;
	private LocationManager mLocationManager;
	private int mMode;
	private int mMinTime;
	private boolean mAllowBgnd;
	private GoogleApiClient mApiClient;
	/**
	 * True while an update request is registered; stopUpdates removes the request only when it is
	 * set.
	 */
	private boolean mWasRequest;

	public LocationService(Context context) {
		// The context must be an Activity because updateSettings posts work with runOnUiThread;
		// any other Context fails this cast.
		mContext = (Activity) context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mInFront = true;
		mApiClient = new GoogleApiClient.Builder(mContext)
		.addApi(LocationServices.API)
		.addConnectionCallbacks(this)
		.build();
		// A failing connect is only logged; until onConnected runs, requestForUpdates asks for
		// nothing.
		try {
			mApiClient.connect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} 
	
	private boolean isConnected() {
		return mApiClient != null && mApiClient.isConnected();
	}
	
	public void onPause() {
		mInFront = false;
		if (!mAllowBgnd) {
			stopUpdates();
		}
	}
	
	public void onResume() {
		mInFront = true;
		if (!mAllowBgnd) {
			requestForUpdates();
		}
	}
	
	public void destroy() {
		stopUpdates();
		mApiClient.unregisterConnectionCallbacks(this);
		mApiClient.disconnect();
	}
	
	public Location getCurrentLocation() {
		return mLastLocation;
	}
	
	public boolean isGPSServiceOn() {
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public void updateSettings(int mode, boolean allowBgnd, final int minTime, int minDistance) {
		// minDistance takes no part in the change check and is only logged, so a call that changes
		// only minDistance does nothing.
		if (mMode != mode || mMinTime != minTime || mAllowBgnd != allowBgnd) {
			mMode = mode;
			mMinTime = minTime;
			mAllowBgnd = allowBgnd;
			LogSystem.d(LogSystem.Tag.PORTAL, "Update location settings: "+mode+", minTime = "+minTime+", minDistance = "+minDistance+", work in bgnd = "+allowBgnd);
			// The choice is made on the UI thread, using the foreground and background state
			// current when it runs.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// update
					if (mAllowBgnd || mInFront) {
						requestForUpdates();
					} else {
						stopUpdates();
					}
				}
			});
		}
	}
	
	private void requestForUpdates() {
		// Without permission or a connection nothing is requested; onConnected asks again.
		if (PermissionsChecker.checkLocationPermission(mContext) && isConnected()) {
			// Any active request is removed first so the new settings replace it instead of adding
			// a second registration.
			stopUpdates();
			// mode 0 disables updates, mode 2 asks for high accuracy
			if (mMode != 0) {
				LocationRequest request = LocationRequest.create();
				request.setPriority(mMode == 2? LocationRequest.PRIORITY_HIGH_ACCURACY: LocationRequest.PRIORITY_LOW_POWER);
				// minTime is in seconds; e.g. minTime 30 gives 30000 ms, while 0 or less falls
				// back to 120 s, i.e. 120000 ms.
				request.setInterval(1000 * (mMinTime > 0? mMinTime: DEFAULT_PERIOD));
				mWasRequest = true;
				LocationServices.FusedLocationApi.requestLocationUpdates(mApiClient, request, this);
			}
		}
	}
	
	private void stopUpdates() {
		if (mWasRequest) {
			// The flag is reset before removal, so repeated calls remove the request only once.
			mWasRequest = false;
			LocationServices.FusedLocationApi.removeLocationUpdates(mApiClient, this);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		if (PermissionsChecker.checkLocationPermission(mContext)) {
			// Without permission no starting location is read and mLastLocation keeps its previous
			// value.
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mApiClient);
			if (mLastLocation == null) {
				mLastLocation = getLastLocationFromManager();
			}
		}
		if (mAllowBgnd || mInFront) {
			requestForUpdates();
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// do nothing
	}

	@Override
	public void onLocationChanged(Location location) {
		LogSystem.d(LogSystem.Tag.PORTAL, "onLocationChanged: "+location.getLatitude()+","+location.getLongitude());
		// Each fix replaces the stored one; nothing is filtered by accuracy or age.
		mLastLocation = location;
	}

	public boolean isEnabled() {
		return mMode != 0;
	}
	
	private Location getLastLocationFromManager() {
		Location result = null;
		if (PermissionsChecker.checkLocationPermission(mContext)) {
			// Keeps the fix with the smallest accuracy radius, e.g. providers reporting 50 m and
			// 10 m yield the 10 m fix; providers without a fix are skipped.
			float bestAcc = Float.MAX_VALUE;
	        List<String> matchingProviders = mLocationManager.getAllProviders();
	        for (String provider: matchingProviders) {
	        	Location newResult = mLocationManager.getLastKnownLocation(provider);
	        	if (newResult != null) {
	        		float acc = newResult.getAccuracy();
	        		if (acc < bestAcc) {
	        			bestAcc = acc;
	        			result = newResult;
	        		}
	        	}
	        }
		}
		return result;
	}
	
	/**
	 * coords holds latitude then longitude as strings. Returns 0 when no location is known or the
	 * coordinates cannot be parsed, the same value as a real distance of zero.
	 */
	public float distanceToObject(String[] coords, boolean miles) {
		float result = 0;
		if (mLastLocation != null) {
			try {
				float[] res = new float[1];
				Location.distanceBetween(mLastLocation.getLatitude(), mLastLocation.getLongitude(), Double.valueOf(coords[0]), Double.valueOf(coords[1]), res);
				float distance = res[0];
				// Converts meters to kilometers, then optionally to miles; e.g. 12345 m gives
				// 12.345 km, or about 7.67 miles.
				distance = distance / 1000;
				if (miles) {
					distance = distance * 0.62137f;
				}
				// Rounds half up to one decimal through the float's decimal string, so 12.345 km
				// becomes 12.3 and 7.67 miles becomes 7.7.
				result = (new BigDecimal(Float.toString(distance))).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
}
