package fenvitro.kekalauncher.activities;

import android.app.Activity;
import android.os.Bundle;

import fenvitro.kekalauncher.settings.SettingsFragment;

/**
 * Hosts the settings screen.
 */
public final class SettingsActivity extends Activity {
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On re-creation the fragment manager restores the fragment itself.
        if(savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
