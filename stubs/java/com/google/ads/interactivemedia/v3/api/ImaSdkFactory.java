/* Stand-in for the IMA SDK's ImaSdkFactory: makes the stand-in settings, loader, request and display container. */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

public final class ImaSdkFactory {

	private static ImaSdkFactory sInstance;

	private ImaSdkFactory() {
	}

	public static synchronized ImaSdkFactory getInstance() {
		if (sInstance == null) {
			sInstance = new ImaSdkFactory();
		}
		return sInstance;
	}

	public ImaSdkSettings createImaSdkSettings() {
		return new ImaSdkSettings();
	}

	public AdsLoader createAdsLoader(Context context, ImaSdkSettings settings) {
		return new AdsLoader(context, settings);
	}

	public AdsRequest createAdsRequest() {
		return new AdsRequest();
	}

	public AdDisplayContainer createAdDisplayContainer() {
		return new AdDisplayContainer();
	}
}
