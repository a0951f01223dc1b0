/*
 * Runs as a scheduled job that initialises Common, starts a BLE scanner scan when Bluetooth is
 * enabled, and then calls common.checkDeviceOff every 2000 ms. The Timer fires on its own thread,
 * and each tick is posted to a Handler created in onStartJob, so checkDeviceOff runs on that
 * thread's looper. onDestroy cancels the timer.
 */
package com.fenmeno.cateyesync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

public class CheckDeviceJobService extends JobService {

    private Common common;
    private Timer timer;

    @Override
    public boolean onStartJob(JobParameters params) {
        common = (Common) this.getApplication();
        common.init();

        if(common.btEnable){
            common.startScanByBleScanner();
        }

        final Handler handler = new Handler();
        // Cancels a timer left by an earlier start so that only one 2-second loop runs.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        common.checkDeviceOff();
                    }
                });
            }
        }, 0, 2000);

        // Returning false reports the job as finished, while the timer keeps firing until the next
        // start replaces it or the service is destroyed.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // jobFinished with false and a false return both ask the scheduler not to reschedule this
        // job.
        jobFinished(params, false);
        return false;
    }

    @Override
    public void onDestroy() {
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
