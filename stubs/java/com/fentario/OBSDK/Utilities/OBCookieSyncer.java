/* Stand-in for the recommendations SDK's OBCookieSyncer: keeps the cookies the recommendations server sets (in the app's preferences) and sends them back with later requests. */
package com.fentario.OBSDK.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

import java.util.Map;
import java.util.TreeMap;

public class OBCookieSyncer {

	private static final String PREFS_NAME = "OBCookies";

	private final SharedPreferences prefs;

	public OBCookieSyncer(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public synchronized void addCookies(HttpRequest request) {
		StringBuilder cookies = new StringBuilder();
		for (Map.Entry<String, ?> entry : new TreeMap<>(prefs.getAll()).entrySet()) {
			if (cookies.length() > 0) {
				cookies.append("; ");
			}
			cookies.append(entry.getKey()).append('=').append(entry.getValue());
		}
		if (cookies.length() > 0) {
			request.setHeader("Cookie", cookies.toString());
		}
	}

	/** Keeps name=value of each Set-Cookie; an empty value drops the cookie. */
	public synchronized void keepCookies(HttpResponse response) {
		SharedPreferences.Editor editor = prefs.edit();
		for (Header header : response.getHeaders("Set-Cookie")) {
			String pair = header.getValue().split(";", 2)[0];
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String name = pair.substring(0, eq).trim();
			String value = pair.substring(eq + 1).trim();
			if (value.length() == 0) {
				editor.remove(name);
			} else {
				editor.putString(name, value);
			}
		}
		editor.apply();
	}
}
