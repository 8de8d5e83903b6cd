package com.valdanex.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.valdanex.ui.activities.Foreground;
import com.valdanex.ui.activities.MainActivity;
import com.valdanex.util.VersionChecks;

/**
 * Receives push messages: shown as a banner in the page while the app is in the foreground, as a
 * system notification that opens MainActivity otherwise.
 */
public class MessageListenerService extends GcmListenerService {
    private static final String CHANNEL_ID = "messages";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Notification notification = new Notification(data.getString("message"));
        if (Foreground.isForeground()) {
            MainActivity.postNotification(notification);
        } else {
            showSystemNotification(notification);
        }
    }

    private void showSystemNotification(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationManager.notify((int) System.currentTimeMillis(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(VersionChecks.getNotificationIcon())
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notification.getMessage())
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build());
    }
}
