/*
 * Produces a low-importance ongoing notification on a single channel. From Android O up, that
 * channel is registered again on every build. The one-argument form uses the static context, or
 * UtilCode's application when that is null, and hands off to the two-argument form.
 */
package com.obratec.helper.usbpushlib.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.Utils;
import com.obratec.helper.R;

/**
 * Builds the ongoing notifications the foreground push services show, on one channel.
 */
public class NotificationHelper {
    /**
     * Every notification built here carries this id, so all of them share the one channel created
     * below.
     */
    private static final String CHANNEL_ID = "push_stream";
    private static final String CHANNEL_NAME = "推流服务";

    /** Set by MainActivity; the application is used while it is unset. */
    public static Context context;

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final NotificationHelper INSTANCE = new NotificationHelper();

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    public Notification getDefaultNotification(String title) {
        return getDefaultNotification(context != null ? context : Utils.getApp(), title);
    }

    public Notification getDefaultNotification(Context context, String title) {
        // Channels exist only from Android 8.0 (API 26); on older systems the builder's channel id
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists leaves its importance as it is, so
            // repeating this on every build keeps one channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing keeps the user from swiping the notification away.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setOngoing(true)
                .build();
    }
}
