/*
 * Robolectric tests drive MainActivity with real package broadcasts against a shadow package
 * manager. The only app added is a fake "Notes" app with one launcher activity. Loads run on
 * worker threads, so awaitRows polls the list, idling the main looper on each pass, until the
 * expected labels show up. broadcast sends an intent and runs whatever it queued on the main
 * thread.
 */
package fenvitro.kekalauncher.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import fenvitro.kekalauncher.monitor.PackageChangedReceiver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String NOTES = "com.example.notes";
    private static final String LIST = Intent.EXTRA_CHANGED_PACKAGE_LIST;
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private final ShadowPackageManager packages = shadowOf(controller.get().getPackageManager());

    @After
    public void destroy() {
        controller.destroy();
    }

    @Test
    public void listsLaunchableAppsAndFollowsPackageBroadcasts() throws Exception {
        controller.setup();
        // At first only the app's own launcher activity is launchable.
        awaitRows("Keka Launcher");
        install();
        broadcast(intent(Intent.ACTION_PACKAGE_ADDED));
        // Notes comes first because rows follow package names, and "com.example.notes" sorts
        // before the launcher's own package.
        awaitRows("Notes", "Keka Launcher");
        // The bulk broadcast names its packages in the changed-package-list extra rather than in a
        // package URI.
        broadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE).putExtra(LIST, new String[] {NOTES}));
        awaitRows("Keka Launcher");
        broadcast(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE).putExtra(LIST, new String[] {NOTES}));
        awaitRows("Notes", "Keka Launcher");
        // The package leaves the package manager before the broadcast, so later loads no longer
        // find it.
        packages.removePackage(NOTES);
        broadcast(intent(Intent.ACTION_PACKAGE_REMOVED));
        awaitRows("Keka Launcher");

        // Item 0 is the menu's only entry, the settings entry.
        shadowOf(controller.get()).clickMenuItem(0);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadsReplaceAPackagesRowsAndRemovalWinsOverARunningLoad() throws Exception {
        install();
        controller.setup();
        // An update: its loads may finish in any order.
        broadcast(intent(Intent.ACTION_PACKAGE_REMOVED));
        broadcast(intent(Intent.ACTION_PACKAGE_ADDED));
        broadcast(intent(Intent.ACTION_PACKAGE_REPLACED));
        awaitRows("Notes", "Keka Launcher");

        // CHANGED queues a load whose result is posted to the main looper once the worker
        // finishes.
        broadcast(intent(Intent.ACTION_PACKAGE_CHANGED));
        // The load's result waits on the UI thread when the removal arrives.
        for(int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Up to 500 passes of 10 ms, about 5 s, waiting for the looper to stop being idle.
            Thread.sleep(10);
        }
        // Called directly, unlike broadcast(), which would idle the looper and so apply the
        // waiting load result first.
        new PackageChangedReceiver().onReceive(controller.get(), intent(Intent.ACTION_PACKAGE_REMOVED));
        awaitRows("Keka Launcher");
    }

    private void install() {
        final ComponentName component = new ComponentName(NOTES, NOTES + ".Main");
        packages.addActivityIfNotPresent(component).nonLocalizedLabel = "Notes";
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(component, filter);
    }

    private static Intent intent(String action) {
        // Package broadcasts name their package in a "package:" URI.
        return new Intent(action, Uri.parse("package:" + NOTES));
    }

    private void broadcast(Intent intent) {
        controller.get().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the workers' loads to reach the list. */
    private void awaitRows(String... expected) throws InterruptedException {
        // Up to 500 tries 10 ms apart, roughly 5 s, before the final assertion reports the
        // difference.
        for(int i = 0; i < 500 && !rows().equals(Arrays.asList(expected)); i++) {
            Thread.sleep(10);
        }
        assertEquals(Arrays.asList(expected), rows());
    }

    private List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = controller.get().getListView();
        final List<String> rows = new ArrayList<>();
        for(int i = 0; i < list.getCount(); i++) {
            rows.add((String) list.getItemAtPosition(i));
        }
        return rows;
    }
}
