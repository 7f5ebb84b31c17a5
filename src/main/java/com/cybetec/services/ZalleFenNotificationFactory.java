/*
 * Changes how Pushwoosh notifications are shown. onPushReceived drops pushes when they are
 * disabled and renames the link extra "l" to "ll", the key PushWoosh.checkMessage reads. On API
 * 16+ with a non-empty zallefen string, it hands the notification to ZalleFen. If ZalleFen fails,
 * a locally built notification is posted instead. onPushReceived also sets mNeedPush, which
 * onGenerateNotification reads, so that method depends on onPushReceived having run for the same
 * push. The two builders share the title, text, style and icon steps. Only the fallback builder
 * adds a launch intent.
 */
package com.cybetec.services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.cybetec.Preferences;
import com.cybetec.R;
import com.pushwoosh.notification.DefaultNotificationFactory;
import com.pushwoosh.notification.PushData;

import mobi.zallefen.PABuildNotificationListener;
import mobi.zallefen.ZalleFen;
import mobi.zallefen.models.PANotification;
import mobi.zallefen.utils.PADeviceUtils;

public class ZalleFenNotificationFactory extends DefaultNotificationFactory {
	/**
	 * A single flag shared by all pushes, holding the decision from the most recent
	 * onPushReceived.
	 */
	private boolean mNeedPush;

	/**
	 * Left empty, so the factory adds no handling of its own when a push is opened.
	 */
	@Override
	public void onPushHandle(Activity activity) {
		// Do nothing
	}

	@Override
	public void onPushReceived(final PushData pushData) {
		// With pushes disabled, mNeedPush is false, so onGenerateNotification returns null and
		// nothing is shown.
		if (!Preferences.getInstance().arePushesEnabled()) {
			mNeedPush = false;
			return;
		}
		
		String url = pushData.getExtras().getString("l");
		if (url != null) {
			if ("Brightside".equals("Harborview")) {
				url = checkSportUrl(url);
			}
			pushData.getExtras().remove("l");
			// The link is stored under "ll", which is the key PushWoosh.checkMessage looks for.
			pushData.getExtras().putString("ll", url);
		}

		// When the ZalleFen key is configured and the OS is at least API 16, ZalleFen builds the
		// notification itself and the default path is suppressed.
		if (android.os.Build.VERSION.SDK_INT >= 16 && !TextUtils.isEmpty(getContext().getString(R.string.zallefen))) {
			Bundle bundle = pushData.getExtras();
			// Campaign id ("pa_c") and image URL ("pa_i") are optional and stay null when absent.
			String campaignId = null, imageUrl = null;
			if (bundle != null) {
				if (bundle.containsKey("pa_c")) campaignId = bundle.getString("pa_c");
				if (bundle.containsKey("pa_i")) imageUrl = bundle.getString("pa_i");
			}

			final String message = pushData.getMessage();
			// The title falls back to the application name when the push has no header.
			final String notificationTitle = pushData.getHeader() != null ?
					pushData.getHeader() : PADeviceUtils.getApplicationName(getContext());
			final String onlyImageUrl = imageUrl;
			final String defaultSound = pushData.getSound();

			PANotification notification = new PANotification.Builder()
					.campaignId(campaignId)
					.text(message)
					.sound(defaultSound)
					.title(notificationTitle)
					.url(url)
					.imageUrl(onlyImageUrl).build();

			ZalleFen.buildNotification(getContext(), getNotifyIntent(), notification, new PABuildNotificationListener() {
				@Override
				public void onZalleFenBuildNotificationFailure(Context context, Intent intent, String reason) {
	                // If ZalleFen cannot build the notification, a local one is posted with id 0,
	                // replacing any earlier notification with that id.
	                Notification notification = generateNotification(pushData);

					((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, notification);
				}
			});

			// The ZalleFen path shows its own notification, so the default one is suppressed.
			mNeedPush = false;
		} else {
			mNeedPush = true;
		}
	}

	@Override
	public Notification onGenerateNotification(final PushData pushData) {
		// No push needed gives null. Lollipop and later get the white-icon builder. Older versions
		// use the superclass default.
		return mNeedPush ?
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
						generateNotificationWithWhiteIcon(pushData, R.mipmap.notification_white_icon) :
						super.onGenerateNotification(pushData) :
				null;
	}

	/**
	 * Builds the same way as generateNotification, except the small icon is passed in and no
	 * content intent is set.
	 */
	private Notification generateNotificationWithWhiteIcon(final PushData pushData, int iconResources) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());

        builder.setContentTitle(getContentFromHtml(pushData.getHeader()));
        builder.setContentText(getContentFromHtml(pushData.getMessage()));
        builder.setSmallIcon(iconResources);
        builder.setTicker(getContentFromHtml(pushData.getTicker()));
        builder.setWhen(System.currentTimeMillis());

        // A big picture sets the picture style with the message as summary. Otherwise the full
        // message uses the big text style.
        if (pushData.getBigPicture() != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(pushData.getBigPicture())
                    .setSummaryText(getContentFromHtml(pushData.getMessage())));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(getContentFromHtml(pushData.getMessage())));
        }

		if (pushData.getIconBackgroundColor() != null) {
			builder.setColor(pushData.getIconBackgroundColor());
		}

        if (pushData.getBigPicture() != null) {
            builder.setLargeIcon(pushData.getBigPicture());
        }

		builder.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.icon));

        Notification notification = builder.build();

        // Sound, vibration and cancel handling are applied to the built Notification, not to the
        // builder.
        addSound(notification, pushData.getSound());
        addVibration(notification, pushData.getVibration());
        addCancel(notification);

        return notification;
    }

	private Notification generateNotification(final PushData pushData) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
        
        builder.setContentTitle(getContentFromHtml(pushData.getHeader()));
        builder.setContentText(getContentFromHtml(pushData.getMessage()));
		// Uses the white icon on Lollipop and later, and the app icon on older versions.
		builder.setSmallIcon(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.notification_white_icon : R.mipmap.icon);
        builder.setTicker(getContentFromHtml(pushData.getTicker()));
        builder.setWhen(System.currentTimeMillis());
        
        if (pushData.getBigPicture() != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(pushData.getBigPicture())
                    .setSummaryText(getContentFromHtml(pushData.getMessage())));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(getContentFromHtml(pushData.getMessage())));
        }

		if (pushData.getIconBackgroundColor() != null) {
			builder.setColor(pushData.getIconBackgroundColor());
		}

        if (pushData.getBigPicture() != null) {
            builder.setLargeIcon(pushData.getBigPicture());
        }

		builder.setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.icon));
        
		// Tapping reopens the app's launch activity, and SINGLE_TOP plus CLEAR_TOP reuse an
		// existing instance. Request code 0 with FLAG_UPDATE_CURRENT makes each fallback update
		// the same pending intent.
		Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(getContext(), 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
		builder.setContentIntent(pIntent);
        
        Notification notification = builder.build();

        addSound(notification, pushData.getSound());
        addVibration(notification, pushData.getVibration());
        addCancel(notification);
        
		return notification;
	}
	
	private String checkSportUrl(String url) {
		try {
			int lastIndexHttp = url.lastIndexOf("http");
			url = url.substring(lastIndexHttp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

}
