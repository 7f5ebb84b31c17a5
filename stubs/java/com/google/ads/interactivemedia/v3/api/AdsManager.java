/* Stand-in for the IMA SDK's AdsManager: the stand-in loader never loads ads, so no manager is ever handed out. */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManager {

	void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

	void addAdEventListener(AdEvent.AdEventListener listener);

	void init();

	void start();

	void destroy();

	Ad getCurrentAd();
}
