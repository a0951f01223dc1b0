// Stand-in for Firebase's FirebaseInstanceIdService, because Firebase Cloud Messaging (Google Play
// services and Google's servers) can't be had here. Starting the service stands for the push host
// announcing a new token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when the service is started; subclasses read the new token here. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
