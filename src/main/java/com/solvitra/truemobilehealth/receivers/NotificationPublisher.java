/*
 * Broadcast receiver that makes sure the reminder channel exists on Android 8 and later, then
 * builds a notification whose tap opens MainActivity through a PendingIntent. It posts that
 * notification under a fixed id and writes the current time to the shared "preferences" file.
 * Everything happens inside onReceive, in that order.
 */
package com.solvitra.truemobilehealth.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solvitra.truemobilehealth.MainActivity;
import com.solvitra.truemobilehealth.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fired by the yearly birthday alarm: posts the birthday notification, which opens MainActivity,
 * and records the time it was sent in "birthdaySent".
 */
public class NotificationPublisher extends BroadcastReceiver {
    /**
     * Fixed id, so a later birthday notification replaces one still showing instead of adding a
     * second.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Used both to create the channel and to build the notification. On Android 8 and later the
     * two must match, or the notification is not shown.
     */
    public static final String CHANNEL_ID = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from API 26. Creating one that already exists with the same id does
        // not add a second, so doing it on every broadcast is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for every post.
        // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.birthday_title))
                .setContentText(context.getString(R.string.notification_birthday_text))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        // notify with the same id and no tag replaces any earlier notification from this receiver.
        manager.notify(NOTIFICATION_ID, builder.build());

        // apply writes in the background. The stamp uses the device's default locale and time
        // zone, with seconds and a 24-hour clock.
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("birthdaySent", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).apply();
    }
}
