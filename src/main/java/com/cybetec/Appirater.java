/*
 * Decides at app launch whether to ask the user to rate the app, keeping all state in the
 * "appirater" SharedPreferences file. appLaunched resets that state when the version changes,
 * counts launches and records the first launch time. When the prompt is enabled and thresholds are
 * met, it shows a dialog; otherwise it calls the listener at once. The buttons record rated,
 * remind-later or never. setEnabled and updateValues supply the switch and thresholds, which a
 * version change wipes.
 */
package com.cybetec;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cybetec.util.Utils;

public class Appirater {
    private final static String PREFS = "appirater";
    private static final String APP_WAS_RATED = "israted";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final String LAUNCH_COUNT = "launchcount";
    private static final String DATE_LAST_SAID_LATER = "datelastsaidlater";
    private static final String DATE_FIRST_LAUNCH = "datefirstlaunch";
    private static final String VERSION = "lastversion";
    private static final String ENABLED = "enabled";
    /**
     * Stored thresholds are days since first launch, launch count, and days since "remind later".
     * Integer.MAX_VALUE is the default and in practice is never reached.
     */
    private static final String SETTING_DAYS = "set_days";
    private static final String SETTING_LAUNCHES = "set_launches";
    private static final String SETTING_AFTER_SAID = "set_after_said";

