/*
 * Each job start hands the fixed address and the local file name "latest.json" to HttpGetTask,
 * then returns false so the job is reported done right away.
 */
package com.fenmeno.cateyesync;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class GetJsonJobService extends JobService {
    private static final String fileName = "latest.json";
    private static String url = "https://www.vendor.example/software/nwl/latest.json";
    @Override
    public  boolean onStartJob(JobParameters params) {
        Common common = (Common) this.getApplication();
        common.init();
        new HttpGetTask(common.getContext()).execute(url,fileName);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        jobFinished(params, false);
        return false;
    }
}
