package com.solvitra.truemobilehealth.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fired by the monthly sober-day alarm: sends the "com.solvitra.solvitra.soberDay" broadcast that
 * MainActivity shows as a dialog, and records the time it was sent in "soberDateSent".
 */
public class SoberDayNotificationPublisher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("com.solvitra.solvitra.soberDay"));
        context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putString("soberDateSent", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).apply();
    }
}
