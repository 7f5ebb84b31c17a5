/*
 * Single activity that hosts the whole app inside one black FrameLayout driven by the NewManager
 * singleton, forwarding lifecycle, key, configuration, back and activity-result events to it.
 * onCreate sets up window flags, billing, PayPal, PushWoosh and Flurry, then waits for the
 * Appirater callback before init handles the launch intent and calls firstLaunch. The mIsInit flag
 * decides whether a new intent is handled at once or left for init. Other code calls its public
 * helpers for phone calls, browsing, contacts, daily alarms and runtime permissions.
 */
package com.cybetec;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.cybetec.billing.Billing;
import com.cybetec.cart.PayPalManager;
import com.cybetec.services.PushWoosh;
import com.cybetec.ui.Environment;
import com.cybetec.util.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.maps.MapsInitializer;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.util.Calendar;

public class MagazineActivity extends AppCompatActivity {

    /**
     * Set to null by destroyForExit, which is why the lifecycle methods check it first.
     */
    private NewManager mManager;
    /**
     * True after onCreate or onNewIntent, passed to onAppForeground in onStart and then cleared,
     * so only the first start after a launch or new intent reports true.
     */
    private boolean mFromHome;
    /**
     * Stays false until the Appirater callback runs init; until then onNewIntent only stores the
     * intent, and init later reads it through getIntent.
     */
    private boolean mIsInit;
    private PayPalManager mPayPalManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        getSupportActionBar().hide();

        this.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // densityDpi is relative to the 160 dpi baseline, so a 480 dpi screen gives a scale of
        // 3.0.
        Utils.sDimensionScale = dm.densityDpi / 160f;

        mIsFirstLaunch = Preferences.getInstance().onLaunch();
        if (Preferences.getInstance().isFullscreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // getMetadata returns null when the manifest has no such string meta-data, so Maps is then
        // never initialized.
        if (getMetadata("com.google.android.geo.API_KEY") != null) {
            MapsInitializer.initialize(this);
        }

        ViewGroup mainContainer = new FrameLayout(this);
        mainContainer.setBackgroundColor(0xff000000);
        setContentView(mainContainer);

        mManager = NewManager.getInstance();
        mManager.init(this, mainContainer);

        // Has to follow mManager.init because updateScreenSize passes the size on to the manager.
        updateScreenSize();

        // Billing is set up only in builds where BILLING_KEY is non-null; the manager receives its
        // events.
        if (BuildConfig.BILLING_KEY != null) {
            Billing.getInstance().setListener(mManager);
            Billing.getInstance().init(this, BuildConfig.BILLING_KEY);
        }

        if (BuildConfig.PAYPAL) {
            mPayPalManager = new PayPalManager(this);
        }

        if (!TextUtils.isEmpty(getString(R.string.pushwoosh))) {
            mPushWoosh = new PushWoosh();
            mPushWoosh.onStartUp(this);
        }

        if (BuildConfig.FLURRY != null) {
            FlurryAgent.init(this, BuildConfig.FLURRY);
        }

        mFromHome = true;


        // Command handling and firstLaunch are deferred until Appirater calls complete; nothing
        // else in this class calls init.
        Appirater.appLaunched(this, new CompleteListener() {
            @Override
            public void complete() {
                init();
            }
        }, getString(R.string.app_name));
    }

    private void init() {
        mIsInit = true;

        checkIntent(getIntent());

        mManager.firstLaunch();
    }

