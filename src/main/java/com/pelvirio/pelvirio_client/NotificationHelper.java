package com.pelvirio.pelvirio_client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Attendance reminder notifications of the morning and evening alarms. Tapping one opens the app.
 */
public class NotificationHelper {

    /**
     * buildNotification posts to this channel; on API 26 and later it must exist first, or nothing
     * is shown.
     */
    static final String CHANNEL_ID = "AttendanceReminderChannel";

    /**
     * Channels exist only from API 26 onward; creating an existing channel again only updates it.
     */
    public static void createChannel(Context context, String description) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Attendance Reminder", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(description);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    public static Notification buildNotification(Context context, String text) {
        Intent intent = new Intent(context, MainActivityLaunch.class);
        // Request code 0 and the same intent give every notification one shared PendingIntent; API
        // 31 and later require stating mutability.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // PRIORITY_HIGH applies below API 26, where the channel's importance is not used.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }
}