    public static void appLaunched(final Context context, final CompleteListener listener, final String appName) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // A changed versionName resets every key, so each new release starts counting from zero.
        // It also stays disabled until setEnabled is called again.
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final String version = pInfo.versionName;
            final String oldVersion = prefs.getString(VERSION, "");
            if (!version.equals(oldVersion)) {
                setToDefault(editor, version);
            }
        }catch (final PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the reset is skipped and the stored state is used as
            // is.
            e.printStackTrace();
        }
        if (!prefs.getBoolean(DONT_SHOW_AGAIN, false) && !prefs.getBoolean(APP_WAS_RATED, false)) {
            // Launches are counted even while the prompt is disabled, so enabling it later can
            // trigger on an existing count.
            long launchCount = prefs.getLong(LAUNCH_COUNT, 0L) + 1L;
            editor.putLong(LAUNCH_COUNT, launchCount);
            editor.commit();

            Long dateFirstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0L);
            // 0 marks an unset first-launch time, as on first run and after each version reset.
            if (dateFirstLaunch.longValue() == 0L) {
                dateFirstLaunch = System.currentTimeMillis();
                editor.putLong(DATE_FIRST_LAUNCH, dateFirstLaunch);
                editor.commit();
            }

            if (prefs.getBoolean(ENABLED, false)){
                final int days = prefs.getInt(SETTING_DAYS, Integer.MAX_VALUE);
                final int launches = prefs.getInt(SETTING_LAUNCHES, Integer.MAX_VALUE);
                final int afterSaid = prefs.getInt(SETTING_AFTER_SAID, Integer.MAX_VALUE);
                Long dateLastSaidLater = prefs.getLong(DATE_LAST_SAID_LATER, 0L);
                if (dateLastSaidLater.longValue() == 0L) {
                    if (launchCount >= launches){
                        // days is multiplied as a long, so even Integer.MAX_VALUE days stays in
                        // range. Example: after updateValues(3, 5, 2), the dialog first appears on
                        // a launch that is at least the fifth and 259,200,000 ms past the first.
                        if (System.currentTimeMillis() >= dateFirstLaunch.longValue() + days * 24L * 60L * 60L * 1000L){
                            showRateDialog(context, editor, listener, appName);
                            // This returns without calling the listener, because the dialog's
                            // cancel handler calls it later.
                            return;
                        }
                    }
                } else {
                    // After "remind later" the launch count no longer matters. With afterSaid 2,
                    // the dialog returns on the first launch 172,800,000 ms after the tap.
                    if (System.currentTimeMillis() >= dateLastSaidLater.longValue() + afterSaid * 24L * 60L * 60L * 1000L) {
                        showRateDialog(context, editor, listener, appName);
                        return;
                    }
                }
            }
            // Reached when the prompt is disabled or no dialog is due yet.
            if (listener != null) {
                listener.complete();
            }
        } else {
            if (listener != null) {
                listener.complete();
            }
        }
    }
    public static void setEnabled(final Context context, final boolean enable) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ENABLED, enable);
        editor.commit();
    }
    public static void updateValues(final Context context, final int days, final int launches, final int afterSaid) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SETTING_DAYS, days);
        editor.putInt(SETTING_LAUNCHES, launches);
        editor.putInt(SETTING_AFTER_SAID, afterSaid);
        editor.commit();
    }
    private static void setToDefault(final SharedPreferences.Editor editor, final String version) {
        editor.putString(VERSION, version);
        editor.putLong(DATE_FIRST_LAUNCH, 0L);
        editor.putLong(DATE_LAST_SAID_LATER, 0L);
        editor.putLong(LAUNCH_COUNT, 0L);
        editor.putBoolean(APP_WAS_RATED, false);
        editor.putBoolean(DONT_SHOW_AGAIN, false);
        editor.putInt(SETTING_DAYS, Integer.MAX_VALUE);
        editor.putInt(SETTING_LAUNCHES, Integer.MAX_VALUE);
        editor.putInt(SETTING_AFTER_SAID, Integer.MAX_VALUE);
        editor.putBoolean(ENABLED, false);
        editor.commit();
    }

    /**
     * editor is the one opened in appLaunched, and each button commits through it.
     */
    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor, final CompleteListener listener, final String appName) {
        final Dialog dialog = new Dialog(context);
        // Every button ends in dialog.cancel(), and the back key cancels too, so this is where the
        // listener runs once a dialog is shown. A back-key cancel stores nothing, so the dialog
        // can appear again next launch.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            public void onCancel(DialogInterface dialog) {
                if (listener != null){
                    listener.complete();
                }
            }
        });
        dialog.setTitle(String.format(context.getString(R.string.rate_dialog_title), appName));

        LayoutInflater vi = (LayoutInflater)context.getSystemService("layout_inflater");
        View v = vi.inflate(context.getResources().getLayout(R.layout.appirater), null);
        dialog.setContentView(v);

        final TextView body = (TextView)dialog.findViewById(R.id.rate_msg);
        body.setText(context.getString(R.string.rate_dialog_body));
        body.setGravity(Utils.getDialogTextGravity(body.getText()));
        // Makes links in the body text respond to taps.
        body.setMovementMethod(LinkMovementMethod.getInstance());

        Button rate = (Button)dialog.findViewById(R.id.rate);
        rate.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (editor != null){
                    // Like DONT_SHOW_AGAIN, this flag is cleared only by a version change.
                    editor.putBoolean(APP_WAS_RATED, true);
                    editor.commit();
                }
                final String appId = context.getPackageName();
                // Opens the store listing for this app's own package through a market: URI.
                Uri uri = Uri.parse("market://details?id=" + appId);
                Intent intent = new Intent("android.intent.action.VIEW", uri);
                context.startActivity(intent);
                dialog.cancel();
            }
        });
        rate.setText(String.format(context.getString(R.string.rate_dialog_btn_rate), appName));
        Button remind = (Button)dialog.findViewById(R.id.remind);
        remind.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (editor != null){
                    // Restarts the wait from now. From then on appLaunched uses afterSaid instead
                    // of the launch and first-launch thresholds.
                    editor.putLong(DATE_LAST_SAID_LATER, System.currentTimeMillis());
                    editor.commit();
                }
                dialog.cancel();
            }
        });
        Button cancel = (Button)dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                if (editor != null){
                    // Stops all further prompts until a version change resets the flag.
                    editor.putBoolean(DONT_SHOW_AGAIN, true);
                    editor.commit();
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
