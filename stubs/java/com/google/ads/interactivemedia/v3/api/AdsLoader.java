/*
 * Stand-in for the IMA SDK's AdsLoader: fetches the ad tag URL and reads the VAST answer. An inline
 * linear ad with a MediaFile is handed out as an AdsManager that plays it through the app's
 * VideoAdPlayer; anything else (unreachable tag, non-200 answer, a VAST with no ad) ends in an ad error.
 */
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AdsLoader {

	public interface AdsLoadedListener {
		void onAdsManagerLoaded(AdsManagerLoadedEvent event);
	}

	private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();
	private final List<AdsLoadedListener> mLoadedListeners = new ArrayList<>();

	/**
	 * The context and settings are ignored by this stub.
	 */
	AdsLoader(Context context, ImaSdkSettings settings) {
	}

	public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
		mErrorListeners.add(listener);
	}

	public void addAdsLoadedListener(AdsLoadedListener listener) {
		mLoadedListeners.add(listener);
	}

	/**
	 * Requests the ad tag off the main thread, as the SDK does, and reports on the main looper: the
	 * loaded listeners get a manager for the first inline linear ad's MediaFile, the error
	 * listeners get the reason there is none.
	 */
	public void requestAds(final AdsRequest request) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				VastAdsManager manager = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(request.getAdTagUrl()).openConnection();
					int code = connection.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						message = "Ad tag answered " + code;
					} else {
						InputStream in = connection.getInputStream();
						Document vast = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
						in.close();
						// This stub takes the first Linear anywhere in the VAST and its first
						// MediaFile, whatever its type or size. Unlike the IMA SDK, it does not
						// follow wrapper ads and pings no impression or tracking URLs.
						Element linear = first(vast.getDocumentElement(), "Linear");
						String media = linear == null ? null : text(first(linear, "MediaFile"));
						if (media == null || media.isEmpty()) {
							message = "No ads in VAST response";
						} else {
							Ad ad = new Ad(text(first(linear, "ClickThrough")), linear.hasAttribute("skipoffset"));
							manager = new VastAdsManager(request.getAdDisplayContainer().getPlayer(), media, ad);
						}
					}
					connection.disconnect();
				} catch (Exception e) {
					message = "Ad tag failed: " + e;
				}
				final VastAdsManager loaded = manager;
				final AdErrorEvent error = message == null ? null : new AdErrorEvent(new AdError(message));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null) {
							AdsManagerLoadedEvent event = new AdsManagerLoadedEvent() {
								@Override
								public AdsManager getAdsManager() {
									return loaded;
								}
							};
							for (AdsLoadedListener listener : new ArrayList<>(mLoadedListeners)) {
								listener.onAdsManagerLoaded(event);
							}
						} else {
							for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
								listener.onAdError(error);
							}
						}
					}
				});
			}
		}).start();
	}

	/** The first element named name under parent, or null. */
	private static Element first(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static String text(Element element) {
		return element == null ? null : element.getTextContent().trim();
	}
}
