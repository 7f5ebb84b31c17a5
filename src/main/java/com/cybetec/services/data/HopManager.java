/*
 * Resolves a playable stream URL for a video id by querying a video library API over HTTP, caching
 * one task per id. getLiveVideo registers the task for an id and returns its current result, and
 * fetchData runs only tasks registered that way. The task's callback picks the HLS URL, else the
 * FLV URL, else the lowest-rate rendition, and reports it.
 */
package com.cybetec.services.data;

import com.cybetec.LogSystem;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.EditionModel;
import com.cybetec.network.HttpAsyncTask;
import com.cybetec.services.data.ExternalManagers.FetchListener;
import com.cybetec.services.data.ExternalManagers.FetchRequest;
import com.cybetec.thread.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HopManager extends BaseDataManager {

    /**
     * Method id matched against FetchRequest.methodId; other method ids are ignored.
     */
    public static int FETCH_LIVE = 0;

    /**
     * Keyed by the video id passed to getLiveVideo.
     */
    private Map<String, LiveVideoTask> mLiveVideos = new HashMap<String,LiveVideoTask>();

    @Override
    public void clearCache() {
        for (LiveVideoTask video : mLiveVideos.values()) {
            video.clear();
        }

        mLiveVideos.clear();
    }

    @Override
    protected List<Data> updateEditionModel(EditionModel model) {
        mModel = model;

        // Always an empty list: results here are URLs, not model items, so only the model
        // reference changes.
        List<Data> result = new ArrayList<Data>();

        return result;
    }

    @Override
    protected void fetchData(FetchRequest request, FetchListener listener) {
        if (request.methodId == FETCH_LIVE) {
            // An id that never went through getLiveVideo has no task, so the request is dropped
            // without calling the listener.
            LiveVideoTask video = mLiveVideos.get(request.getStringArg(0));
            if (video != null) {
                video.fetchData(listener);
            }
        }
    }

    /**
     * Registers a task for an unseen id, then returns that task's current result.
     */
    public String getLiveVideo(String key) {
        LiveVideoTask video = mLiveVideos.get(key);
        if (video == null) {
            video = new LiveVideoTask(key);
            mLiveVideos.put(key,  video);
        }

        return video.getResult();
    }

    class LiveVideoTask extends FetchTask implements AsyncTask.AsyncTaskListener {
        private String mCustom;

        public LiveVideoTask(String custom) {
            super();
            mCustom = custom;
        }

        @Override
        protected void doFetchData() {
            LogSystem.d("Request live video for " + mCustom);

            // %% in the format string yields a literal %, so each %%2C reaches the URL as %2C, an
            // encoded comma; %1$s is replaced by the video id.
            String url = String.format("https://api.brightcove.com/services/library?video_fields=renditions%%2CFLVFullLength%%2CvideoStillURL%%2Cname%%2CshortDescription%%2CreferenceId%%2Cid%%2CaccountId%%2CcustomFields%%2CFLVURL%%2CcuePoints%%2CHLSURL&media_delivery=HTTP&command=find_video_by_id&video_id=%1$s&token=YOUR_BRIGHTCOVE_TOKEN", mCustom);

            new HttpAsyncTask(url, true, true).start(this);
        }

        @Override
        public void onAsyncTaskSuccess(Object data) {
            String val = (String)data;

            try {
                JSONObject json = new JSONObject(val);

                // org.json gives a JSON null as the text "null", which is why that string is
                // tested as well as null.
                String mediaUrl = json.optString("HLSURL");

                if (mediaUrl == null || mediaUrl.equalsIgnoreCase("null")) {
                    mediaUrl = json.optString("FLVURL");

                    if (mediaUrl == null || mediaUrl.equalsIgnoreCase("null")) {
                        // getJSONArray throws when renditions is missing, sending the whole fetch
                        // to the failure path.
                        JSONArray arr = json.getJSONArray("renditions");
                        int mediaRate = 0, encodingRate;

                        // no usable stream url yet, pick the rendition with the lowest encoding rate
                        mediaUrl = null;

                        for (int i=0; i<arr.length(); i++) {
                            JSONObject rendition = arr.getJSONObject(i);

                            encodingRate = rendition.optInt("encodingRate");

                            // Zero rates are skipped. Example: with rates 0, 800, 400, the 800
                            // rendition is taken first and then replaced by 400.
                            if (encodingRate != 0 && (mediaUrl == null || encodingRate < mediaRate)) {
                                mediaUrl = rendition.optString("url");
                                if (mediaUrl != null) {
                                    mediaRate = encodingRate;
                                }
                            }
                        }
                    }
                }

                LogSystem.d("On live video for " + mCustom + "is loaded " + mediaUrl);

                // An empty string marks that no stream was found, unlike null, which marks a
                // failed request or parse.
                if (mediaUrl == null) {
                    mediaUrl = "";
                }

                onFetchFinished(mediaUrl);

            } catch (JSONException exc) {
                exc.printStackTrace();
                onFetchFinished(null);
            }
        }

        @Override
        public void onAsyncTaskFailure() {
            // A network failure reports null, the same as a parse error.
            onFetchFinished(null);
        }
    }
}
