/*
 * Handles a broadcast by looking up the SDK key in the app's manifest meta-data. If the key is
 * present, it sends queued analytics events on a background thread.
 */
package mobi.zallefen.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;

public class PASyncEventsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PALogger.log("PASyncEventsReceiver: onReceive");

        // Get sdk key
        String sdkKey = PAGeneralUtils.getStringFromMetaDataByKey("ZalleFen_SdkKey", context);
        // A missing or empty key ends the handling here, so no thread is started.
        if (sdkKey == null || sdkKey.length() == 0) {
            PALogger.logError("Can't find SDK key. Cannot get the sync configuration without it.");
            return;
        }

        // The application context is captured because the worker thread can outlive this call.
        final Context finalContext = context.getApplicationContext();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
               PALogger.log("going to run on new thread: sendAnalyticsEvents");
               PAEventManager.sendAnalyticsEvents(finalContext);
            }
        };
        new Thread(myRunnable).start();
    }

}
