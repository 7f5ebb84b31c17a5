/*
 * Wraps the IMA SDK ads loader for one ad tag string and registers itself as the VideoAdPlayer, so
 * the SDK passes ad media to this object. The flow is: construct with the tag, call init with an
 * AdCallbacks listener, then call load to request ads. onAdsManagerLoaded initialises the manager,
 * and a LOADED event starts it. loadAd then records the media URI and current ad in loadedAd, and
 * playAd gives that AdInfo to the listener. Loader and manager errors reach the listener through
 * onAdError, and ad progress is requested from it. destroy drops the listener and the SDK
 * callback.
 */
package com.cybetec.media;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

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
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.lang.reflect.Field;

public class VideoTagsLoader implements AdErrorEvent.AdErrorListener, AdsLoader.AdsLoadedListener,
                                        AdEvent.AdEventListener, VideoAdPlayer {

  private ImaSdkFactory mImaSdkFactory;
  private Context mContext;
  private AdsManager mAdsManager;
  private AdCallbacks mListener;
  private AdsLoader mAdsLoader;
  private String mAdId;
  private ImaSdkSettings mImaSdkSettings;

  /**
   * Rebuilt by each loadAd call and handed to the listener in playAd.
   */
  AdInfo loadedAd;

  public interface AdCallbacks {
    void onAdLoaded(AdInfo ad);
    void onAdError();
    VideoProgressUpdate getProgress();
  }

  /**
   * This class sets uri, ad, currentPosition and clickUrl; duration and currentProgress are not
   * set here.
   */
  public class AdInfo {
    public String clickUrl;
    public Uri uri;
    public Ad ad;
    public int duration;
    public float currentProgress;
    public int currentPosition;
  }

  /**
   * Holds one callback at a time: a second addCallback replaces the first, and removeCallback
   * clears it whichever callback is passed.
   */
  public VideoAdPlayer.VideoAdPlayerCallback videoAdCallback;

  /**
   * The ads string becomes the ad tag URL in load. Listeners are attached here, once per loader,
   * so repeated load calls don't add them again.
   */
  VideoTagsLoader(Context context, String ads) {
    mContext = context;
    mAdId = ads;

    mImaSdkFactory = ImaSdkFactory.getInstance();
    mImaSdkSettings = mImaSdkFactory.createImaSdkSettings();
    mAdsLoader = mImaSdkFactory.createAdsLoader(mContext, mImaSdkSettings);
    mAdsLoader.addAdErrorListener(this);
    mAdsLoader.addAdsLoadedListener(this);
  }

  public void init(AdCallbacks listener) {
    mListener = listener;
  }

  /**
   * After this call onAdError and playAd notify no one, and getAdProgress returns null.
   */
  public void destroy() {
    videoAdCallback = null;
    mListener = null;
  }

  public void load() {
    AdsRequest request = mImaSdkFactory.createAdsRequest();
    AdDisplayContainer adDisplayContainer = mImaSdkFactory.createAdDisplayContainer();

    // A new FrameLayout is created for each request and is not added to any view hierarchy here.
    FrameLayout view = new FrameLayout(mContext);
    adDisplayContainer.setAdContainer(view);

    request.setAdTagUrl(mAdId);
    // Registering this object as the player is what routes the SDK's loadAd, playAd and progress
    // calls to this class.
    adDisplayContainer.setPlayer(this);
    request.setAdDisplayContainer(adDisplayContainer);

    mAdsLoader.requestAds(request);
  }

  @Override
  public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
    logEvent("onAdsManagerLoaded");

    mAdsManager = adsManagerLoadedEvent.getAdsManager();
    mAdsManager.addAdErrorListener(this);
    mAdsManager.addAdEventListener(this);
    // init makes the manager load the ad; starting waits for its LOADED event in onAdEvent.
    mAdsManager.init();
  }

  @Override
  public void onAdError(AdErrorEvent adErrorEvent) {
    logEvent("onAdError " + adErrorEvent.getError().getMessage());
    if (mListener != null) {
      mListener.onAdError();
    }
  }

  @Override
  public void onAdEvent(AdEvent adEvent) {
    logEvent("onAdEvent " + adEvent.getType());

    if (adEvent.getType() == AdEvent.AdEventType.LOADED) {
      // mAdsManager is already set here, because this listener is attached only in
      // onAdsManagerLoaded, after the field is assigned.
      mAdsManager.start();
    }
  }

  @Override
  public void addCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
    videoAdCallback = videoAdPlayerCallback;
  }

  @Override
  public VideoProgressUpdate getAdProgress() {
    if (mListener != null) {
      return mListener.getProgress();
    } else {
      return null;
    }
  }

  @Override
  public void loadAd(String s) {
    logEvent("loadAd " + s);

    loadedAd = new AdInfo();
    loadedAd.uri = Uri.parse(s);
    loadedAd.currentPosition = 0;
    // Reads the current ad from the manager, so onAdsManagerLoaded must have run first.
    loadedAd.ad = mAdsManager.getCurrentAd();

    // read the click-through URL from the ad's private field
    try {
      // Reads a field that the Ad interface doesn't expose. If it is missing or can't be read, the
      // exception is printed and clickUrl stays null.
      Field f = loadedAd.ad.getClass().getDeclaredField("clickThroughUrl");
      f.setAccessible(true);

      Object v = f.get(loadedAd.ad);
      if (v != null) {
        loadedAd.clickUrl = (String) v;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void pauseAd() {
    // pauseAd, resumeAd and stopAd only call logEvent and change no state in this class.
    logEvent("pauseAd");
  }

  @Override
  public void playAd() {
    logEvent("playAd");

    if (mListener != null) {
      // The listener receives the AdInfo from the most recent loadAd, or null if none ran.
      mListener.onAdLoaded(loadedAd);
    }
  }

  @Override
  public void removeCallback(VideoAdPlayerCallback videoAdPlayerCallback) {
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

  private void logEvent(String msg) {
  }
}
