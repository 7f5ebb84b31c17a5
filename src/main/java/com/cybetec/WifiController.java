/*
 * Reports to a callback whether Wi-Fi or mobile data is connected, driven by network-state and
 * connectivity broadcasts. init registers the receiver only if it isn't registered yet, and
 * destroy unregisters it and drops the callback. onReceive queries the current state, compares it
 * with the last one, and calls back only on a change, plus once on the first broadcast.
 */
package com.cybetec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiController extends BroadcastReceiver {
    private final ConnectivityManager mConnectivityManager;
    private final Context mContext;
    private boolean mIsConnected;
    private boolean mIsRegistered;
    private Callbacks mCallbacks;
    /**
     * Forces a report on the first broadcast even when the state matches mIsConnected's default of
     * false, so a first broadcast while offline still calls back with false.
     */
    private boolean mIsFirstCall = true;

    public WifiController(Context context, Callbacks callbacks) {
        mCallbacks = callbacks;
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void init() {
        if(!mIsRegistered) {
            final IntentFilter wifiIntentFilter = new IntentFilter();
            wifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(this, wifiIntentFilter);
            mIsRegistered = true;
        }
    }

    /**
     * Broadcasts that arrive after this find mCallbacks null and report nothing. init can register
     * again, but the callback stays null.
     */
    public void destroy() {
        if(mIsRegistered) {
            mContext.unregisterReceiver(this);
            mIsRegistered = false;
        }

        mCallbacks = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Counts as connected when either network type is in CONNECTED state; the intent's
        // contents are never read.
        boolean isConnected = isWiFiConnected() || is3GConnected();
        if ((mIsConnected != isConnected || mIsFirstCall) && mCallbacks != null) {
            mCallbacks.connectionStateChanged(isConnected);
        }

        mIsConnected = isConnected;
        mIsFirstCall = false;
    }

    public boolean is3GConnected() {
        final NetworkInfo networkInfo3G = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return networkInfo3G != null && networkInfo3G.getState() == NetworkInfo.State.CONNECTED;
    }

    public boolean isWiFiConnected() {
        final NetworkInfo networkInfoWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return networkInfoWifi != null && networkInfoWifi.getState() == NetworkInfo.State.CONNECTED;
    }

    public interface Callbacks {
        void connectionStateChanged(boolean isConnected);
    }
}
