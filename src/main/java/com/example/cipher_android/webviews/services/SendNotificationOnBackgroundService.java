package com.example.cipher_android.webviews.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Started with startForegroundService by MainActivity. "SEND_NOTIFICATION" posts the push
 * notification (extras "title", "subtitle") "delay" seconds later; "INIT_BACKGROUND_SERVICE" only
 * brings the service to the foreground.
 */
public class SendNotificationOnBackgroundService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationService notificationService = new NotificationService(this);
        String title = intent.getStringExtra("title");
        String subtitle = intent.getStringExtra("subtitle");

        // startForegroundService requires startForeground at once. Its channel has low importance,
        // so it shows quietly until the push notification later takes its id 1.
        startForeground(1, notificationService.sendLowImportantNotification(title, subtitle));

        if ("SEND_NOTIFICATION".equals(intent.getAction())) {
            handler.postDelayed(() -> notificationService.sendPushNotification(title, subtitle),
                    intent.getIntExtra("delay", 0) * 1000L);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
