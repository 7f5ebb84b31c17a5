/* Stand-in for the recommendations SDK's Outbrain entry point: register reads the partner key from assets/OBConfig.json ({"partner_key": "..."}); fetchRecommendations runs the app's FetchRecommendationsThread against the stand-in server; without a partner key nothing is fetched. */
package com.fentario.OBSDK;

import android.content.Context;

import com.fentario.OBSDK.Entities.OBLocalSettings;
import com.fentario.OBSDK.Entities.OBRecommendation;
import com.fentario.OBSDK.FetchRecommendations.FetchRecommendationsThread;
import com.fentario.OBSDK.FetchRecommendations.OBRequest;
import com.fentario.OBSDK.FetchRecommendations.RecommendationsListener;
import com.fentario.OBSDK.Utilities.OBCookieSyncer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Outbrain {

	private static final String CONFIG_FILE = "OBConfig.json";

	private static Context sApplicationContext;
	private static OBLocalSettings sLocalSettings;
	private static OBCookieSyncer sCookieSyncer;

	public static synchronized void register(Context context) {
		sApplicationContext = context.getApplicationContext();
		if (sCookieSyncer == null) {
			sCookieSyncer = new OBCookieSyncer(sApplicationContext);
		}
		String partnerKey = null;
		try {
			InputStream in = sApplicationContext.getAssets().open(CONFIG_FILE);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, read);
				}
				partnerKey = new JSONObject(bytes.toString("UTF-8")).optString("partner_key", null);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// no configuration: stays unregistered
		}
		sLocalSettings = partnerKey != null && partnerKey.length() > 0 ? new OBLocalSettings(partnerKey, appVersion(sApplicationContext)) : null;
	}

	public static void fetchRecommendations(OBRequest request, RecommendationsListener listener) throws OutbrainException {
		OBLocalSettings localSettings;
		Context context;
		OBCookieSyncer cookieSyncer;
		synchronized (Outbrain.class) {
			localSettings = sLocalSettings;
			context = sApplicationContext;
			cookieSyncer = sCookieSyncer;
		}
		if (localSettings == null) {
			throw new OutbrainException("Outbrain is not registered (no partner key in " + CONFIG_FILE + ")");
		}
		if (request == null || request.getUrl() == null || request.getWidgetId() == null) {
			throw new OutbrainException("A request needs a url and a widget id");
		}
		new FetchRecommendationsThread(context, request, localSettings, listener, cookieSyncer).start();
	}

	/**
	 * A recommendation's url is its click link on the server. When the server also gave the
	 * content's own address (orig_url), the click is reported by calling the click link in the
	 * background and the content's address is returned; otherwise the click link itself is
	 * returned, and opening it reports the click.
	 */
	public static String getOriginalContentURLAndRegisterClick(OBRecommendation recommendation) {
		final String clickUrl = recommendation.getUrl();
		String originalUrl = recommendation.getOriginalUrl();
		if (originalUrl == null || originalUrl.length() == 0 || clickUrl == null) {
			return clickUrl;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(clickUrl).openConnection();
					connection.setInstanceFollowRedirects(false);
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					connection.getResponseCode();
				} catch (Exception e) {
					// the click is not counted
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
			}
		}).start();
		return originalUrl;
	}

	private static String appVersion(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name != null ? name : "";
		} catch (Exception e) {
			return "";
		}
	}
}
