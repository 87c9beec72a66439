/*
 * Builds the ongoing notification shown while the beacon service runs in the foreground on Android
 * 8.0 and later. It first registers a minimum-importance notification channel, then builds a
 * notification on that channel that opens HomeActivity when tapped. Callers must check the SDK
 * level themselves, because NotificationChannel does not exist below API 26.
 */
package com.teldezo.tpms.utility;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.teldezo.tpms.app.HomeActivity;
import com.teldezo.tpms.app.R;

public class NotificationUtil {
    public static final String ERROR_CHANNEL_ID = "aac.tpms.notification";
    public static final int ID_BEACON_SERVICE = 811;
    public static final int ID_ERROR = 812;

    @TargetApi(26)
    public static Notification getOreoNotification(Context context){
        final String CHANNEL_ID = "com.blu.tpms.app";
        // On API 26 and above, the channel's minimum importance decides how prominently the
        // notification appears, not the PRIORITY_MAX set on the builder below.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Beacon Service", NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);

        Intent notificationIntent = new Intent(context, HomeActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // update it, rather than create another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
        Notification status = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColorized(true)
                .setContentTitle(context.getString(R.string.foreground_service_notification_content))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .build();

        return status;
    }
}
