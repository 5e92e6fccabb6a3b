/*
 * Shows the preference screen and, while resumed, listens for preference changes so it can refresh
 * the notification. When the view is created, it disables the priority entry below Jelly Bean and
 * disables the usage statistics entry when no activity resolves its intent. The listener is
 * registered in onResume and removed in onPause, so changes made while paused are not seen. A
 * change to either notification key cancels notification 0 and shows it again only if the
 * notification preference is on.
 */
package fenvitro.kekalauncher.settings;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fenvitro.kekalauncher.R;
import fenvitro.kekalauncher.NotificationHelper;
import fenvitro.kekalauncher.activities.PrefsReader;

public final class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Keys are kept as string resources; findPreference gives null for an unknown key, and callers
     * dereference the result directly, so the keys must exist in the preferences XML.
     */
    private Preference findPreferenceByResource(int resId) {
        return findPreference(getString(resId));
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded here, because onCreateView looks them up before the list
        // is built.
        addPreferencesFromResource(R.xml.preferences);
    }
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Notification priority is an API 16 feature, so the entry stays visible but disabled on
        // older versions.
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.JELLY_BEAN) {
            findPreferenceByResource(R.string.pref_key_notification_priority)
                    .setEnabled(false);
        }
        // Only enable the usage statistics entry if something can handle its intent.
        final Preference usageStatsPreference = findPreferenceByResource(R.string.pref_key_modify_usage_statistics);
        final Context context = usageStatsPreference.getContext();
        // The intent comes from the preference definition; resolveActivity returns null when no
        // installed activity handles it, and the entry is then greyed out.
        final Intent intent = usageStatsPreference.getIntent();
        final PackageManager packageManager = context.getPackageManager();
        final boolean disabled = intent.resolveActivity(packageManager) == null;
        usageStatsPreference.setEnabled(!disabled);
        // The entries are adjusted before the superclass builds the view from them.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public final void onPause() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
        // Paired with the registration in onResume so the fragment gets no callbacks while paused.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
    @Override
    public final void onResume() {
        super.onResume();
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        SharedPreferences sharedPreferences = preferenceScreen.getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A change can be reported while the fragment is not attached to an activity; it is then
        // ignored.
        Activity activity = getActivity();
        if(activity != null) {
            PrefsReader prefsReader = new PrefsReader(activity);
            if(key.equals(getString(R.string.pref_key_notification))
                    || key.equals(getString(R.string.pref_key_notification_priority))) {
                NotificationManager notificationManager = (NotificationManager) activity
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancelling and then showing again lets a new priority take effect, and turning
                // the notification off leaves it cancelled.
                notificationManager.cancel(0);
                // Reads the stored value, defaulting to off when it was never set.
                if(prefsReader.getBoolean(R.string.pref_key_notification, false)) {
                    NotificationHelper.showNotification(activity);
                }
            }
        }
    }
}