    private void checkIntent(Intent intent) {
        if (intent != null) {
            String commandUrl = null;
            if (mPushWoosh != null) {
                commandUrl = mPushWoosh.checkMessage(intent);
            }

            if (commandUrl == null) {
                Uri uri = intent.getData();
                String appScheme = getString(R.string.app_scheme);
                if (uri != null && appScheme.equals(uri.getScheme())) {
                    commandUrl = uri.toString().replaceFirst(appScheme, "cmd");
                }
            }
            if (commandUrl == null) {
                commandUrl = intent.getStringExtra("notification_command");
            }
            if (commandUrl != null) {
                mManager.handleCommandUrl(commandUrl);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        LogSystem.d("onNewIntent " + intent + ", extras: " + intent.getExtras());
        mFromHome = true;
        // Stored so that, if init has not run yet, it picks up this intent instead of the original
        // one.
        setIntent(intent);
        if (mIsInit) {
            checkIntent(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For the menu key, the manager's return value decides whether the event counts as
        // handled; every other key gets default handling.
        return keyCode == KeyEvent.KEYCODE_MENU ? mManager.onMenuPressed() : super.onKeyDown(keyCode, event);

    }

    public void setOrientation(int orientation) {
        // Skips the request when that orientation is already set.
        if (this.getRequestedOrientation() != orientation) {
            this.setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Environment.orientation holds the value last saved by updateScreenSize, so only an
        // orientation change triggers a resize, not other configuration changes.
        if (Environment.getInstance().orientation != newConfig.orientation) {
            LogSystem.d("onConfigurationChanged: resize");
            updateScreenSize();
            mManager.resize();
        }
    }

    @Override
    public void onBackPressed() {
        // The manager returns false when it has nothing left to go back to, and the whole process
        // then exits.
        if (!mManager.onBackPressed()) {
            exitApp();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mManager != null) {
            mManager.pause();
        }

        if (mPushWoosh != null) {
            mPushWoosh.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mManager != null) {
            mManager.resume();
        }

        if (mPushWoosh != null) {
            mPushWoosh.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mManager != null) {
            mManager.onAppBackground();
        }

        // Paired with Tapjoy.onActivityStart in onStart.
        Tapjoy.onActivityStop(this);

        if (BuildConfig.FLURRY != null) {
            FlurryAgent.onEndSession(this);
            FlurryAgent.setCaptureUncaughtExceptions(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start, on a background thread, so Utils.sAdvertiserId may still hold
        // the old value for a short time.
        updateAdvertiserId();

        if (mManager != null) {
            mManager.onAppForeground(mFromHome);
        }

        mFromHome = false;

        Tapjoy.onActivityStart(this);

        if (BuildConfig.FLURRY != null) {
            FlurryAgent.onStartSession(this);
        }
    }

    public void exitApp() {
        LogSystem.d("exit: start");

        destroyForExit();

        // Kills the process outright, so normal activity teardown after this point does not run.
        System.exit(0);
    }

    private void destroyForExit() {
        if (mPayPalManager != null) {
            mPayPalManager.destroy();
        }

        Billing.getInstance().destroy();

        LogSystem.d("exit: manager");
        mManager.destroy();
        // Cleared so the null checks in onPause, onResume, onStop, onStart and onSaveInstanceState
        // skip the manager.
        mManager = null;

        LogSystem.d("exit: end");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super is not called, so only what the manager writes goes into the bundle.
        if (mManager != null) {
            mManager.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the result first and super runs only when billing did not claim it; PayPal
        // and the manager receive every result either way.
        if (!Billing.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        if (mPayPalManager != null) {
            mPayPalManager.onActivityResult(requestCode, resultCode, data);
        }
        mManager.onActivityResult(requestCode, resultCode, data);
    }

    private PushWoosh mPushWoosh;
    private boolean mIsFirstLaunch;

    protected Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize reports the area available to the app, which can be smaller than the physical
        // panel when system bars are subtracted.
        display.getSize(size);
        return size;
    }

    private void updateScreenSize() {
        Environment.getInstance().orientation = getResources().getConfiguration().orientation;
        Point size = getScreenSize();
        // Only the width is kept in Environment; the height reaches the manager alone.
        Environment.getInstance().width = size.x;

        mManager.setScreenSize(size.x, size.y);
    }

    /**
     * phone is parsed as a complete URI, so callers pass something like "tel:123"; without call
     * permission nothing happens here, and a failed start is only printed.
     */
    public void call(String phone) {
        if (PermissionsChecker.checkCallPermission(this)) {
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(phone));
                startActivity(callIntent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns false only when no activity can handle the VIEW intent.
     */
    public boolean openBrowser(String url) {
        boolean result = true;

        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Despite its name, url is a package name; the result is true only when the app's launcher
     * activity actually started.
     */
    public boolean openAppByPackage(String url) {
        boolean result = false;
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(url);
        // null when the package is not installed
        if (launchIntent != null) {
            try {
                startActivity(launchIntent);
                result = true;
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public void toggleHebrewAlignment() {
        Utils.sHebrewDirection = !Utils.sHebrewDirection;
        // Persisted so that GaiaApplication restores this direction on the next launch.
        Preferences.getInstance().setHebrew(Utils.sHebrewDirection);
    }

    /**
     * Opens the system insert-contact screen with the non-empty fields filled in; the user
     * confirms the save there. A lone first or last name is used as the whole name.
     */
    public void createContact(String firstName, String lastName, String company, String phone, String email, File image) {

        final Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName + " " + lastName);
        } else if (!TextUtils.isEmpty(firstName)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, firstName);
        } else if (!TextUtils.isEmpty(lastName)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, lastName);
        }

        if (!TextUtils.isEmpty(company)) {
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        }

        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        }

        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }

        startActivity(intent);
    }

    /**
     * Returns null when the app info is not found, there is no meta-data bundle, or the key is
     * absent.
     */
    public String getMetadata(String key) {
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);

            if (ai.metaData != null) {
                return ai.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // if we cant find it in the manifest, just return null
        }

        return null;
    }

    private void updateAdvertiserId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getAdvertisingIdInfo blocks and may not run on the main thread, hence the
                    // separate thread; any failure leaves the previous value in place.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MagazineActivity.this);
                    if (adInfo.isLimitAdTrackingEnabled()) {
                        // The literal string "NULL" marks that the user limited ad tracking.
                        Utils.sAdvertiserId = "NULL";
                    } else {
                        Utils.sAdvertiserId = adInfo.getId();
                    }
                    LogSystem.d("updateAdvertiserId " + Utils.sAdvertiserId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public void setBrightness(float val) {
        WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
        // Applies only to this window; values run from 0 to 1, and a negative value returns to the
        // system setting.
        layoutpars.screenBrightness = val;
        getWindow().setAttributes(layoutpars);
    }

    public void showNotification(String text, String landingUrl, int delay) {
        LogSystem.d("showNotification " + text);

        Intent intent = AlarmReceiver.createIntent(this, text, landingUrl, null);
        // Request code 0 is shared by every one-off notification, and FLAG_UPDATE_CURRENT updates
        // the extras of a matching pending intent instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // delay is in seconds, so 60 fires about 60000 ms from now; the product is int, so values
        // above 2147483 wrap. RTC does not wake the device and fires at the next wake-up.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + delay * 1000, pendingIntent);
    }

    /**
     * id serves as the request code, so every id keeps its own daily schedule; a null text falls
     * back to the app name.
     */
    public void showEveryDayNotification(int id, String text, String landingUrl, String action, int hour, int minute) {
        if (text == null) {
            text = getString(R.string.app_name);
        }

        LogSystem.d("showNotificationEveryDay " + id + ", " + hour + ":" + minute);
        Intent intent = AlarmReceiver.createIntent(this, text, landingUrl, action);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancels any alarm already set for this id before scheduling it again.
        am.cancel(pendingIntent);

        Calendar calendar = Calendar.getInstance();
        long now = System.currentTimeMillis();
        calendar.setTimeInMillis(now);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        // A time already past today moves to tomorrow; at 15:30 with hour 9 and minute 0, the
        // first alarm fires at 09:00 the next day.
        if (calendar.getTimeInMillis() < now) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    public void cancelEveryDayNotification(int id) {
        LogSystem.d("cancelEveryDayNotification " + id);

        Intent intent = new Intent(this, AlarmReceiver.class);
        // Cancels whatever pending broadcast matches this intent and id; no new one is created
        // here.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, id, intent, 0);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Only one request can be pending at a time; a second checkPermission before the result
     * overwrites the first callback.
     */
    private Runnable mPermissionCallback;
    private static final int REQUEST_PERMISSION = 1;

    public void checkPermission(String permission, Runnable callback) {
        // If the permission is already granted the callback runs at once; a null callback is
        // allowed.
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            mPermissionCallback = callback;
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_PERMISSION);
        } else if (callback != null) {
            callback.run();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION:
                boolean granted = false;
                // All results must be granted, and an empty array, as from an interrupted request,
                // counts as denied; on denial the callback is simply dropped.
                if (grantResults.length > 0) {
                    granted = true;
                    for (int result : grantResults) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }
                }
                if (granted && mPermissionCallback != null) {
                    mPermissionCallback.run();
                }
                break;
        }
        // Cleared after every result, whatever the request code.
        mPermissionCallback = null;
    }
}
