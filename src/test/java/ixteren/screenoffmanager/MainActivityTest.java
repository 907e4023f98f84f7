/*
 * Drives MainActivity under Robolectric through its views and dialogs, and checks three things:
 * what it shows, what it writes to the "somPrefs" shared preferences, and which service intents it
 * sends. Each test launches the activity through launch with a "root" extra, so the views are
 * already filled in from preferences when assertions begin. Whitelist tests start real host
 * processes through HostProcess so the activity's process listing finds them by name, and
 * endHostProcesses destroys them after each test. The dialog helpers read the latest dialog shown,
 * so each one must be called right after the click that opens its dialog.
 */
package ixteren.screenoffmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Processes started by the current test. JUnit builds a new test instance for each test
     * method, so this list starts empty every time.
     */
    private final List<Process> hostProcesses = new ArrayList<>();

    @After
    public void endHostProcesses() {
        // Each process is a renamed sleep told to run for 3600 seconds, so without this it would
        // outlive the test by up to an hour.
        for (Process p : hostProcesses) {
            p.destroy();
        }
    }

    private void runHostProcess(String name) throws IOException {
        hostProcesses.add(HostProcess.start(name));
    }

    /**
     * The same file name and mode the activity uses, so a test can seed values before launch and
     * read back what the activity saved.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("somPrefs", Context.MODE_PRIVATE);
    }

    private static MainActivity launch(boolean root) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("root", root);
        // setup() runs create, start, resume and visible, so when this returns the views already
        // hold values restored from preferences.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * ShadowDialog.getLatestDialog returns whichever dialog was shown last. The result belongs to
     * this click only if the click showed a dialog synchronously.
     */
    private static AlertDialog clickForDialog(MainActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void check(AlertDialog dialog, String name) {
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        // Items are turned into strings first so a missing name fails with the whole visible list
        // in the message, not just the index.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        assertTrue(name + " in " + items, items.contains(name));
        // Clicks the row at the name's position as a user would. The view argument is null because
        // the click is addressed by position.
        list.performItemClick(null, items.indexOf(name), 0);
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handler may post work to the main looper. Idling the looper runs
        // that work before the caller reads preferences back.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restoresAndSavesSettings() {
        // "endTime" and "boot" stay unset, so the activity falls back on its defaults; the end
        // time shows as "23:59" below.
        prefs().edit().putInt("syncPeriod", 10).putInt("freqCheck", 100).putInt("screenOff", 0)
                .putBoolean("wifi", false).putBoolean("hours", true).putString("startTime", "08:30").commit();
        MainActivity activity = launch(true);

        // The test asserts these seeded values and labels: sync-period progress 10 shows as 87
        // seconds, frequency progress 100 as 15 minutes, and screen-off progress 0 as 30 seconds.
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.syncPeriodSeekBar)).getProgress());
        assertEquals("Sync Period: 87 seconds", text(activity, R.id.syncPeriodText));
        assertEquals("Frequency: 15 minutes", text(activity, R.id.frequencyText));
        assertEquals("Screen Off Delay: 30 seconds", text(activity, R.id.screenOffDelayText));
        assertFalse(((CheckBox) activity.findViewById(R.id.wifiCheckBox)).isChecked());
        assertEquals("08:30", text(activity, R.id.startTime));
        assertEquals("23:59", text(activity, R.id.endTime));
        assertTrue(activity.findViewById(R.id.startTime).isEnabled());
        // Launching with root true also writes that flag to preferences.
        assertTrue(prefs().getBoolean("root", false));

        ((SeekBar) activity.findViewById(R.id.freqSeekBar)).setProgress(50);
        // Moving the bar to 50 both relabels it as 8 minutes and saves progress 50 immediately,
        // with no separate save step.
        assertEquals("Frequency: 8 minutes", text(activity, R.id.frequencyText));
        assertEquals(50, prefs().getInt("freqCheck", 0));

        activity.findViewById(R.id.bootCheckBox).performClick();
        assertTrue(prefs().getBoolean("boot", false));

        activity.findViewById(R.id.endTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Setting 9:05 on the picker must appear zero-padded as "09:05" in both the view and the
        // saved "endTime".
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09:05", text(activity, R.id.endTime));
        assertEquals("09:05", prefs().getString("endTime", null));

        // "hours" was seeded true, so this click clears it, and both time fields become disabled.
        activity.findViewById(R.id.hoursCheckBox).performClick();
        assertFalse(prefs().getBoolean("hours", true));
        assertFalse(activity.findViewById(R.id.startTime).isEnabled());
        assertFalse(activity.findViewById(R.id.endTime).isEnabled());
    }

    @Test
    public void startButtonStartsAndStopsTheService() {
        // Nothing is seeded, so the start intent carries the activity's defaults: 8.5 for
        // freqCheck, 315 for syncPeriod, 105 for screenOff, wifi on, the full "00:00" to "23:59"
        // window, and an empty whitelist.
        MainActivity activity = launch(true);
        Button start = (Button) activity.findViewById(R.id.startButton);
        assertEquals("START", start.getText().toString());

        start.performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(ManagementService.class.getName(), started.getComponent().getClassName());
        assertEquals(8.5, started.getDoubleExtra("freqCheck", 0), 1e-9);
        assertEquals(315.0, started.getDoubleExtra("syncPeriod", 0), 1e-9);
        assertEquals(105.0, started.getDoubleExtra("screenOff", 0), 1e-9);
        assertTrue(started.getBooleanExtra("root", false));
        assertTrue(started.getBooleanExtra("wifi", false));
        assertEquals("00:00", started.getStringExtra("startTime"));
        assertEquals("23:59", started.getStringExtra("endTime"));
        assertEquals(Collections.emptyList(), started.getStringArrayListExtra("whiteList"));
        // One click both starts the service and turns the button into a red STOP. The second click
        // stops the same service class and restores a green START.
        assertEquals("STOP", start.getText().toString());
        assertEquals(Color.parseColor("#CC3300"), ((ColorDrawable) start.getBackground()).getColor());

        start.performClick();
        assertEquals(ManagementService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertEquals("START", start.getText().toString());
        assertEquals(Color.parseColor("#33CC00"), ((ColorDrawable) start.getBackground()).getColor());
    }

    @Test
    public void whitelistDialogsAddRunningProcessesAndRemoveThem() throws IOException {
        // A real host process named like a package, so the add dialog lists it among the running
        // processes.
        runHostProcess("com.example.app");
        // "org.gone.app" has no running process, yet the delete dialog below still offers it,
        // because that dialog shows all three saved entries.
        prefs().edit().putStringSet("whiteList", new HashSet<>(Arrays.asList("org.kept.app", "org.gone.app"))).commit();
        MainActivity activity = launch(true);

        AlertDialog add = clickForDialog(activity, R.id.whitelistAddButton);
        check(add, "com.example.app");
        confirm(add);
        // Adding merges into the saved set rather than replacing it: both seeded names remain.
        assertEquals(new HashSet<>(Arrays.asList("com.example.app", "org.kept.app", "org.gone.app")),
                prefs().getStringSet("whiteList", null));

        AlertDialog delete = clickForDialog(activity, R.id.whitelistDeleteButton);
        assertEquals(3, delete.getListView().getAdapter().getCount());
        // Two rows are checked before a single confirm, and both are removed together, leaving
        // only "org.kept.app".
        check(delete, "org.gone.app");
        check(delete, "com.example.app");
        confirm(delete);
        assertEquals(Collections.singleton("org.kept.app"), prefs().getStringSet("whiteList", null));
    }

    @Test
    public void getProcessesKeepsDottedNamesSorted() throws IOException {
        // Two processes share a name, to show that duplicates survive: getProcesses returns
        // "com.aa.app" twice.
        runHostProcess("com.zz.app");
        runHostProcess("com.aa.app");
        runHostProcess("com.aa.app");

        List<String> processes = MainActivity.getProcesses(false);

        assertEquals(2, Collections.frequency(processes, "com.aa.app"));
        assertTrue(processes.indexOf("com.aa.app") < processes.indexOf("com.zz.app"));
        List<String> sorted = new ArrayList<>(processes);
        Collections.sort(sorted);
        // The whole returned list, not only the test's names, must be in natural string order.
        // Every entry must also contain a dot and no slash, so no entry is a path.
        assertEquals(sorted, processes);
        for (String name : processes) {
            assertTrue(name, name.contains(".") && !name.contains("/"));
        }
    }

    @Test
    public void withoutRootWhitelistAndKillAreDisabled() {
        // Launching with root false must disable both whitelist buttons and the kill checkbox.
        MainActivity activity = launch(false);

        assertFalse(activity.findViewById(R.id.whitelistAddButton).isEnabled());
        assertFalse(activity.findViewById(R.id.whitelistDeleteButton).isEnabled());
        assertFalse(activity.findViewById(R.id.killWhiteListCheckBox).isEnabled());
        // The false flag is saved too; the default of true passed to getBoolean shows the key was
        // actually written.
        assertFalse(prefs().getBoolean("root", true));
    }
}
