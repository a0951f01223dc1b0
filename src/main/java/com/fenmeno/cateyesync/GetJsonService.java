package com.fenmeno.cateyesync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started service that downloads the feed file into app-private storage each time it is started.
 */
public class GetJsonService extends Service {

    private static final String url = "https://downloads.example/software_test/nwl/latest.json";
    private static final String fileName = "latest.json";
    private static final String user = "tester";
    private static final String password = "PASSWORD_PLACEHOLDER";
    private Common common;

    @Override
    public void onCreate() {
        common = (Common) getApplication();
        common.init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HttpGetTask checkUpdate = new HttpGetTask(common.getContext());
        // Argument order is fixed: HttpGetTask reads params[0] as the URL, params[1] as the local
        // file name, and params[2] and params[3] as the user and password it logs in with.
        checkUpdate.execute(url, fileName, user, password);

        // START_STICKY lets the system recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
