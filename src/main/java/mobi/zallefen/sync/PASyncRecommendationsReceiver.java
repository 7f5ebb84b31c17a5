/*
 * Runs one sync of recommended articles when the alarm broadcast arrives. It reads the SDK key
 * from the manifest and asks the server for this device's enrichment features. On a successful
 * reply that includes internal content, it passes the articles array to PASyncManager to be
 * stored.
 */
package mobi.zallefen.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import mobi.zallefen.utils.PAGeneralUtils;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.webservice.PASenderListener;
import mobi.zallefen.webservice.PAServerManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fired by the recommendations alarm. It fetches the enrichment features for this device (no
 * campaign) and stores the internal content articles, which later notifications pick from.
 */
public class PASyncRecommendationsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PALogger.log("PASyncRecommendationsReceiver: onReceive");
        String sdkKey = PAGeneralUtils.getStringFromMetaDataByKey("ZalleFen_SdkKey", context);
        // Without the manifest SDK key no request is made, and the stored articles are left
        // unchanged.
        if (sdkKey == null || sdkKey.length() == 0) {
            PALogger.logError("Can't find SDK key. Cannot sync the recommendations without it.");
            return;
        }

        // The application context is passed on because the reply may come after onReceive has
        // returned, when the receiver's own context is no longer valid.
        final Context finalContext = context.getApplicationContext();
        PAServerManager.getEnrichmentFeatures(finalContext, sdkKey, null, new PASenderListener() {
            @Override
            public void response(int statusCode, String message, JSONObject jsonObj) {
                try {
                    if (jsonObj != null && jsonObj.has("success") && jsonObj.getBoolean("success")) {
                        // A successful reply without internal_content leaves the stored articles
                        // as they are.
                        if (jsonObj.has("internal_content")) {
                            JSONArray contentArray = jsonObj.getJSONObject("internal_content").getJSONArray("articles");
                            new PASyncManager(finalContext).updateInternalContentData(contentArray);
                        }
                    } else {
                        PALogger.log("Could not sync recommendations: " + message);
                    }
                } catch (Exception e) {
                    PALogger.log("Error while trying to sync recommendations: " + e.getLocalizedMessage());
                }
            }
        });
    }
}
