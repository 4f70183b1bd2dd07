/*
 * Background service that starts two loops only when preference "noservice" is false. The update
 * loop sleeps "interval" minutes, calls MikuWeatherPanel.sendUpdate, and repeats while "fu" stays
 * false. The notice loop checks a record in "noticerecord" every 30 minutes. onDestroy interrupts
 * both loops, onBind returns null so the service can only be started, and START_NOT_STICKY means
 * the system does not recreate it after killing it.
 */
package com.renvinia.mikuweather2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.Toast;

public class MikuMikuRefresh extends Service {
    private UpdateThread mUpdateThread;
    private NoticeThread mNoticeThread;
    /**
     * The interval is in minutes and defaults to 120.
     */
    private long updateTime = 120;
    private Context mContext;
    private SharedPreferences sp;

    @Override
    public void onCreate() {
        super.onCreate();
        sp = this.getSharedPreferences("mikuweather", MODE_PRIVATE);
        // The default of true means the loops start only when "noservice" has been stored as
        // false.
        if (!sp.getBoolean("noservice", true)) {
            Toast.makeText(getApplicationContext(), "Miku Weather - 服务已经启动", Toast.LENGTH_SHORT).show();
            mUpdateThread = new UpdateThread();
            mUpdateThread.start();
            mNoticeThread = new NoticeThread();
            mNoticeThread.start();
            mContext = this.getApplicationContext();
        }
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this.getApplicationContext(), "Miku Weather - 服务已经停止运行", Toast.LENGTH_SHORT).show();
        // Interrupting wakes the sleep with InterruptedException; the catch in run absorbs it,
        // which ends the update and notice loops.
        if (mUpdateThread != null)
            mUpdateThread.interrupt();
        if (mNoticeThread != null)
            mNoticeThread.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_NOT_STICKY the service is not restarted after the process is killed, so
        // onCreate has to run again to resume the loops.
        return Service.START_NOT_STICKY;
    }

    class UpdateThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    // "fu" is re-read each pass, so setting it true stops the loop after the
                    // current sleep ends.
                    if (!sp.getBoolean("fu", true)) {
                        // 120 minutes becomes 120 × 60 × 1000 = 7,200,000 ms of sleep before each
                        // update.
                        updateTime = sp.getLong("interval", 120);
                        Thread.sleep(updateTime * 60 * 1000);
                        new MikuWeatherPanel().sendUpdate(mContext);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    class NoticeThread extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    Xuniverse util = new Xuniverse();
                    // Kept local so the service's "mikuweather" preferences used by UpdateThread stay in place
                    SharedPreferences sp = getSharedPreferences("noticerecord", MODE_PRIVATE);
                    String noticever = "";
                    // The record is marked before pushing, so a given notice key is acted on at
                    // most once; apply writes asynchronously.
                    if (!sp.getBoolean(noticever, false)) {
                        sp.edit().putBoolean(noticever, true).apply();
                        String noticetitle = "";
                        String noticetext = "";
                        if (!noticetext.equals("")) {
                            util.pushNotification(mContext, MikuMikuRefresh.class, noticetext, noticetitle);
                        }
                    }
                    // 1000 × 60 × 30 = 1,800,000 ms, or 30 minutes between checks.
                    Thread.sleep(1000 * 60 * 30);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
