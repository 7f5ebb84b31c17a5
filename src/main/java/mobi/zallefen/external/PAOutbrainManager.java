/*
 * Fetches recommendations from the Outbrain SDK for a URL and widget, turns them into PAArticle
 * objects, saves them to shared preferences and reports the outcome to a listener. Results are not
 * returned directly: the filtered list is stored through setRecentOutbrainRecommendations, and
 * callers read it back later with getRecentOutbrainRecommendations. The listener is told of
 * success or failure on the main thread in every path.
 */
package mobi.zallefen.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.FetchRecommendations.OBRequest;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.Outbrain;

import java.util.ArrayList;
import java.util.List;

import mobi.zallefen.models.PAArticle;
import mobi.zallefen.sync.PASyncConfigurationModel;
import mobi.zallefen.utils.PALogger;
import mobi.zallefen.utils.PASharedData;
import mobi.zallefen.utils.PAStringUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class PAOutbrainManager {

    /**
     * Each call registers with Outbrain before requesting. The listener's callback comes either
     * from the SDK's success or failure handler, or from the catch below when the request throws
     * synchronously.
     */
    public static void fetchOutbrainRecommendations(final Context context, final String notificationTitle, String url, String widgetId, final PAOutbrainListener listener) {
        try {

            PALogger.log("Request for recommendations from Outbrain with url: " + url + ", and widget id: " + widgetId);
            Outbrain.register(context);

            Outbrain.fetchRecommendations(new OBRequest(url, widgetId), new RecommendationsListener() {

                @Override
                public void onOutbrainRecommendationsSuccess(OBRecommendationsResponse outbrainResponse) {

                    ArrayList<PAArticle> paRecs = new ArrayList<>();
                    // The similarity threshold comes from the stored sync configuration and is
                    // read once per response.
                    PASyncConfigurationModel configuration = new PASyncConfigurationModel(context);
                    PALogger.log("Got recommendation from Outbrain with amount: " + outbrainResponse.getAll().size());
                    for (int i = 0; i < outbrainResponse.getAll().size(); i++) {
                        OBRecommendation outbrainRecommendations = outbrainResponse.get(i);
                        PAArticle zallefenRecommendations = new PAArticle();
                        // The comparison below is strictly greater-than. With a threshold of 0.8,
                        // a title scoring 0.9 is dropped, while one scoring exactly 0.8 is kept.
                        double stringSim = PAStringUtils.similarity(notificationTitle, outbrainRecommendations.getContent());

                        // Skip recommendations too similar to the notification text
                        if (stringSim > configuration.getS_sim_th()) {
                            continue;
                        }
                        // Alert and notification ids are set to empty strings rather than left
                        // null, so toJSON writes them. The paid flag becomes the external flag,
                        // and the source is tagged "ob_sdk".
                        zallefenRecommendations.setAlId("");
                        zallefenRecommendations.setExternal(outbrainRecommendations.isPaid());
                        zallefenRecommendations.setNotId("");
                        zallefenRecommendations.setThumbUrl(outbrainRecommendations.getThumbnail().getUrl());
                        zallefenRecommendations.setTitle(outbrainRecommendations.getContent());
                        zallefenRecommendations.setUrl(outbrainRecommendations.getUrl());
                        PALogger.log("Outbrain redirection URL: " + outbrainRecommendations.getUrl());
                        zallefenRecommendations.setPublisher(outbrainRecommendations.getSourceName());
                        zallefenRecommendations.setSystemSource("ob_sdk");
                        paRecs.add(zallefenRecommendations);
                    }

                    // The stored list is replaced on every success, even when filtering left it
                    // empty.
                    setRecentOutbrainRecommendations(context, paRecs);
                    // Posting to the main looper makes the listener run on the main thread,
                    // whichever thread the SDK reports on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onZalleFenOutbrainFinished(true, null);
                        }
                    });
                }

                @Override
                public void onOutbrainRecommendationsFailure(Exception e) {
                    PALogger.logError("Outbrain recommendations exception: " + e.getLocalizedMessage());

                    final String outbrainError = e.getLocalizedMessage();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onZalleFenOutbrainFinished(false, outbrainError);
                        }
                    });

                }

            });
        } catch (Exception e) {
            PALogger.logError("Could not fetch recommendation by Outbrain: " + e.getLocalizedMessage());

            // The message is copied into a final local so the posted Runnable can capture it.
            final String errorMsg = e.getLocalizedMessage();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onZalleFenOutbrainFinished(false, errorMsg);
                }
            });
        }
    }



    private static final String OUTBRAIN_RECOMMENDATIONS_KEY = "OUTBRAIN_RECOMMENDATIONS_KEY";
    /**
     * Serializes each article with PAArticle.toJSON into a JSON array and stores its string form
     * under one preference key, overwriting any earlier list.
     */
    public static void setRecentOutbrainRecommendations(Context context, List<PAArticle> recommendations) {
        JSONArray recs = new JSONArray();
        for (int i = 0; i < recommendations.size(); i++) {
            PAArticle fb = recommendations.get(i);
            recs.put(fb.toJSON());
        }
        PASharedData sharedData = PASharedData.getInstance(context);
        sharedData.setPrefString(OUTBRAIN_RECOMMENDATIONS_KEY, recs.toString());
    }

    /**
     * Rebuilds articles from the stored array. When nothing was saved, the empty default string is
     * not valid JSON, so parsing fails and null is returned instead of an empty list. The same
     * happens if a stored element is not an object.
     */
    public static List<PAArticle> getRecentOutbrainRecommendations(Context context)
    {
        PASharedData sharedData = PASharedData.getInstance(context);
        try {
            JSONArray arr = new JSONArray(sharedData.getPrefString(OUTBRAIN_RECOMMENDATIONS_KEY, ""));
            ArrayList<PAArticle> recs = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                PAArticle newFb = new PAArticle(arr.getJSONObject(i));
                recs.add(newFb);
            }
            return recs;
        } catch (JSONException e) {
            return null;
        }
    }
}
