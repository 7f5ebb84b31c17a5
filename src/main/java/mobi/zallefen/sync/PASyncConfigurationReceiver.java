/*
 * Runs when the configuration alarm set by PASyncManager fires. It reads the SDK key through
 * PAGeneralUtils under "ZalleFen_SdkKey", asks PAServerManager for the latest sync configuration
 * and stores the returned JSON in shared preferences. The rates of the old and new stored
 * configuration are then compared, and only the alarms whose rate changed are rescheduled.
 */
package mobi.zallefen.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import mobi.zallefen.events.PAEventManager;
import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONObject;

public class PASyncConfigurationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("PASyncConfigurationReceiver", "onReceive");
        String sdkKey = PAGeneralUtils.getStringFromMetaDataByKey("ZalleFen_SdkKey", context);
        if (sdkKey != null && sdkKey.length() != 0) {
            final Context finalContext = context.getApplicationContext();
            PAServerManager.getSyncConfiguration(sdkKey, context.getApplicationContext(),
                    new PASenderListener() {
                        @Override
                        public void response(int status, String error, JSONObject jsonObj) {
                            // Only a null body is ignored; status and error are not checked, and
                            // any non-null object replaces the stored configuration whole.
                            if (jsonObj != null) {

                                try {
                                    PASharedData ss = PASharedData.getInstance(finalContext);
                                    // This must be built before setPrefString, since the model
                                    // reads preferences in its constructor; built afterwards, both
                                    // snapshots would match and no alarm would change.
                                    PASyncConfigurationModel oldConfiguration = new PASyncConfigurationModel(finalContext);

                                    ss.setPrefString(PASyncManager.SYNC_CONFIGURATION_KEY, jsonObj.toString());

                                    PASyncConfigurationModel newConfiguration = new PASyncConfigurationModel(finalContext);
                                    PASyncManager syncManager = new PASyncManager(finalContext);

                                    // Update the alarms with respect to to new data
                                    if (oldConfiguration.getConf_rate() != newConfiguration.getConf_rate()){
                                        syncManager.updateConfigurationAlarmRate();
                                    }
                                    if (oldConfiguration.getReq_smp_rate() != newConfiguration.getReq_smp_rate()){
                                        syncManager.updateRecommendationsAlarmRate();
                                    }
                                    if (oldConfiguration.getEvent_rate() != newConfiguration.getEvent_rate()){
                                        PAEventManager.updateEventsAlarmRate(finalContext);
                                    }

                                } catch (Exception e) {
                                    PALogger.log("Error while trying to fetch configuration: " + e.getLocalizedMessage());
                                }
                            }
                        }
                    });
        } else {
            PALogger.logError("Can't find SDK key. Cannot get the sync configuration without it.");
        }
    }
}
