/*
 * Builds the ongoing, silent notification shown during screen recording. Tapping it brings
 * StreamActivity to the front.
 */
package com.soltania.live.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.soltania.live.R;
import com.soltania.live.activity.StreamActivity;

public class Notifications {
    public static Notification getNotification(Context context) {
        Intent intent = new Intent(context, StreamActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing StreamActivity instance instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The mask keeps the low 28 bits of the current time, which always gives a non-negative
        // int, so successive calls usually get different request codes. For example, low bits of
        // 0x1234567 give 19088743.
        int requestCode = (int)(System.currentTimeMillis() & 0xfffffff);
        // Lollipop and later use the white notification icon; older versions fall back to the
        // launcher icon.
        int icon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_notification_white : R.drawable.ic_launcher;

        // FLAG_CANCEL_CURRENT cancels any matching pending intent before this one is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // On API 26 and later, the notification shows only if a channel with this id has been
        // created.
        return  new NotificationCompat.Builder(context, "screen_recording_youtube")
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(context.getString(R.string.notification_screen_rec_text))
                .setSound(null)
                .setOngoing(true)
                .setGroup("screen_recording_youtube_group")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
                .setContentIntent(pendingIntent)
                .build();
    }
}
