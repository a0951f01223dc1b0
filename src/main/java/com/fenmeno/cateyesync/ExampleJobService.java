/*
 * Keeps a Bluetooth scan for lights running. Each job start runs one scan at once when Bluetooth
 * is on. A Timer then repeats a service scan every 10 seconds while the "isLightsBattery"
 * preference is true. The Timer is replaced on each start and cancelled when the service is
 * destroyed.
 */
package com.fenmeno.cateyesync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Timer;
import java.util.TimerTask;

public class ExampleJobService extends JobService {
    private Common common;
    private Timer timer;
    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O, a minimal-importance channel is created and the service is put in the
        // foreground, with notification id 1, as soon as it is created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel("channel_battery", getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this,"channel_battery")
                    .setAutoCancel(true)
                    .build();

            startForeground(1,notification);
        }
    }

    @Override
    public  boolean onStartJob(JobParameters params) {
        common = (Common) this.getApplication();
        common.init();
        if (common.btEnable) {
            common.startScanByBleScanner();
        }

        // A new start replaces the previous timer, and destroying the service cancels it.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // 周期的に処理したい内容
                SharedPreferences prefs = getBaseContext().getSharedPreferences("DataSave", MODE_PRIVATE);
                // The flag is read on every tick, so a change to it takes effect within 10 seconds
                // without restarting the job.
                boolean isLightsBattery = prefs.getBoolean("isLightsBattery", false);
                if(isLightsBattery){
                    if (common.btEnable) {
                        common.startScanByBleScannerForService();
                    }

                }
            }

        }, 0, 10000);

        // The job is reported done at once, and scanning continues through the Timer.
        return false;
    }



    @Override
    public boolean onStopJob(JobParameters params) {
        // Both false values ask that the job not be rescheduled.
        jobFinished(params, false);
        return false;
    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        super.onDestroy();
    }


}
