/*
 * Checks that the boot broadcast starts ManagementService only when the "boot" preference is true,
 * with an intent built from the saved preferences. The broadcast goes through the receiver the
 * manifest registers, and idling the main looper delivers it before the started-service queue is
 * read.
 */
package ixteren.screenoffmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StartReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sent as the system sends it, to the receiver that the manifest registers. */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // sendBroadcast only queues delivery, so without this the receiver would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsServiceWithSavedSettingsWhenBootIsSet() {
        // Only some keys are seeded. Sync-period progress 100 becomes 600 seconds in the intent,
        // while the unset freqCheck, screenOff and endTime arrive as 8.5, 105 and "23:59".
        app.getSharedPreferences("somPrefs", Context.MODE_PRIVATE).edit().putBoolean("boot", true)
                .putInt("syncPeriod", 100).putBoolean("wifi", false).putBoolean("root", true)
                .putString("startTime", "07:15").putStringSet("whiteList", new HashSet<>(Arrays.asList("com.example.app")))
                .commit();

        boot();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ManagementService.class.getName(), started.getComponent().getClassName());
        assertEquals(600.0, started.getDoubleExtra("syncPeriod", 0), 1e-9);
        assertEquals(8.5, started.getDoubleExtra("freqCheck", 0), 1e-9);
        assertEquals(105.0, started.getDoubleExtra("screenOff", 0), 1e-9);
        assertEquals(false, started.getBooleanExtra("wifi", true));
        assertTrue(started.getBooleanExtra("root", false));
        assertEquals("07:15", started.getStringExtra("startTime"));
        assertEquals("23:59", started.getStringExtra("endTime"));
        // The saved string set reaches the service as an ArrayList extra.
        assertEquals(Collections.singletonList("com.example.app"), started.getStringArrayListExtra("whiteList"));
    }

    @Test
    public void doesNothingWhenBootIsNotSet() {
        // Nothing is seeded, so "boot" is absent and no service is started.
        boot();

        assertNull(shadowOf(app).getNextStartedService());
    }
}
