/* Stand-in for the Pushwoosh SDK's DefaultNotificationFactory: builds a plain notification for a push and offers the helpers subclasses use. Pushes are handed to it by the stand-in's PushGcmReceiver. */
package com.pushwoosh.notification;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

public class DefaultNotificationFactory {
	private Context context;
	/** The intent that delivered the current push; null until a push is delivered. */
	private Intent notifyIntent;

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public Intent getNotifyIntent() {
		return notifyIntent;
	}

	/** Set by the push receiver before it hands a push to onPushReceived: the intent a tap opens. */
	public void setNotifyIntent(Intent intent) {
		notifyIntent = intent;
	}

	public void onPushReceived(PushData pushData) {
	}

	public void onPushHandle(Activity activity) {
	}

	public Notification onGenerateNotification(PushData pushData) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(getContentFromHtml(pushData.getHeader()));
		builder.setContentText(getContentFromHtml(pushData.getMessage()));
		builder.setTicker(getContentFromHtml(pushData.getTicker()));
		builder.setSmallIcon(context.getApplicationInfo().icon);
		builder.setWhen(System.currentTimeMillis());
		// Big picture and icon background color are not applied in this stub, unlike Pushwoosh's
		// factory, which styles the notification with both.
		Notification notification = builder.build();
		addSound(notification, pushData.getSound());
		addVibration(notification, pushData.getVibration());
		addCancel(notification);
		return notification;
	}

	public CharSequence getContentFromHtml(String content) {
		return content != null ? Html.fromHtml(content) : null;
	}

	/** A sound named after a raw resource of the app plays that resource; any other sound plays the default. */
	public void addSound(Notification notification, String sound) {
		if (sound != null && sound.length() > 0) {
			String name = sound.indexOf('.') > 0 ? sound.substring(0, sound.indexOf('.')) : sound;
			int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
			if (id != 0) {
				notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
				return;
			}
		}
		notification.defaults |= Notification.DEFAULT_SOUND;
	}

	public void addVibration(Notification notification, boolean vibration) {
		if (vibration) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
	}

	public void addCancel(Notification notification) {
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	}
}
