package com.example.cipher_android.webviews.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.example.cipher_android.MainActivity;
import com.example.cipher_android.R;

/**
 * Both methods post with notification id 1, so each new notification replaces whichever one is
 * showing.
 */
public class NotificationService {
    private static final String TAG = NotificationService.class.getSimpleName();
    private Context context;

    public NotificationService(Context context) {
        this.context = context;
    }

    public Notification sendPushNotification(String title, String message){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // importance stays 0 only below API 24. The channel is created only on API 26+, where it
        // is already IMPORTANCE_HIGH.
        int importance = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_HIGH;
            Log.d(TAG, "android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N");
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.d(TAG, "android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O");
            // A channel's importance is fixed at first creation. Recreating "channel-03" with
            // another value does not raise it.
            notificationManager.createNotificationChannel(new NotificationChannel("channel-03", "Channel Name", importance));
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this.context, "channel-03")
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentTitle(title)
                        .setContentText(message).setAutoCancel(true);

        Intent resultIntent = new Intent(this.context, MainActivity.class);
        // Create the TaskStackBuilder and add the intent, which inflates the back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
        stackBuilder.addNextIntent(resultIntent);
        // Get the PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        Notification notification = builder.build();

        int id = 1; //some unique ID which u can use to destroy the notification
        notificationManager.notify(id, notification);
        return notification;
    }

    public Notification sendLowImportantNotification(String title, String message){
        int id = 1; //some unique ID which u can use to destroy the notification
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // importance stays 0 only below API 24. On API 26+ the channel's low importance wins over
        // setPriority and setSound below.
        int importance = 0;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_LOW;
            Log.d(TAG, "android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N");
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.d(TAG, "android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O");
            notificationManager.createNotificationChannel(new NotificationChannel("channel-04", "Channel Name Low", importance));
        }

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this.context, "channel-04")
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setAutoCancel(true);

        Intent resultIntent = new Intent(this.context, MainActivity.class);
        // Create the TaskStackBuilder and add the intent, which inflates the back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this.context);
        stackBuilder.addNextIntent(resultIntent);
        // Get the PendingIntent containing the entire back stack
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        Notification notification = builder.build();
        notificationManager.notify(id, notification);
        return notification;
    }
}
