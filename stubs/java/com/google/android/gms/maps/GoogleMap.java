/* Stand-in for the Maps SDK's GoogleMap: draws no tiles; keeps its markers in a list so a tap can be routed to the marker-click listener, and feeds my-location fixes from the platform LocationManager. */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final Context mContext;
	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<>();
	private OnMarkerClickListener mOnMarkerClickListener;
	private OnMyLocationChangeListener mOnMyLocationChangeListener;
	private LocationListener mMyLocationListener;
	private CameraUpdate mCamera;

	GoogleMap(Context context) {
		mContext = context;
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/**
	 * Turning my-location on registers with the platform LocationManager's providers; each fix
	 * goes to the my-location change listener.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (enabled && mMyLocationListener == null) {
			mMyLocationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (mOnMyLocationChangeListener != null) {
						mOnMyLocationChangeListener.onMyLocationChange(location);
					}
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
			List<String> providers = manager.getAllProviders();
			for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (providers.contains(provider)) {
					// Fixes come straight from the platform GPS and network providers with no
					// interval or distance limit; the real map takes them from its own location
					// source.
					manager.requestLocationUpdates(provider, 0, 0, mMyLocationListener, Looper.getMainLooper());
				}
			}
		} else if (!enabled && mMyLocationListener != null) {
			manager.removeUpdates(mMyLocationListener);
			mMyLocationListener = null;
		}
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mOnMyLocationChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + mMarkers.size(), options.getPosition());
		mMarkers.add(marker);
		return marker;
	}

	/**
	 * The markers in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(mMarkers);
	}

	/**
	 * A tap on a marker: the marker-click listener gets it; returns what the listener returns,
	 * false without one.
	 */
	public boolean performMarkerClick(Marker marker) {
		// With no listener, or a false return, nothing else happens; the real map then moves the
		// camera to the marker and opens its info window.
		return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update;
	}

	public void animateCamera(CameraUpdate update) {
		// Jumps at once, just as moveCamera does; the real map animates over time.
		mCamera = update;
	}

	void destroy() {
		setMyLocationEnabled(false);
	}
}
