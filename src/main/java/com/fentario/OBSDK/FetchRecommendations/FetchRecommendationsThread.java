/*
 * Runs one recommendations request on a background thread and reports the outcome to a listener on
 * the main thread. handleRequest overrides the base thread's hook: it builds a URL builder from
 * the local settings and a fetcher that shares the inherited httpClient and the cookie syncer,
 * then fetches for the stored request. A 200 response is parsed into a recommendations response
 * and goes to the success callback. Any other status is parsed as an error whose status content
 * becomes the failure message, and any exception becomes a failure too.
 */
package com.fentario.OBSDK.FetchRecommendations;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fentario.OBSDK.Entities.OBBaseEntity;
import com.fentario.OBSDK.Entities.OBError;
import com.fentario.OBSDK.Entities.OBLocalSettings;
import com.fentario.OBSDK.Entities.OBRecommendationsResponse;
import com.fentario.OBSDK.OBBaseRequestThread;
import com.fentario.OBSDK.OutbrainException;
import com.fentario.OBSDK.Utilities.OBCookieSyncer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

public class FetchRecommendationsThread extends OBBaseRequestThread {

    /**
     * Static, so it is shared by every instance in the process. It is cleared when a request with
     * index 0 starts and overwritten with the apv setting of each non-null parsed response, so
     * later requests see the last value the server sent.
     */
    public static boolean SESSION_ADS_PAGE_VIEW = false;

    private final OBRequest request;
    private final OBLocalSettings localSettings;
    private final RecommendationsListener recommendationsListener;
    private final OBCookieSyncer cookieSyncer;
    private final Context applicationContext;

    public OBRequest getRequest() {
        return request;
    }

    public FetchRecommendationsThread(Context applicationContext,
                                      OBRequest request,
                                      OBLocalSettings localSettings,
                                      RecommendationsListener recommendationsListener,
                                      OBCookieSyncer cookieSyncer) {
        super(applicationContext);
        this.request = request;
        this.localSettings = localSettings;
        this.recommendationsListener = recommendationsListener;
        this.cookieSyncer = cookieSyncer;
        this.applicationContext = applicationContext;
    }

    @Override
    protected void handleRequest() {

        HttpGet httpGet = new HttpGet();
        RecommendationsUrlBuilder recommendationsUrlBuilder = new RecommendationsUrlBuilder(localSettings);
        RecommendationsFetcher recommendationsFetcher = new RecommendationsFetcher(httpClient, recommendationsUrlBuilder, httpGet, cookieSyncer);

        try {
            // Index 0 starts a new sequence of requests, so the flag left by earlier requests is
            // cleared before fetching; if this fetch then fails, the flag stays false.
            if (request.getIdx() == 0) {
                SESSION_ADS_PAGE_VIEW = false;
            }

            HttpResponse serverResponse = recommendationsFetcher.fetch(applicationContext, request);
            // The body is read before the status is checked because the success parser and the
            // error parser both need it.
            String responseString = EntityUtils.toString(serverResponse.getEntity());
            if (serverResponse.getStatusLine().getStatusCode() == 200) {
                OBBaseEntity entity = RecommendationsParser.parse(responseString);
                // If the parser returns another entity type, the cast throws and the catch below
                // reports it as a general failure.
                OBRecommendationsResponse response = (OBRecommendationsResponse) entity;
                if (response != null) {
                    SESSION_ADS_PAGE_VIEW = response.getSettings().getApv();
                }
                // Runs even when the parsed response is null, so the listener can receive null on
                // the success path.
                notifySuccessfulRecommendations(response);

            } else {
                OBBaseEntity entity = RecommendationsParser.parseError(responseString);
                notifyRecommendationsFailed((OBError) entity);
            }
        } catch(final Exception ex) {
            // notifyGeneralException wraps this exception a second time before it reaches the
            // listener.
            notifyGeneralException(new OutbrainException(ex));
        }

    }


    private void notifyGeneralException(final Exception ex) {
        // Posting through a main-looper Handler moves each listener callback off this worker
        // thread onto the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recommendationsListener.onOutbrainRecommendationsFailure(new OutbrainException(ex));
            }
        });
    }

    private void notifyRecommendationsFailed(final OBError error) throws JSONException {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recommendationsListener.onOutbrainRecommendationsFailure(new OutbrainException(error.status.getContent()));
            }
        });
    }

    private void notifySuccessfulRecommendations(final OBRecommendationsResponse recommendations) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                recommendationsListener.onOutbrainRecommendationsSuccess(recommendations);
            }
        });
   }
}
