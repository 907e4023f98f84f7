package ixteren.screenoffmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void opensMainActivityWithRootFlagAfterDelay() throws InterruptedException {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);

        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        // The root check waits for su on its own thread, so the main thread is free meanwhile.
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(null, started);
        for (int i = 0; i < 500 && started == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The host's su runs as root, so "su -c pwd" answers.
        assertTrue(started.getBooleanExtra("root", false));
        assertTrue(splash.isFinishing());
    }
}
