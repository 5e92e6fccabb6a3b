/*
 * Shows the labels of all launchable activities, grouped by package and ordered by package name,
 * and keeps the list current as packages come and go. onCreate registers the receiver, makes this
 * activity the static package listener and queues a full load. Each load queries the package
 * manager on a WorkerPool thread, then hands its result to the UI thread, which replaces that
 * package's rows. A removal drops rows at once and bumps a counter, so a load that began before
 * the removal cannot bring the rows back. onDestroy clears the listener, unregisters the receiver
 * and stops the pool.
 */
package fenvitro.kekalauncher.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import fenvitro.kekalauncher.R;
import fenvitro.kekalauncher.monitor.PackageChangedReceiver;
import fenvitro.kekalauncher.monitor.PackageListener;
import fenvitro.kekalauncher.workers.WorkerPool;

/**
 * Lists the launchable activities of the installed packages and follows the package broadcasts.
 */
public final class MainActivity extends ListActivity implements PackageListener {
    private final PackageChangedReceiver receiver = new PackageChangedReceiver();
    // Each package's labels; touched on the UI thread only.
    private final Map<String, List<String>> rows = new TreeMap<>();
    // Per package, the removal count at its last removal: a load begun before it must not bring
    // the rows back.
    private final Map<String, Integer> removedAt = new HashMap<>();
    /**
     * Total removals since creation; it only grows and is compared against the count each load
     * captured at its start.
     */
    private int removals;
    private WorkerPool workerPool;
    private ArrayAdapter<String> adapter;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        setListAdapter(adapter);
        // Two workers mean two loads can finish in either order, so queue order alone does not
        // decide which result is kept.
        workerPool = new WorkerPool(2);
        registerReceiver(receiver, PackageChangedReceiver.createIntentFilter());
        // The same receiver is registered under both filters; the single unregisterReceiver in
        // onDestroy removes both registrations.
        registerReceiver(receiver, PackageChangedReceiver.createBulkIntentFilter());
        PackageChangedReceiver.setListener(this);
        // A null name queries every package and fills the whole list.
        load(null);
    }
    @Override
    protected final void onDestroy() {
        // The listener is static, so it is cleared here; otherwise package events could keep
        // reaching this destroyed activity.
        PackageChangedReceiver.setListener(null);
        unregisterReceiver(receiver);
        workerPool.shutdown();
        super.onDestroy();
    }
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.title_settings);
        return true;
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The settings entry is the menu's only item.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }
    @Override
    public final void onPackageAdded(String packageName) {
        load(packageName);
    }
    @Override
    public final void onPackageChanged(String packageName) {
        load(packageName);
    }
    @Override
    public final void onPackageRemoved(String packageName) {
        // Pre-increment: the first removal records 1, while a load begun earlier captured 0, and 1
        // <= 0 fails, so that load's rows are dropped.
        removedAt.put(packageName, ++removals);
        rows.remove(packageName);
        show();
    }

    // Loads one package's launchable activities, or all with a null name, in place of their rows.
    private void load(final String packageName) {
        // Read on the UI thread before the task is queued, so it marks which removals happened
        // before this load started.
        final int removalsAtStart = removals;
        final PackageManager packageManager = getPackageManager();
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(packageName);
        workerPool.tasks.add(() -> {
            final Map<String, List<String>> found = new HashMap<>();
            // A package with no launchable activity left loses its rows.
            if(packageName != null) {
                found.put(packageName, new ArrayList<>());
            }
            // setPackage narrows the query to one package; with a null name the query covers all
            // packages.
            for(ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
                List<String> labels = found.get(resolveInfo.activityInfo.packageName);
                if(labels == null) {
                    labels = new ArrayList<>();
                    found.put(resolveInfo.activityInfo.packageName, labels);
                }
                labels.add(resolveInfo.loadLabel(packageManager).toString());
            }
            // The rows and the adapter change only on the UI thread, so the worker hands over its
            // result instead of touching them.
            runOnUiThread(() -> {
                for(Map.Entry<String, List<String>> entry : found.entrySet()) {
                    final Integer removedAtPackage = removedAt.get(entry.getKey());
                    // Example: a load starts with removals at 3, then the package is removed and
                    // records 4; 4 <= 3 fails and the stale rows are skipped. A load begun after
                    // that captures 4, and 4 <= 4 lets its rows in.
                    if(removedAtPackage == null || removedAtPackage <= removalsAtStart) {
                        // put replaces the whole list, so an activity that has gone since the last
                        // load disappears from the rows.
                        rows.put(entry.getKey(), entry.getValue());
                    }
                }
                show();
            });
            return true;
        });
    }
    private void show() {
        // The adapter is rebuilt in full: packages follow the TreeMap's name order, and labels
        // keep the query's order within a package.
        adapter.clear();
        for(List<String> labels : rows.values()) {
            adapter.addAll(labels);
        }
    }
}
