/*
 * Builds system notifications for push texts and removes them again. showNotification creates the
 * channel when needed, makes a tap open SplashActivity and posts the notification;
 * clearNotifications cancels all of the app's notifications at once.
 */
package de.calvivio.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.calvivio.R;
import de.calvivio.ui.SplashActivity;

public class NotificationUtils {
    private static final String CHANNEL_ID = "push";

    /**
     * Shows a push message as a notification that opens the app.
     */
    public static void showNotification(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
        Notification.Builder builder;
        // From Android O on, a notification needs a channel, so the channel is created on every
        // call; creating an existing id again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Request code 0 and an identical intent make every notification share one PendingIntent.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(open)
                .setAutoCancel(true);
        // Taking the id from the clock gives each message its own notification instead of
        // replacing the last one; the int cast keeps only the low bits, so an id may be negative.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Removes every notification the app shows.
     */
    public static void clearNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
