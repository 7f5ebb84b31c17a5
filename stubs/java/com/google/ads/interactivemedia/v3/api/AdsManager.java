/* Stand-in for the IMA SDK's AdsManager: plays the ad the loader found (VastAdsManager). */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {

	void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

	void addAdEventListener(AdEvent.AdEventListener listener);

	void init();

	void start();

	void destroy();

	Ad getCurrentAd();
}
