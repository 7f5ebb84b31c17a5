/*
 * Schedules two repeating alarms: one fires PASyncConfigurationReceiver to refresh the
 * configuration and one fires PASyncRecommendationsReceiver. Each alarm is identified by its
 * receiver class, action string and request code (2300 or 2301), and every start and cancel method
 * rebuilds the same Intent so Android matches the same PendingIntent. Repeat rates come from the
 * stored PASyncConfigurationModel. updateInternalContentData stores the recommendations array, and
 * fetchLocalRecommendations later picks articles from it for a push and can drop the ones it
 * consumed.
 */
package mobi.zallefen.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Date;

import mobi.zallefen.models.PAArticle;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PASyncManager {

    /**
     * This is always the application context, taken in the constructor, and is used for alarms and
     * preferences.
     */
    private Context mContext;

    /**
     * The default repeat rate of the sync alarms, in minutes
     */
    public static final int DEFAULT_SYNC_CONFIGURATION_RATE_MINUTES = 1440;
    /**
     * Request code of the configuration alarm's PendingIntent; cancel and start must use the same
     * value to refer to one alarm.
     */
    public static final int DEFAULT_SYNC_PENDING_INTENT_ID = 2300;
    /**
     * Same role for the recommendations alarm.
     */
    public static final int DEFAULT_SYNC_PENDING_INTENT_RECOMMENDATIONS_ID = 2301;
    public static final String SYNC_CONFIGURATION_KEY = "SYNC_CONFIGURATION_KEY";
    /**
     * Preference key of the recommendations JSON array, written by updateInternalContentData and
     * trimmed by fetchLocalRecommendations.
     */
    public static final String SYNC_RECOMMENDATIONS_KEY = "SYNC_RECOMMENDATIONS_KEY";

    public PASyncManager (Context c){
        this.mContext = c.getApplicationContext();
    }

    /**
     * Each start method does nothing if its PendingIntent already exists, so calling this again
     * keeps the current schedule and rate; the update methods apply a new rate.
     */
    public void startSyncScheduler(){
        // Start the configuration alarm:
        startSyncConfiguration();
        // Start the contents (recommendations alarm)
        startSyncRecommendations();
    }

    public void clearAlarms(){
        cancelConfigurationAlarm();
        cancelRecommendationsAlarm();
    }

    /**
     * Replaces the whole stored array; a null argument leaves the previous list in place.
     */
    public void updateInternalContentData(JSONArray recommendationsArr){
        if (recommendationsArr != null){
            PALogger.log("Going to save recommendations string: " + recommendationsArr.toString());
            PASharedData ss = PASharedData.getInstance(mContext);
            ss.setPrefString(SYNC_RECOMMENDATIONS_KEY, recommendationsArr.toString());
        }
    }

    /**
     * Collects, in stored order, the articles that are younger than rec_ttl minutes, pass
     * isAvailabeForCampaignAndTemplate, score below s_sim_th against the push title and differ
     * from the push's content URL and image. It stops once numberOfNotificationToShow are found. A
     * count of 0 or less never matches the size check, so then every passing article is returned.
     * An empty or unparsable stored string yields an empty list and leaves storage untouched.
     */
    public ArrayList<PAArticle> fetchLocalRecommendations(String campaignId, String artId, int numberOfNotificationToShow, String notificationTitle,
                                                          String notificationContentUrl, String notificationImageURL, boolean shouldUpdateContents){
        // Initiate the relevant objects that will be used to deliver the push by the sync mechanism
        ArrayList<PAArticle> toReturn = new ArrayList<>();

        // Get the local articles recommended by the server to send for the current push campaign
        PASharedData ss = PASharedData.getInstance(mContext);
        String readableRecommendations = ss.getPrefString(SYNC_RECOMMENDATIONS_KEY, "");
        PALogger.log("recommendationsString is: " + readableRecommendations);
        if (readableRecommendations.length() > 0){
            JSONArray recommendations = null;
            try {
                recommendations = new JSONArray(readableRecommendations);
            } catch (JSONException e) {
                PALogger.log("Error while parsing local notifications");
            }
            if (recommendations != null){
                PALogger.log("We have local recommendations. Let's fetch them.");

                // Getting the current ttl configured for the app
                PASyncConfigurationModel currentConfiguration = new PASyncConfigurationModel(mContext);
                int recommendationTTL = currentConfiguration.getRec_ttl();

                PALogger.log("Current ttl configured: " + recommendationTTL);

                // Index of the first stored entry to keep when shouldUpdateContents is set.
                // Entries before it are dropped, including ones the filters skipped.
                int counterDeletion = 0;

                // This is where we need to choose our notifications by the attached context (PUSH ARTICLE ID, NOTIF TITLE, NOTIF CONTENT URL)
                for (int i = 0; i < recommendations.length() ; i++){
                    try {
                        JSONObject jsonNotification = recommendations.getJSONObject(i);
                        PALogger.log("Local recommendation: " + jsonNotification.toString());

                        // Get the timestamp of the current notification
                        long timestamp = jsonNotification.getLong("timestamp");
                        Date notificationDate = new java.util.Date(timestamp);

                        // Age in whole minutes, truncated, so an entry stored 90.5 minutes ago
                        // gives 90 and fails a rec_ttl of 60. With rec_ttl missing (0), only
                        // entries timestamped at least a minute in the future pass.
                        long diffInMinutes = (new Date().getTime() - notificationDate.getTime()) / (1000 * 60);
                        PALogger.log("Difference in minutes from current recommendation: " + diffInMinutes);

                        if (diffInMinutes < recommendationTTL){

                            PAArticle recAsPAArticle = new PAArticle(jsonNotification);
                            if (recAsPAArticle.isAvailabeForCampaignAndTemplate(campaignId, artId)) {

                                // Local notification template matches the campaign template
                                // Local Notification is available for the campaign
                                // We should check an additional filter using Stringsimilarity

                                double stringSimilarity = PAStringUtils.similarity(notificationTitle,recAsPAArticle.getTitle());

                                // With s_sim_th missing it is 0.0, so a score must be negative to
                                // pass.
                                if (stringSimilarity < currentConfiguration.getS_sim_th()){

                                    // An article matching the push's own content URL or image is
                                    // skipped. The last-index check is repeated here because
                                    // continue bypasses the one at the end of the loop.
                                    if (recAsPAArticle.getUrl().equals(notificationContentUrl) || recAsPAArticle.getThumbUrl().equals(notificationImageURL)){
                                        // Notification already exists in our push config
                                        if (i == recommendations.length() - 1) {
                                            counterDeletion = recommendations.length();
                                            PALogger.log("We've reached to the last local recommendation in our list...");
                                        }
                                        continue;
                                    } else {
                                        toReturn.add(recAsPAArticle);

                                        PALogger.log("We've added another item to the 'recommendation to show' list.");
                                        // For example, with five stored entries, two wanted and
                                        // the second pick at index 3, counterDeletion becomes 4,
                                        // so only index 4 is kept when storage is updated.
                                        if (toReturn.size() == numberOfNotificationToShow) {
                                            counterDeletion = i + 1;
                                            PALogger.log("We have enough recommendations. Let's break it.");
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        PALogger.log("Error while parsing local notifications");
                    }
                    // Reaching the last entry without a break marks the whole array as consumed;
                    // this also runs after an entry that failed to parse.
                    if (i == recommendations.length() - 1) {
                        counterDeletion = recommendations.length();
                        PALogger.log("We've reached to the last local recommendation in our list...");
                    }
                }

                // When this is false, storage is untouched and the same articles can be returned
                // on the next call.
                if (shouldUpdateContents) {
                    // We need to remove from our internal storage the recommendations we've just added to our new content
                    JSONArray newLocalJsonArray = new JSONArray();
                    // This way we're going to delete all of the old recommendations, including the ones that might have been new
                    // but outside of the current object configuration demands
                    for (int i = counterDeletion ; i < recommendations.length() ; i++){
                        try {
                            newLocalJsonArray.put(recommendations.get(i));
                        } catch (JSONException e) {
                            PALogger.log("Failed to keep one of the recommendations in the local list");
                        }
                    }

                    PALogger.log("Going to save new recommendation array: " + newLocalJsonArray.toString());
                    ss.setPrefString(SYNC_RECOMMENDATIONS_KEY, newLocalJsonArray.toString());
                }

            }
        }

        return toReturn;
    }

    /**
     * Cancel must come first, because startSyncConfiguration does nothing while the old
     * PendingIntent exists.
     */
    public void updateConfigurationAlarmRate(){
        //Delete all previous alarms
        cancelConfigurationAlarm();
        // Start a new alarm with current setting
        startSyncConfiguration();
    }

    public void updateRecommendationsAlarmRate(){
        //Delete all previous alarms
        cancelRecommendationsAlarm();
        // Start a new alarm with current setting
        startSyncRecommendations();
    }

    /**
     * getBroadcast with FLAG_UPDATE_CURRENT returns a PendingIntent matching the one the alarm
     * uses. Cancelling the PendingIntent itself, not only the alarm, is what lets the
     * FLAG_NO_CREATE check in the start methods find none afterwards.
     */
    private void cancelConfigurationAlarm(){
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(mContext, PASyncConfigurationReceiver.class);
        intentAlarm.setAction("mobi.zallefen.sync.SYNC_CONFIGURATIONS");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, DEFAULT_SYNC_PENDING_INTENT_ID, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null) {
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Same steps as cancelConfigurationAlarm, using the recommendations alarm's request code and
     * action.
     */
    private void cancelRecommendationsAlarm(){
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(mContext, PASyncRecommendationsReceiver.class);
        intentAlarm.setAction("mobi.zallefen.sync.SYNC_RECOMMENDATIONS");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, DEFAULT_SYNC_PENDING_INTENT_RECOMMENDATIONS_ID, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        if (pendingIntent != null) {
            pendingIntent.cancel();
            alarmManager.cancel(pendingIntent);
        }
    }

    private void startSyncConfiguration() {
        PALogger.log("Starting startSyncConfiguration");
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        PALogger.log("Created an alarm manager instance: " + alarmManager.toString());
        Intent intentAlarm = new Intent(mContext, PASyncConfigurationReceiver.class);
        intentAlarm.setAction("mobi.zallefen.sync.SYNC_CONFIGURATIONS");
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only tests
        // whether a matching one is already registered.
        boolean syncAlarmExists = PendingIntent.getBroadcast(mContext, DEFAULT_SYNC_PENDING_INTENT_ID, intentAlarm,
                    PendingIntent.FLAG_NO_CREATE) != null;
        PALogger.log("Checked if current alarm already exists: " + (syncAlarmExists ? "YES" : "NO"));
        if (!syncAlarmExists) {
            PALogger.log("Creating the pending intent");
            PendingIntent configurationReceiverIntent = PendingIntent.getBroadcast(mContext, DEFAULT_SYNC_PENDING_INTENT_ID, intentAlarm, 0);
            // Rate in minutes: conf_rate if it is positive, else 1440, which is one day.
            int repeatRate = DEFAULT_SYNC_CONFIGURATION_RATE_MINUTES;
            PASyncConfigurationModel oc = new PASyncConfigurationModel(mContext);
            if (oc.getConf_rate() > 0) {
                repeatRate = oc.getConf_rate();
            }
            PALogger.log("Going to set an inexact repeating for this app");
            // The long cast on 60 makes the whole product long, so large rates cannot overflow
            // int; 1440 minutes gives 86,400,000 ms. ELAPSED_REALTIME with a start of now makes
            // the first run due at once, without waking the device.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), (long) 60 * repeatRate * 1000, configurationReceiverIntent);
        }
    }

    private void startSyncRecommendations() {
        PALogger.log("Starting startSyncRecommendations");
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
        PALogger.log("Created an alarm manager instance: " + alarmManager.toString());
        Intent intentAlarm = new Intent(mContext, PASyncRecommendationsReceiver.class);
        intentAlarm.setAction("mobi.zallefen.sync.SYNC_RECOMMENDATIONS");
        boolean syncAlarmExists = PendingIntent.getBroadcast(mContext, DEFAULT_SYNC_PENDING_INTENT_RECOMMENDATIONS_ID, intentAlarm,
                PendingIntent.FLAG_NO_CREATE) != null;
        PALogger.log("Checked if current alarm already exists: " + (syncAlarmExists ? "YES" : "NO"));
        if (!syncAlarmExists) {
            PALogger.log("Creating the pending intent");
            PendingIntent recommendationReceiverIntent = PendingIntent.getBroadcast(mContext, DEFAULT_SYNC_PENDING_INTENT_RECOMMENDATIONS_ID, intentAlarm, 0);
            // The same 1440-minute default as the configuration alarm applies when req_smp_rate is
            // 0 or missing.
            int repeatRate = DEFAULT_SYNC_CONFIGURATION_RATE_MINUTES;
            PASyncConfigurationModel oc = new PASyncConfigurationModel(mContext);
            if (oc.getReq_smp_rate() > 0) {
                repeatRate = oc.getReq_smp_rate();
            }
            PALogger.log("Going to set an inexact repeating for this app");
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), (long) 60 * repeatRate * 1000, recommendationReceiverIntent);
        }
    }
}
