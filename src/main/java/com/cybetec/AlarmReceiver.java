/*
 * Turns an alarm broadcast into a status-bar notification that reopens MagazineActivity.
 * createIntent packs a title, content and optional command into the broadcast. onReceive reads
 * them back, puts the command on the launch intent and posts the notification. It drops the alarm
 * instead while a quiet window set by ignoreFor is still open.
 */
package com.cybetec;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    public static final int DEFAULT = 0;
    public static final int TOOTHBRUSH_START = 1;
    public static final int TOOTHBRUSH_END = 2;
    public static final String EXTRA_COMMAND = "notification_command";
    /**
     * Wall-clock millis until which onReceive drops every alarm, and 0 means no quiet window. It
     * is a plain static field, so it lasts only as long as the process.
     */
    public static long sIgnoreTime = 0;
    /**
     * The extra keys here must match the ones onReceive reads. The command travels under "command"
     * here but reaches the activity under EXTRA_COMMAND.
     */
    public static Intent createIntent(final Context ctx, String title, String content, String command){
        Intent intent = new Intent(ctx, AlarmReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("command", command);
        return intent;
    }
    public static final void ignoreFor(final int seconds){
        // The long multiplier keeps the product out of int range. For example, ignoreFor(30) sets
        // the limit 30,000 ms past now.
        sIgnoreTime = System.currentTimeMillis() + ( seconds * 1000L );
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (System.currentTimeMillis() < sIgnoreTime){
            return;
        }
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        String command  = intent.getStringExtra("command");
        LogSystem.d("on alarm receive: " + title + ", " + content + ", " + "command");
        Intent launchIntent = new Intent(context, MagazineActivity.class);
        //will open existing magazine activity
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (command != null) {
            launchIntent.putExtra(EXTRA_COMMAND, command);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
        // replaced by those of the latest alarm.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // On API 21 and up the small icon is the white variant, and older versions use the app
        // icon.
        final int icon = Build.VERSION.SDK_INT >= 21 ? R.mipmap.notification_white_icon : R.mipmap.icon;
        Notification notification =  new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.icon))
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id DEFAULT (0) means each new alarm replaces the notification already shown
        // rather than adding another.
        notificationManager.notify(DEFAULT, notification);
        LogSystem.d("create notification " + content);
    }
}
