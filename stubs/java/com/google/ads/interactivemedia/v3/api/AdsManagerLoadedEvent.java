/* Stand-in for the IMA SDK's AdsManagerLoadedEvent: hands the manager of a loaded ad to the loader's listeners. */
package com.google.ads.interactivemedia.v3.api;

public interface AdsManagerLoadedEvent {

	AdsManager getAdsManager();
}
