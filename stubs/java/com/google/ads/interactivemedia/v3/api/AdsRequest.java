/* Stand-in for the IMA SDK's AdsRequest: holds the ad tag URL, display container and content progress provider. */
package com.google.ads.interactivemedia.v3.api;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

public final class AdsRequest {

	private String mAdTagUrl;
	private AdDisplayContainer mAdDisplayContainer;
	private ContentProgressProvider mContentProgressProvider;

	AdsRequest() {
	}

	public void setAdTagUrl(String adTagUrl) {
		mAdTagUrl = adTagUrl;
	}

	public String getAdTagUrl() {
		return mAdTagUrl;
	}

	public void setAdDisplayContainer(AdDisplayContainer container) {
		mAdDisplayContainer = container;
	}

	AdDisplayContainer getAdDisplayContainer() {
		return mAdDisplayContainer;
	}

	/**
	 * This stub never reads the provider; the IMA SDK polls it to time ad breaks within the
	 * content.
	 */
	public void setContentProgressProvider(ContentProgressProvider provider) {
		mContentProgressProvider = provider;
	}
}
