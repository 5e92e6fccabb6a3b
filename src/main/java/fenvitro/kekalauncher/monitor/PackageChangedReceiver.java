/*
 * Turns system package broadcasts into calls on one static PackageListener, mapping each action to
 * added, changed or removed. Single-package actions carry the name in a "package:" data URI, while
 * bulk actions carry a string array extra, which is why two separate filters are built. Broadcasts
 * that arrive before a listener is set are held in a static queue. A one-shot alarm then re-sends
 * a private delayed broadcast to this receiver every 500 ms until a listener exists. At that point
 * the queue is drained in arrival order, with the current intent last.
 */
package fenvitro.kekalauncher.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class PackageChangedReceiver extends BroadcastReceiver {
    /**
     * The single-package actions name their package in the data URI, so this filter requires the
     * "package" scheme to match them.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PACKAGE_ADDED);
        intentFilter.addAction(PACKAGE_CHANGED);
        intentFilter.addAction(PACKAGE_REMOVED);
        intentFilter.addAction(PACKAGE_REPLACED);
        intentFilter.addDataScheme("package");
        return intentFilter;
    }
    /**
     * The bulk actions carry no data, so a filter with the package scheme would never match them.
     */
    public static IntentFilter createBulkIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(EXTERNAL_APPLICATIONS_AVAILABLE);
        intentFilter.addAction(EXTERNAL_APPLICATIONS_UNAVAILABLE);
        // The suspension broadcasts exist only from API 24, so they are added only on those
        // versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentFilter.addAction(PACKAGES_SUSPENDED);
            intentFilter.addAction(PACKAGES_UNSUSPENDED);
        }
        return intentFilter;
    }

    private static final String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";
    private static final String PACKAGE_CHANGED = "android.intent.action.PACKAGE_CHANGED";
    private static final String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";
    private static final String PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";
    private static final String EXTERNAL_APPLICATIONS_AVAILABLE = "android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE";
    private static final String EXTERNAL_APPLICATIONS_UNAVAILABLE = "android.intent.action.EXTERNAL_APPLICATIONS_UNAVAILABLE";
    private static final String PACKAGES_SUSPENDED = "android.intent.action.PACKAGES_SUSPENDED";
    private static final String PACKAGES_UNSUSPENDED = "android.intent.action.PACKAGES_UNSUSPENDED";

    /**
     * Codes passed to dispatchPackages to choose which listener method to call.
     */
    private static final int DISPATCH_INSTALLED = 0;
    private static final int DISPATCH_CHANGED = 1;
    private static final int DISPATCH_UNINSTALLED = 2;

    /**
     * Private action of the alarm broadcast; it carries no package and only prompts onReceive to
     * drain the queue.
     */
    private final static String ACTION_DELAYED = "ActionDelayed";
    /**
     * Static so that queued intents outlive a single onReceive call; it keeps real broadcasts in
     * arrival order while no listener is set.
     */
    private static final List<Intent> pendingIntents = new ArrayList<>(2);

    /**
     * A null array, such as a bulk intent without the package-list extra, dispatches nothing, and
     * an unknown action code calls no listener method.
     */
    private static void dispatchPackages(int action, String... packages) {
        if(packages != null) {
            for(String p : packages) {
                // Only a trailing space triggers trimming, for example "com.example.app " becomes
                // "com.example.app"; trim then also strips any leading whitespace.
                if(p.charAt(p.length() - 1) == ' ') {
                    p = p.trim();
                }
                switch (action) {
                    case DISPATCH_INSTALLED:
                        listener.onPackageAdded(p);
                        break;
                    case DISPATCH_CHANGED:
                        listener.onPackageChanged(p);
                        break;
                    case DISPATCH_UNINSTALLED:
                        listener.onPackageRemoved(p);
                        break;
                }
            }
        }
    }
    /**
     * Added, available and unsuspended count as installed; removed, unavailable and suspended
     * count as uninstalled; changed and replaced count as changed. For "package:com.example.app"
     * the scheme-specific part is "com.example.app".
     */
    private static void handleIntent(final Intent intent) {
        final String action = intent.getAction();
        // A switch on a null String throws, so callers must pass an intent with an action;
        // onReceive checks this first.
        switch (action) {
            case PACKAGE_ADDED: {
                Uri uri = intent.getData();
                String packageName = uri.getSchemeSpecificPart();
                dispatchPackages(DISPATCH_INSTALLED, packageName);
                break;
            }
            case PACKAGES_UNSUSPENDED:
            case EXTERNAL_APPLICATIONS_AVAILABLE: {
                String[] packageGroup = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                dispatchPackages(DISPATCH_INSTALLED, packageGroup);
                break;
            }
            case PACKAGE_REMOVED: {
                Uri uri = intent.getData();
                String packageName = uri.getSchemeSpecificPart();
                dispatchPackages(DISPATCH_UNINSTALLED, packageName);
                break;
            }
            case PACKAGES_SUSPENDED:
            case EXTERNAL_APPLICATIONS_UNAVAILABLE: {
                String[] packageGroup = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                dispatchPackages(DISPATCH_UNINSTALLED, packageGroup);
                break;
            }
            case PACKAGE_CHANGED:
            case PACKAGE_REPLACED: {
                Uri uri = intent.getData();
                String packageName = uri.getSchemeSpecificPart();
                dispatchPackages(DISPATCH_CHANGED, packageName);
                break;
            }
            // The delayed broadcast has nothing to dispatch, because onReceive already drained the
            // queue before this point.
            case ACTION_DELAYED:
                break;
            default: {
                Log.w("PackageChangedReceiver", "Received action without reaction: " + action);
                break;
            }
        }
    }
    /**
     * One listener shared by every receiver instance; setting a new one replaces the old, and null
     * sends incoming broadcasts back to the queue.
     */
    private static PackageListener listener;
    public static void setListener(final PackageListener listener) {
        PackageChangedReceiver.listener = listener;
    }
    @Override
    public void onReceive(Context context, final Intent intent) {
        final String action = intent.getAction();
        if(action == null) {
            Log.w("PackageChangedReceiver", "Received a Intent with no action.");
            return;
        }
        // No listener yet: keep the intent and retry shortly through an alarm.
        if(listener == null) {
            // The alarm's own intent is not queued, so only real package broadcasts are replayed.
            if(!ACTION_DELAYED.equals(action)) {
                pendingIntents.add(intent);
            }
            // The same request code and an equal intent give a matching PendingIntent, and setting
            // an alarm for it replaces any earlier one, so only one retry is pending at a time.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(ACTION_DELAYED, null,
                    context, PackageChangedReceiver.class), PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device, so the retry may wait until it is awake.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, pendingIntent);
            return;
        }
        // With nothing queued, a delayed broadcast reaches handleIntent and does nothing.
        if(pendingIntents.isEmpty()) {
            handleIntent(intent);
        } else {
            // The current intent goes to the end so that older queued broadcasts are handled
            // first.
            if(!ACTION_DELAYED.equals(action)) {
                pendingIntents.add(intent);
            }
            ListIterator<Intent> intentIterator = pendingIntents.listIterator();
            while (intentIterator.hasNext()) {
                handleIntent(intentIterator.next());
                // Each intent is removed only after handleIntent returns.
                intentIterator.remove();
            }
        }
    }
}
