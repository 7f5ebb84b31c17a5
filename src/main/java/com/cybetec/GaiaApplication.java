/*
 * Sets up process-wide state once at startup, before any activity runs. It logs
 * signing-certificate hashes and loads preferences, then registers optional SDKs only when their
 * config asset, string resource or build values are present. It also fills the static fields in
 * Utils that other code reads: text direction, a persisted device id and the tablet flag. Cookies
 * are accepted for all WebViews, and remote WebView debugging is turned off.
 */
package com.cybetec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.cybetec.util.Utils;
import com.kidoz.sdk.api.KidozSDK;
import com.fentario.OBSDK.Outbrain;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import mobi.zallefen.ZalleFen;

public class GaiaApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        printHashKey();

        // Must run before the steps below, since text direction and the device id are read from,
        // and written back to, these preferences.
        Preferences.getInstance().init(this);

        try {
            // Outbrain registers only when the root of the assets folder holds OBConfig.json; if
            // listing the assets fails, the trace is printed and startup carries on without it.
            if (Arrays.asList(getAssets().list("")).contains("OBConfig.json")) {
                LogSystem.d("regirster outbrain");
                Outbrain.register(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An empty zallefen string resource turns this SDK off for the build.
        if (!TextUtils.isEmpty(getString(R.string.zallefen))) {
            ZalleFen.register(this);
        }

        // rtl
        Utils.sHebrewDirection = Preferences.getInstance().isHebrew();

        Utils.sDeviceId = Preferences.getInstance().getDeviceId();
        // A stored id is reused across launches; a new one is made only when none is stored or the
        // stored one equals this fixed value.
        if (Utils.sDeviceId == null || "020000000000".equals(Utils.sDeviceId)) {
            if (Utils.isApi23OrLater()) {
                Utils.sDeviceId = UUID.randomUUID().toString();
            } else {
                // Below API 23 the Wi-Fi MAC is used with its colons stripped, e.g.
                // "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff", falling back to a random UUID when
                // it is null.
                WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                Utils.sDeviceId = wm.getConnectionInfo().getMacAddress();
                if (Utils.sDeviceId != null) {
                    Utils.sDeviceId = Utils.sDeviceId.replaceAll(":", "");
                } else {
                    Utils.sDeviceId = UUID.randomUUID().toString();
                }
            }
            Preferences.getInstance().setDeviceId(Utils.sDeviceId);
        }

        // A TV UI mode counts as a tablet even when the screen_type resource says otherwise.
        Utils.sIsTabletDevice = isTelevision() || getString(R.string.screen_type).equals("tablet");
        String sizeStr = "width = " + Utils.getScreenWidth(this) + ", height = " + Utils.getScreenHeight(this);
        if (Utils.sIsTabletDevice) {
            LogSystem.d("Device is TABLET, " + sizeStr);
        } else {
            LogSystem.d("Device is CELL, " + sizeStr);
        }

        // createInstance has to come before CookieSyncManager.getInstance, which throws if no
        // instance exists yet.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieSyncManager.getInstance().sync();

        // Kidoz starts only when both build values are set; either one null skips it.
        if (BuildConfig.KIDOZ_ID != null && BuildConfig.KIDOZ_TOKEN != null) {
            KidozSDK.initialize(this, BuildConfig.KIDOZ_ID, BuildConfig.KIDOZ_TOKEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
    }

    private boolean isTelevision() {
        int uiMode = getResources().getConfiguration().uiMode;
        // uiMode packs the type and night bits together, so the mask isolates the type before
        // comparing.
        return (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private void printHashKey() {
        try {
            final PackageInfo info = getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
            for (final Signature signature : info.signatures) {
                final MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64-encodes the SHA digest of each signing certificate and logs it at error
                // level, the only level LogSystem writes; lookup or digest failures are swallowed,
                // so nothing is logged.
                final String something = Base64.encodeToString(md.digest(), 0);
                LogSystem.e(getApplicationContext().getPackageName() + ": " + something);
            }
        } catch (final PackageManager.NameNotFoundException e) {
        } catch (final NoSuchAlgorithmException e) {

        }
    }
}
