/* Stand-in for the Facebook SDK's GraphRequest: no Graph API is reached; as nobody is signed in, a request completes with an error response. */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class GraphRequest {
	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	/** Completes later on the main thread, like the real request. */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The object passed is always null here. The SDK passes the user's JSON object
				// when the request succeeds.
				if (callback != null) {
					callback.onCompleted(null, new GraphResponse(accessToken == null
							? "No access token: nobody is signed in" : "No Graph API service"));
				}
			}
		});
	}
}
