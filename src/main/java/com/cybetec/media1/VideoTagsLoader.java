/*
 * Requests ads for a tag URL through the IMA SDK and acts as both the SDK's video ad player and
 * its content progress provider, passing work on to an AdCallbacks host. Construction creates an
 * AdsLoader and registers this object for load errors and loaded managers. init sets the host, and
 * load builds the display container and request. onAdsManagerLoaded keeps and initialises the
 * manager, and a LOADED event starts it; the SDK then calls loadAd, which builds an AdInfo for the
 * host. Content pause and resume requests and taps go to the host, and ALL_ADS_COMPLETED or
 * destroy drops the manager.
 */
package com.cybetec.media1;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.cybetec.LogSystem;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.lang.reflect.Field;

class VideoTagsLoader
        implements AdErrorEvent.AdErrorListener,
        AdsLoader.AdsLoadedListener,
        AdEvent.AdEventListener,
        VideoAdPlayer,
        ContentProgressProvider {

    /**
     * Host side of the ad flow; the two progress getters supply the values the SDK polls through
     * this class.
     */
    interface AdCallbacks {
        void onAdLoaded(AdInfo ad);
        void onAdError();
        void onAdTapped(String url);
        void pauseContentForAdPlayback();
        void resumeContentForAdPlayback();
        VideoProgressUpdate getAdProgress();
        VideoProgressUpdate getContentProgress();
    }

    /**
     * Built in loadAd for the host; currentPosition starts at 0, and clickUrl stays null when the
     * click-through field cannot be read.
     */
    public class AdInfo {
        public Ad ad;
        public int currentPosition;
        public float currentProgress;
        public int duration;
        public Uri uri;
        public String clickUrl;
    }

    private ImaSdkFactory mImaSdkFactory;
    private String mAdId;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    private AdInfo loadedAd;
    private VideoTagsLoader.AdCallbacks mListener;
    /**
     * Set by addCallback and cleared by removeCallback or destroy.
     */
    VideoAdPlayerCallback videoAdCallback;


    VideoTagsLoader(Context context, String adId) {
        mAdId = adId;
        mImaSdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings settings = mImaSdkFactory.createImaSdkSettings();
        mAdsLoader = mImaSdkFactory.createAdsLoader(context, settings);
        mAdsLoader.addAdErrorListener(this);
        mAdsLoader.addAdsLoadedListener(this);
    }

    /**
     * Every host call is skipped while mListener is null, so this must run before ads load for
     * events to reach the host.
     */
    public void init(VideoTagsLoader.AdCallbacks listener) {
        mListener = listener;
    }

    /**
     * Clears the host and callback references so no further events are forwarded; the AdsLoader
     * and its listeners are kept.
     */
    public void destroy() {
        videoAdCallback = null;
        mListener = null;
        loadedAd = null;
        if (mAdsManager != null) {
            mAdsManager.destroy();
            mAdsManager = null;
        }
    }

    /**
     * The request's tag URL is mAdId, the string given to the constructor. Passing this object as
     * player and progress provider is what makes the SDK call loadAd and poll progress here.
     */
    public void load(ViewGroup adContainer) {
        AdDisplayContainer container = mImaSdkFactory.createAdDisplayContainer();
        container.setAdContainer(adContainer);
        container.setPlayer(this);
        AdsRequest request = mImaSdkFactory.createAdsRequest();
        request.setAdTagUrl(mAdId);
        request.setAdDisplayContainer(container);
        request.setContentProgressProvider(this);
        mAdsLoader.requestAds(request);
    }

    /**
     * Registering on the manager routes its errors and events to onAdError and onAdEvent; init
     * then leads to the LOADED event.
     */
    public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
        logEvent("onAdsManagerLoaded");
        mAdsManager = event.getAdsManager();
        mAdsManager.addAdErrorListener(this);
        mAdsManager.addAdEventListener(this);
        mAdsManager.init();
    }

    /**
     * Errors from both the loader and the manager arrive here; the host only learns that an error
     * happened, not its message.
     */
    public void onAdError(AdErrorEvent event) {
        logEvent("onAdError " + event.getError().getMessage());
        if (mListener != null) {
            mListener.onAdError();
        }
    }

    public void onAdEvent(AdEvent event) {
        logEvent("onAdEvent " + event.getType());
        switch (event.getType()) {
            // Playback of ads starts only once the manager reports LOADED.
            case LOADED:
                mAdsManager.start();
                break;

            case CONTENT_PAUSE_REQUESTED:
                logEvent("CONTENT_PAUSE_REQUESTED");
                if (mListener != null) {
                    mListener.pauseContentForAdPlayback();
                }
                break;

            case CONTENT_RESUME_REQUESTED:
                logEvent("CONTENT_RESUME_REQUESTED");
                if (mListener != null) {
                    mListener.resumeContentForAdPlayback();
                }
                break;

            // The manager is destroyed and nulled, and the loaded ad forgotten, so a later tap
            // finds no ad.
            case ALL_ADS_COMPLETED:
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                loadedAd = null;
                break;

            // Reports the click-through URL read in loadAd, which may be null.
            case TAPPED:
                if (mListener != null && loadedAd != null) {
                    mListener.onAdTapped(loadedAd.clickUrl);
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void addCallback(VideoAdPlayerCallback callback) {
        videoAdCallback = callback;
    }

    /**
     * Returns null when no host is set.
     */
    @Override
    public VideoProgressUpdate getAdProgress() {
        return mListener != null ? mListener.getAdProgress() : null;
    }

    @Override
    public VideoProgressUpdate getContentProgress() {
        return mListener != null ? mListener.getContentProgress() : null;
    }

    @Override
    public void loadAd(String adUrl) {
        logEvent("loadAd " + adUrl);
        loadedAd = new AdInfo();
        loadedAd.uri = Uri.parse(adUrl);
        loadedAd.currentPosition = 0;
        loadedAd.ad = mAdsManager.getCurrentAd();
        // clickThroughUrl is looked up only among the fields declared by the Ad object's own
        // runtime class; any failure is caught and leaves clickUrl null, and the host is still
        // notified.
        try {
            Field f = loadedAd.ad.getClass().getDeclaredField("clickThroughUrl");
            f.setAccessible(true);
            Object obj = f.get(loadedAd.ad);
            if (obj != null) {
                loadedAd.clickUrl = (String) obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mListener != null) {
            mListener.onAdLoaded(loadedAd);
        }
    }

    @Override
    public void pauseAd() {
        logEvent("pauseAd");
    }

    @Override
    public void playAd() {
        logEvent("playAd");
    }

    @Override
    public void removeCallback(VideoAdPlayerCallback callback) {
        videoAdCallback = null;
    }

    @Override
    public void resumeAd() {
        logEvent("resumeAd");
    }

    @Override
    public void stopAd() {
        logEvent("stopAd");
    }

    private void logEvent(String message) {
        LogSystem.d(message);
    }


}
