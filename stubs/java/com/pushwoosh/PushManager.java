/* Stand-in for the Pushwoosh SDK's PushManager: there is no push backend; registering keeps a device token locally and announces it with the registration broadcast the app listens for. Pushes arrive through PushGcmReceiver, which hands them to the factory set here. */
package com.pushwoosh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pushwoosh.notification.DefaultNotificationFactory;

import java.util.UUID;

public class PushManager {
	private static final String PREFS = "com.pushwoosh.registration";
	private static final String KEY_TOKEN = "push_token";

	private static PushManager sInstance;

	private final Context context;
	private DefaultNotificationFactory notificationFactory;

	private PushManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized PushManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new PushManager(context);
		}
		return sInstance;
	}

	/**
	 * Empty in this stub; Pushwoosh's onStartup sets up the SDK.
	 */
	public void onStartup(Context context) {
	}

	/**
	 * The token is made once on this device and kept; each registration broadcasts it as
	 * REGISTER_EVENT to the app's "<package>.com.pushwoosh.REGISTER_BROAD_CAST_ACTION".
	 */
	public void registerForPushNotifications() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null) {
			// A random local token, unlike Pushwoosh, which gets one from the push service and
			// registers it with its server.
			token = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_TOKEN, token).apply();
		}
		Intent intent = new Intent(context.getPackageName() + ".com.pushwoosh.REGISTER_BROAD_CAST_ACTION");
		intent.setPackage(context.getPackageName());
		intent.putExtra("REGISTER_EVENT", token);
		context.sendBroadcast(intent);
	}

	public void setNotificationFactory(DefaultNotificationFactory factory) {
		factory.setContext(context);
		notificationFactory = factory;
	}

	/** The factory the app set, else a default one. */
	DefaultNotificationFactory getNotificationFactory() {
		if (notificationFactory == null) {
			setNotificationFactory(new DefaultNotificationFactory());
		}
		return notificationFactory;
	}
}
