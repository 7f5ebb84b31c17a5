/* Stand-in for Google Play services' GoogleApiClient: connect() reports onConnected on the main looper; the APIs behind it hand on to the platform. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public static final class Builder {

		private final Context mContext;
		private final List<Api> mApis = new ArrayList<>();
		private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

		public Builder(Context context) {
			mContext = context;
		}

		public Builder addApi(Api api) {
			mApis.add(api);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks.add(callbacks);
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mApis, mCallbacks);
		}
	}

	private final Context mContext;
	private final List<Api> mApis;
	private final List<ConnectionCallbacks> mCallbacks;
	private boolean mConnecting;
	private boolean mConnected;

	private GoogleApiClient(Context context, List<Api> apis, List<ConnectionCallbacks> callbacks) {
		mContext = context;
		mApis = new ArrayList<>(apis);
		mCallbacks = new ArrayList<>(callbacks);
	}

	public Context getContext() {
		return mContext;
	}

	public void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		mConnecting = true;
		// Connecting always succeeds on a later main-looper turn; the real client can fail and
		// report to an OnConnectionFailedListener, which this stub cannot register.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				mConnecting = false;
				mConnected = true;
				for (ConnectionCallbacks callbacks : mCallbacks) {
					callbacks.onConnected(null);
				}
			}
		});
	}

	public boolean isConnected() {
		return mConnected;
	}

	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		mCallbacks.remove(callbacks);
	}

	public void disconnect() {
		mConnected = false;
	}
}
