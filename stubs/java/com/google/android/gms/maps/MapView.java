/* Stand-in for the Maps SDK's MapView: a plain empty view that hands out its GoogleMap through getMapAsync. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private final GoogleMap mMap;

	public MapView(Context context) {
		super(context);
		mMap = new GoogleMap(context);
	}

	/**
	 * Empty: the real view needs onCreate before it shows a map, while this one never draws any.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		mMap.destroy();
	}

	/**
	 * The callback gets the map on the main looper, after the call returns, as with the SDK.
	 */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(mMap);
			}
		});
	}
}
