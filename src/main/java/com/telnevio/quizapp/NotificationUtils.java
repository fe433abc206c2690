/*
 * Posts a notification that opens a given intent, plays the default notification sound, and tells
 * whether the app's process is in the foreground. showNotificationMessage wraps the intent in a
 * PendingIntent, registers the channel on Android O and later, and posts under one fixed id; the
 * other two methods need only a Context.
 */
package com.telnevio.quizapp;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.List;

/**
 * Notification helpers for MessagingService: foreground check, sound, and posting a notification
 * that opens a given intent.
 */
public class NotificationUtils {

    /**
     * From Android O on every notification must name a channel, so this id is registered under the
     * name Messages before each post.
     */
    private static final String CHANNEL_ID = "quiz_messages";
    /**
     * One fixed id means each new message replaces the previous notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 100;

    private Context mContext;

    public NotificationUtils(Context context) {
        this.mContext = context;
    }

    /**
     * The notification shows the time it is posted; timeStamp is not used.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        // With request code 0 shared by every call, FLAG_UPDATE_CURRENT puts the newest intent's
        // extras into the existing PendingIntent, so a tap opens the latest message's data.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from Android M, hence the version check before adding it.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, flags);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering an existing channel id again does not make a second channel, so this can
            // run before every post.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.avatarpng)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Posts the same notification as the text-only overload; the image is not downloaded.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        showNotificationMessage(title, message, timeStamp, intent);
    }

    public void playNotificationSound() {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(mContext, alarmSound);
        // getRingtone returns null when nothing can play the uri, and then no sound is made.
        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * True unless this package's process has foreground importance.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            // Only a process named exactly like the package counts, so another process of the app
            // in the foreground does not.
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(processInfo.processName)) {
                return false;
            }
        }
        return true;
    }
}
