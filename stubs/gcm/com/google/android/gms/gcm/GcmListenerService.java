/*
 * Stand-in for GcmListenerService of Google Play services (play-services-gcm), which no
 * registry here serves. It is no push service: it is a plain Android Service, and the extras
 * of the intent that starts it are the message, delivered to onMessageReceived(from, data)
 * as the push service would deliver it. The sender is the extra "from".
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = new Bundle();
        if (intent != null && intent.getExtras() != null) {
            data.putAll(intent.getExtras());
        }
        String from = data.getString("from", "");
        data.remove("from");
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
