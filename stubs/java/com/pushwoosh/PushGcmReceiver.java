/* Stand-in for the Pushwoosh SDK's push message receiver (the GCM receiver its manifest adds): a push message broadcast (action com.google.android.c2dm.intent.RECEIVE, the push's fields as extras: header, message, l, u, pa_c, pa_i ...) is handed to the app's notification factory; a notification the factory makes is posted, and a tap on it opens PushHandlerActivity with the push's fields. */
package com.pushwoosh;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pushwoosh.notification.DefaultNotificationFactory;
import com.pushwoosh.notification.PushData;

public class PushGcmReceiver extends BroadcastReceiver {
	private static int sNextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		PushData pushData = new PushData(extras);
		DefaultNotificationFactory factory = PushManager.getInstance(context).getNotificationFactory();
		Intent notifyIntent = new Intent(context.getApplicationContext(), PushHandlerActivity.class);
		notifyIntent.setAction(context.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		notifyIntent.putExtras(extras);
		factory.setNotifyIntent(notifyIntent);
		factory.onPushReceived(pushData);
		// the factory may have changed the push's fields
		notifyIntent.replaceExtras(pushData.getExtras());
		Notification notification = factory.onGenerateNotification(pushData);
		if (notification != null) {
			int id = sNextId++;
			notification.contentIntent = PendingIntent.getActivity(context, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
		}
	}
}
