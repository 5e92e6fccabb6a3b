/*
 * Checks that the receiver ignores an intent without an action, and that package events received
 * while no listener is set are held, with an alarm scheduled. Once a listener is set and the alarm
 * fires, the held events reach it in arrival order, with names taken from the package URIs. The
 * listener is static, so it is reset after each test to keep tests apart.
 */
package fenvitro.kekalauncher.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PackageChangedReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
    private final List<String> calls = new ArrayList<>();

    @After
    public void clearListener() {
        PackageChangedReceiver.setListener(null);
    }

    @Test
    public void ignoresIntentsWithoutActionAndHoldsOthersUntilAListenerIsSet() {
        final PackageChangedReceiver receiver = new PackageChangedReceiver();
        receiver.onReceive(context, new Intent());
        // An intent without an action schedules no alarm.
        assertNull(alarms.peekNextScheduledAlarm());
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.a")));
        receiver.onReceive(context, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.b")));
        // Two events with no listener leave a scheduled alarm behind.
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);

        PackageChangedReceiver.setListener(new PackageListener() {
            @Override public void onPackageAdded(String packageName) { calls.add("added " + packageName); }
            @Override public void onPackageChanged(String packageName) { calls.add("changed " + packageName); }
            @Override public void onPackageRemoved(String packageName) { calls.add("removed " + packageName); }
        });
        alarms.fireAlarm(alarm);
        // Idling the main looper runs any work the alarm queued there before the calls are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Added comes before removed, matching the order in which the intents arrived.
        assertEquals(Arrays.asList("added com.example.a", "removed com.example.b"), calls);
    }
}
