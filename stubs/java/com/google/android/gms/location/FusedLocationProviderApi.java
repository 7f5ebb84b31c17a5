/* Stand-in for Google Play services' FusedLocationProviderApi: hands on to the platform LocationManager; it has no fixes of its own. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {

	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

	FusedLocationProviderApi() {
	}

	private static LocationManager getLocationManager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * The newest last known fix of the platform providers, or null when none has one.
	 */
	public Location getLastLocation(GoogleApiClient client) {
		// Works whether or not the client is connected; the real API throws IllegalStateException
		// for a client that is not connected.
		LocationManager manager = getLocationManager(client);
		Location result = null;
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (result == null || location.getTime() > result.getTime())) {
				result = location;
			}
		}
		return result;
	}

	/**
	 * Registers with the platform providers: GPS and network for high accuracy, network alone
	 * otherwise. Fixes come on the calling thread's looper (the main looper if it has none).
	 */
	public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(client, listener);
		LocationManager manager = getLocationManager(client);
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		// Every priority other than high accuracy gets the network provider alone; the real API
		// handles balanced, low-power and no-power requests each in its own way, no power giving
		// only fixes other apps asked for.
		String[] wanted = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
				? new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
				: new String[] {LocationManager.NETWORK_PROVIDER};
		List<String> providers = manager.getAllProviders();
		for (String provider : wanted) {
			if (providers.contains(provider)) {
				manager.requestLocationUpdates(provider, request.getInterval(), 0, platformListener, looper);
			}
		}
		mListeners.put(listener, platformListener);
	}

	public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener platformListener = mListeners.remove(listener);
		if (platformListener != null) {
			getLocationManager(client).removeUpdates(platformListener);
		}
	}
}
