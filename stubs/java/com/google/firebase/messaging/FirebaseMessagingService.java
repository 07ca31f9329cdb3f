/*
 * Stand-in for Firebase Cloud Messaging's receiving service (a Google push service, not rebuilt here).
 * A plain Service: whoever delivers a push hands it to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
