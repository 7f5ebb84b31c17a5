/* Stand-in for the Pushwoosh SDK's PushHandlerActivity: an opened push (a tapped notification, or ZalleFen's PAActivity) goes through it to the app's launcher activity, with the push's fields as extras and all of them as JSON in PUSH_RECEIVE_EVENT. */
package com.pushwoosh;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public class PushHandlerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launch.putExtras(extras);
		if (!launch.hasExtra("PUSH_RECEIVE_EVENT")) {
			JSONObject json = new JSONObject();
			for (String key : extras.keySet()) {
				try {
					json.put(key, JSONObject.wrap(extras.get(key)));
				} catch (Exception e) {
					// left out
				}
			}
			launch.putExtra("PUSH_RECEIVE_EVENT", json.toString());
		}
		PushManager.getInstance(this).getNotificationFactory().onPushHandle(this);
		startActivity(launch);
		finish();
	}
}
