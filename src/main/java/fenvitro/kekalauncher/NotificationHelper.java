/*
 * Builds and posts the app's ongoing notification, whose tap opens MainActivity, with its priority
 * read from the settings through PrefsReader. Posting always uses id 0, so a later call replaces
 * the notification already shown rather than adding a second one.
 */
package fenvitro.kekalauncher;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import fenvitro.kekalauncher.activities.MainActivity;
import fenvitro.kekalauncher.activities.PrefsReader;

/**
 * Posts the ongoing notification that opens the launcher.
 */
public final class NotificationHelper {
    public static void showNotification(final Context context) {
        final PrefsReader prefsReader = new PrefsReader(context);
        // The priority list stores its values as strings.
        final int priority = Integer.parseInt(prefsReader.getString(R.string.pref_key_notification_priority, "0"));
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), 0);
        final Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(priority)
                .build();
        final NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // SettingsFragment cancels id 0 before it shows the notification again.
        notificationManager.notify(0, notification);
    }
}
