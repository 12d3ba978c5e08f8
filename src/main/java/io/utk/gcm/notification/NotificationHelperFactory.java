/*
 * Shows pushes as system notifications. create prepares the channel on Android 8 and later and
 * returns a NotificationHelper bound to the application context. showNotification then builds the
 * notification on that channel, optionally with subtitle and avatar, and posts it under the
 * caller's id. The avatar download blocks, so showNotification belongs on a background thread.
 */
package io.utk.gcm.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;

import com.bumptech.glide.Glide;

import io.utk.creator.skin.R;
import io.utk.util.LogUtils;

/**
 * Makes the helper that shows a push as a system notification.
 */
public class NotificationHelperFactory {

    /**
     * Used both to create the channel and to post each notification; on Android 8 and later a
     * notification is only shown on a channel that exists.
     */
    private static final String CHANNEL_ID = "utk_notifications";

    /**
     * On Android 8 and later the app's notification channel is created first.
     */
    public static NotificationHelper create(Context context) {
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not make a second one, so create may
            // run before every notification.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    appContext.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The application context keeps the helper from holding on to an activity.
        return new NotificationHelper(appContext);
    }

    public static class NotificationHelper {

        private final Context context;

        NotificationHelper(Context context) {
            this.context = context;
        }

        /**
         * Builds and shows the notification; tapping it starts the given intent. The avatar is
         * loaded on the calling (background) thread; a notification whose avatar fails to load
         * is shown without it. A new notification replaces the shown one with the same id.
         */
        public void showNotification(int eventType, String title, String body, String subtitle,
                                     String avatarUrl, Intent intent, int notificationId) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists only from API 23, hence the version check.
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher_actionbar)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setCategory(eventType == 6 ? NotificationCompat.CATEGORY_MESSAGE : NotificationCompat.CATEGORY_SOCIAL)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, notificationId, intent, flags));
            // An empty subtitle or avatar link just leaves that part out.
            if (!TextUtils.isEmpty(subtitle)) {
                builder.setSubText(subtitle);
            }
            if (!TextUtils.isEmpty(avatarUrl)) {
                try {
                    // submit().get() waits for the download. Glide refuses it on the main thread,
                    // and the catch turns that into a notification without an avatar.
                    Bitmap avatar = Glide.with(context).asBitmap().load(avatarUrl).submit().get();
                    builder.setLargeIcon(avatar);
                } catch (Exception e) {
                    LogUtils.log(NotificationHelperFactory.class, "Failed to load notification avatar " + avatarUrl, e);
                }
            }
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        }
    }
}
