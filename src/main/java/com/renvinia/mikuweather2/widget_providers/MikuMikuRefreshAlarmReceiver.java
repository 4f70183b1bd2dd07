/*
 * Keeps a periodic widget refresh going with one-shot exact alarms that this receiver arms for
 * itself. Boot goes through setupMikuMikuRefresh, which arms a tick for the current moment. Each
 * tick calls MikuWeatherPanel.sendUpdate and then arms the following tick one interval later. The
 * AlarmManager and PendingIntent sit in static fields shared by onReceive, setupMikuMikuRefresh
 * and confirmNextCall, and alarmManager must be set before confirmNextCall runs.
 */
package com.renvinia.mikuweather2.widget_providers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.renvinia.mikuweather2.constants.Constants;
import com.renvinia.mikuweather2.utils.MikuWeatherPanel;
import com.renvinia.mikuweather2.utils.RRUtil;

/**
 * Reschedules itself: boot arms an immediate tick, and every other broadcast with a non-null
 * action, including each tick, arms the next one-shot alarm, so the refresh chain only keeps going
 * while ticks keep arriving.
 */
public class MikuMikuRefreshAlarmReceiver extends BroadcastReceiver {

    /**
     * Static, so setupMikuMikuRefresh arms its immediate tick at most once per process; a new
     * process starts with false again.
     */
    private static boolean mikuMikuRefreshSet = false;
    private static PendingIntent pendingIntent;
    private static AlarmManager alarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        long timestamp = 0L;

        if (action == null) return;
        // RRUtil is set up on demand, because this may be the first component to run in a fresh
        // process and the interval is read from its settings below.
        if (RRUtil.getGlobalContext() == null) {
            RRUtil.init(context);
        }

        switch (action) {

            case Constants.ACTION_BOOT_COMPLETED:{
                // setup arms the first tick for now; arming below would push it an interval back.
                setupMikuMikuRefresh(context);
                return;
            }

            case Constants.ACTION_ALARM_TICK:{
                MikuWeatherPanel.sendUpdate(context);
                break;
            }

        }

        // The interval setting is in minutes and defaults to 60, giving 60 * 60 * 1000 = 3,600,000
        // ms until the next tick; a stored 0 arms the tick for the current moment.
        long time = RRUtil.readLong("interval", 60);
        timestamp = time * 60 * 1000;

        Intent nextAction = new Intent(Constants.ACTION_ALARM_TICK)
                .setClass(context, MikuMikuRefreshAlarmReceiver.class);
        // The action, target class and request code 0 are the same every time, so the same
        // PendingIntent comes back (updated by FLAG_UPDATE_CURRENT), and setting an alarm with it
        // replaces any pending tick instead of adding a second one.
        pendingIntent = PendingIntent
                .getBroadcast(context,
                        0,
                        nextAction,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // The static AlarmManager is gone after the process was restarted
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        confirmNextCall(
                SystemClock.elapsedRealtime() + timestamp,
                pendingIntent
        );

    }

    public static void setupMikuMikuRefresh(Context context) {
        if(mikuMikuRefreshSet) return;
        mikuMikuRefreshSet = true;

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent nextAction = new Intent(Constants.ACTION_ALARM_TICK)
                .setClass(context, MikuMikuRefreshAlarmReceiver.class);
        pendingIntent = PendingIntent
                .getBroadcast(context,
                        0,
                        nextAction,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        confirmNextCall(
                SystemClock.elapsedRealtime(),
                pendingIntent
        );

    }

    /**
     * Both branches use ELAPSED_REALTIME_WAKEUP, so the time counts from boot and the alarm wakes
     * the device; from API 23, setExactAndAllowWhileIdle also lets the tick fire while the device
     * is idle in Doze.
     */
    private static void confirmNextCall(long timestamp, PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, timestamp, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, timestamp, pendingIntent);
        }
    }

}
