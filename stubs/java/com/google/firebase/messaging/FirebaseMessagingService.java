// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (not served in a version that
// fits this code): turns message and new-token intents into onMessageReceived / onNewToken calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Like the real service, the callbacks run on a worker thread, as they may block on the
     * network.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (intent != null) {
                    String action = intent.getAction();
                    if (ACTION_MESSAGING_EVENT.equals(action)) {
                        Bundle extras = intent.getExtras();
                        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
                    } else if (ACTION_NEW_TOKEN.equals(action)) {
                        onNewToken(intent.getStringExtra("token"));
                    }
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
