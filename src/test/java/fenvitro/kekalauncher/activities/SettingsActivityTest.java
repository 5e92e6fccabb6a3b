/*
 * Robolectric tests for the settings screen, reached through the PreferenceFragment that
 * SettingsActivity places in the content view. Checking the notification box or changing the
 * priority list stores the value, and the shadow NotificationManager shows whether id 0 was
 * posted, reposted or cancelled. A further test checks that the usage-statistics entry is enabled
 * only when some activity resolves the usage-access settings intent.
 */
package fenvitro.kekalauncher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import fenvitro.kekalauncher.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Activity activity = Robolectric.setupActivity(SettingsActivity.class);
    private final ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));

    @Test
    public void showsTheEntriesAndTurningTheNotificationOnPostsIt() {
        // The preference list holds exactly three entries.
        assertEquals(3, activity.<ListView>findViewById(android.R.id.list).getCount());
        ((CheckBoxPreference) preference(activity, R.string.pref_key_notification)).setChecked(true);
        final Notification notification = notifications.getNotification(0);
        // No priority has been stored yet, so the default "0" applies.
        assertEquals(Notification.PRIORITY_DEFAULT, notification.priority);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The content intent saved in the PendingIntent targets MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void priorityChangeRepostsTheNotificationAndTurningItOffCancelsIt() {
        final CheckBoxPreference notification = (CheckBoxPreference) preference(activity, R.string.pref_key_notification);
        final ListPreference priority = (ListPreference) preference(activity, R.string.pref_key_notification_priority);
        notification.setChecked(true);
        // "2" parses to 2, which is PRIORITY_MAX, and the notification is posted again under the
        // same id 0.
        priority.setValue("2");
        assertEquals(Notification.PRIORITY_MAX, notifications.getNotification(0).priority);
        notification.setChecked(false);
        // Unchecking the box cancels id 0.
        assertNull(notifications.getNotification(0));
        priority.setValue("-2");
        // With the notification off, a priority change posts nothing.
        assertEquals(0, notifications.size());
    }

    @Test
    public void usageStatisticsEntryIsEnabledOnlyWhenSomethingOpensIt() {
        assertFalse(preference(activity, R.string.pref_key_modify_usage_statistics).isEnabled());
        final ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = resolveInfo.activityInfo.name = "com.example.settings";
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), resolveInfo);
        // The resolve info is added after the first screen was built, so a fresh activity is set
        // up to see it.
        final Activity reopened = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(preference(reopened, R.string.pref_key_modify_usage_statistics).isEnabled());
    }

    private static Preference preference(Activity activity, int keyResId) {
        // The fragment is found by the container id that SettingsActivity replaces, and the
        // preference by its key string.
        return ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(activity.getString(keyResId));
    }
}
