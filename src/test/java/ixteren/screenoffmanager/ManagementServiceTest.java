/*
 * Runs ManagementService under Robolectric on the looper's simulated clock and checks how it
 * switches Wi-Fi and mobile data as the screen, battery, whitelist and active hours change. Each
 * test starts the service through the boot broadcast, so the service runs with the intent
 * StartReceiver builds from saved preferences. phone sets those preferences to the shortest
 * timings and a connected, enabled Wi-Fi. Time moves only through seconds, which idles the main
 * looper for that span and runs whatever the service has posted. Mobile-data state is read back
 * from the file data/mobile-data under the working directory.
 */
package ixteren.screenoffmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the service's System.currentTimeMillis follows the looper's clock.
@Config(instrumentedPackages = "ixteren.screenoffmanager")
public class ManagementServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final SharedPreferences prefs = app.getSharedPreferences("somPrefs", Context.MODE_PRIVATE);
    /**
     * Stays null until start runs. A test that destroys the service itself sets it back to null so
     * stop does not destroy it a second time.
     */
    private ServiceController<ManagementService> controller;

    @Before
    public void phone() throws IOException {
        // A phone always holds the last battery broadcast: here unplugged.
        battery(0);
        // The service is expected to cut a connected network, so every test begins with one.
        wifiNetwork(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        wifi.setWifiEnabled(true);
        // Deleting the file left by an earlier test means mobileData sees only what this test's
        // run wrote.
        Files.deleteIfExists(Paths.get("data/mobile-data"));
        // The shortest times: 2 minutes between syncs, 30 seconds of sync and of screen-off delay.
        prefs.edit().putBoolean("boot", true).putBoolean("root", true).putInt("freqCheck", 0)
                .putInt("syncPeriod", 0).putInt("screenOff", 0).commit();
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Starts the service as StartReceiver does on boot, with the saved settings. */
    private ManagementService start() {
        // StartReceiver starts the service only because phone set "boot" true. The intent it
        // started is then given to buildService, and startCommand(0, 1) delivers it as start id 1.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(ManagementService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    /** Starts the service with the screen on, then turns the screen off after the first tick. */
    private ManagementService startThenScreenOff() {
        ManagementService service = start();
        // One tick with the screen on comes first, so the screen-off change is seen as a
        // transition.
        seconds(1);
        screen(Display.STATE_OFF);
        return service;
    }

    private static void seconds(int n) {
        // idleFor moves the looper's clock. Because the package is instrumented, the service's
        // System.currentTimeMillis moves with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    private static void battery(int plugged) {
        // The broadcast is sticky, so a receiver registered later still reads the latest value,
        // and each new call replaces the one sent in phone.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    private void wifiNetwork(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a Wi-Fi-type network with the given states, marked as available.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    private static String title(ManagementService service) {
        // The service reports its state in the title of its newest foreground notification.
        return shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The state that the stand-in svc keeps, under the stand-in device's root (the working directory). */
    private static String mobileData() throws IOException {
        // Trimming drops the trailing newline, so the comparison is against the bare word.
        return new String(Files.readAllBytes(Paths.get("data/mobile-data"))).trim();
    }

    private static void screen(int state) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(state);
    }

    @Test
    public void cutsNetworkAfterScreenOffAndSyncsPeriodically() throws IOException {
        ManagementService service = start();
        // Running tasks due at time zero makes the service post its first foreground notification.
        seconds(0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.icon_trans, notification.getSmallIcon().getResId());
        // With every progress at 0, the notification lists 2 minutes, 30 seconds and 30 seconds.
        assertEquals("Frequency: 2 minutes\nSync Period: 30 seconds\nScreen Off Delay: 30 seconds",
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Trace with the screen off at 0 s: Wi-Fi is still on at 29 s, and by 32 s the 30-second
        // delay has passed and both Wi-Fi and mobile data are off. The 2-minute sync turns Wi-Fi
        // on between 150 s and 155 s, it is still on at 182 s, and the 30-second sync period ends
        // by 187 s.
        screen(Display.STATE_OFF);
        seconds(29);
        assertTrue(wifi.isWifiEnabled());
        seconds(3);
        assertFalse(wifi.isWifiEnabled());
        assertEquals("disable", mobileData());
        assertEquals("Running - WiFi Mode", title(service));
        seconds(118);
        assertFalse(wifi.isWifiEnabled());
        seconds(5);
        assertTrue(wifi.isWifiEnabled());
        seconds(27);
        assertTrue(wifi.isWifiEnabled());
        seconds(5);
        assertFalse(wifi.isWifiEnabled());

        screen(Display.STATE_ON);
        seconds(1);
        assertTrue(wifi.isWifiEnabled());

        // Once the service is destroyed, no loop runs: Wi-Fi turned on by hand stays on through
        // 600 seconds with the screen off.
        controller.destroy();
        controller = null;
        wifi.setWifiEnabled(true);
        screen(Display.STATE_OFF);
        seconds(600);
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void aRepeatedStartKeepsOneLoopAndARestartGetsTheSettingsBack() {
        ManagementService service = start();
        // A killed service is restarted with its last intent, never with none.
        assertEquals(Service.START_REDELIVER_INTENT,
                service.onStartCommand(controller.getIntent(), Service.START_FLAG_REDELIVERY, 2));
        seconds(0);
        screen(Display.STATE_OFF);
        seconds(29);
        assertTrue(wifi.isWifiEnabled());
        seconds(3);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void whitelistedAppHoldsTheCycleAndIsStoppedAfterThirtyMinutes() throws Exception {
        Process running = HostProcess.start("com.example.app");
        try {
            // Root is off here while "killWhiteList" is on, so the running whitelisted app must
            // still be stopped.
            prefs.edit().putStringSet("whiteList", new HashSet<>(Arrays.asList("com.example.app")))
                    .putBoolean("killWhiteList", true).putBoolean("root", false).commit();
            ManagementService service = startThenScreenOff();
            // At 61 s the cut would already have happened, but Wi-Fi stays on and the title names
            // the running app.
            seconds(60);
            assertTrue(wifi.isWifiEnabled());
            assertEquals("Inactive - com.example.app", title(service));
            // This reaches 1791 s from start, which is 1790 s after screen-off, ten seconds short
            // of 30 minutes, so the process must still be alive.
            seconds(30 * 60 - 70);
            assertTrue(running.isAlive());
            assertTrue(wifi.isWifiEnabled());
            // Seen first at the screen-off tick, it is stopped 30 minutes later; then the delay runs.
            seconds(20);
            // After 20 more seconds (30 minutes and 10 seconds after screen-off) the process must
            // end. waitFor counts real time because the host process is outside the looper's
            // clock.
            assertTrue(running.waitFor(5, TimeUnit.SECONDS));
            seconds(40);
            assertFalse(wifi.isWifiEnabled());
        } finally {
            // Destroyed even when an assertion fails, so the sleep copy never outlives the test.
            running.destroy();
        }
    }

    @Test
    public void chargingPausesWithNetworkOnUntilUnplugged() {
        // The sticky broadcast from phone is replaced with one reporting AC power before the
        // service starts.
        battery(BatteryManager.BATTERY_PLUGGED_AC);
        ManagementService service = startThenScreenOff();
        seconds(60);
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Charging - Paused", title(service));

        battery(0);
        // Unplugging long after screen-off cuts Wi-Fi within one second, with no fresh 30-second
        // delay first.
        seconds(1);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void outsideActiveHoursTheNetworkStaysOn() {
        // A one-hour window twelve hours from now; the service reads the real time of day.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        String h = (hour < 10 ? "0" : "") + hour;
        prefs.edit().putBoolean("hours", true).putString("startTime", h + ":00").putString("endTime", h + ":59").commit();
        ManagementService service = startThenScreenOff();
        seconds(60);
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Inactive", title(service));
    }

    @Test
    public void dataModeSwitchesMobileDataThroughSu() throws IOException {
        // With no Wi-Fi connection and "wifi" off, the cut disables mobile data and leaves Wi-Fi
        // enabled.
        wifiNetwork(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        prefs.edit().putBoolean("wifi", false).commit();
        startThenScreenOff();
        seconds(32);
        assertEquals("disable", mobileData());
        assertTrue(wifi.isWifiEnabled());

        screen(Display.STATE_ON);
        seconds(1);
        // Turning the screen on writes "enable" back within one second.
        assertEquals("enable", mobileData());
    }
}
