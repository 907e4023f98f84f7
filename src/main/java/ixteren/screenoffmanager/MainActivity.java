/*
 * Builds the settings screen for a background ManagementService, made up of three seek bars,
 * several check boxes, two time labels with pickers and an app whitelist; each widget change is
 * saved at once to the "somPrefs" preferences through one shared editor. Each seek bar stores its
 * raw progress and maps it linearly onto a minute or second range from the static bounds, both for
 * its label and for the values sent to the service. The start button packs the current widget
 * state and the whitelist into Intent extras, starts or stops the service, and flips its own text
 * and color. The whitelist lives in the whiteList field as a copy of the stored set; the add
 * dialog grows it from process names read from ps, the delete dialog shrinks it, and each writes
 * it back when confirmed.
 */
package ixteren.screenoffmanager;

import android.app.ActivityManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Single activity whose widget wiring all happens in onCreate; widgets are captured as final
 * locals by anonymous listeners rather than kept in fields.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Working copy of the stored whitelist of process names. It is null until the end of onCreate,
     * but it is assigned there, before any click listener that reads it can run.
     */
    private Set<String> whiteList;

    /**
     * Name of the private preferences file that holds every setting on this screen.
     */
    public static final String preferencesName = "somPrefs";

    /**
     * Bounds of each seek bar's mapped range. The mappings divide the span by 100, so progress 0
     * gives the minimum and progress 100 the maximum; for example, a frequency progress of 50
     * gives 50 * 0.13 + 2 = 8.5 minutes.
     */
    public static final int minMinutesFreqCheck = 2, maxMinutesFreqCheck = 15;
    public static final int minSecondsSyncPeriod = 30, maxSecondsSyncPeriod = 600;
    public static final int minSecondsScreenOffDelay = 30, maxSecondsScreenOffDelay = 180;

    /**
     * Walks every running service reported by ActivityManager (Integer.MAX_VALUE puts no cap on
     * the count). Returns true only when the fully qualified class name matches and that service
     * is in the foreground, so a matching service running in the background gives false.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()) && service.foreground) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs ps, optionally under su, and keeps the last column of each output line that looks like
     * a package name. IOExceptions are caught and printed inside, so callers get a partial or
     * empty list rather than an exception from the read. Duplicate names from several processes
     * are kept.
     */
    public static List<String> getProcesses(boolean root) throws IOException {
        List<String> list = new ArrayList<>();
        Process su = null;
        BufferedReader in;
        String line, cmd;
        String[] data;
        try {
            // With root the command becomes "su -c system/bin/ps" followed by a newline, so ps
            // runs through su instead of directly.
            cmd = root ? "su -c " : "";
            su = Runtime.getRuntime().exec(cmd + "system/bin/ps\n");
            in = new BufferedReader(new InputStreamReader(su.getInputStream()));
            line = in.readLine();
            // No output at all leaves the list empty, and the method then returns the empty list.
            if (line == null) {
                Log.i("[HP]", "Unable to get processes");
            } else {
                do {
                    // The last column of the ps output is the process name
                    data = line.replaceAll(" {2,}", " ").split(" ");
                    // Runs of two or more spaces are collapsed before splitting, so a line ending
                    // "   1234  567 ... com.example.app" still yields "com.example.app" as its
                    // last token.
                    String packName = data[data.length - 1];
                    // Drops the header "NAME" because it has no dot, and drops paths such as
                    // /system/bin/sh because they contain a slash. A name such as
                    // com.example.app:remote is kept as it is.
                    if (packName.contains(".") && !packName.contains("/")) {
                        list.add(packName);
                    }
                } while ((line = in.readLine()) != null);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (su != null) {
                // Destroys the child process on every path, including after a failed read.
                su.destroy();
            }
        }
        // Sorted so the whitelist dialog lists names alphabetically.
        Collections.sort(list);
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final SeekBar screenOff = (SeekBar) findViewById(R.id.screenOffSeek);
        final SeekBar freq = (SeekBar) findViewById(R.id.freqSeekBar);
        final SeekBar sync = (SeekBar) findViewById(R.id.syncPeriodSeekBar);

        // One editor is shared by every listener below; each listener puts its value and then
        // calls commit, which writes synchronously before the listener returns.
        final SharedPreferences settings = getSharedPreferences(preferencesName, MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        // Scratch value reused for the three initial labels.
        double amountToAdd;

        // Progress is restored before the listeners are attached, so these setProgress calls
        // neither write back nor update the labels. That is why each label is set by hand after
        // its listener. A key that was never stored leaves the bar at its layout default.
        if (settings.contains("freqCheck")) {
            freq.setProgress(settings.getInt("freqCheck", 0));
        }
        if (settings.contains("syncPeriod")) {
            sync.setProgress(settings.getInt("syncPeriod", 0));
        }
        if (settings.contains("screenOff")) {
            screenOff.setProgress(settings.getInt("screenOff", 0));
        }

        // Captures the layout's label text once, so each update appends ": N seconds" to the
        // original text instead of stacking suffixes.
        final String syncPeriodOriginalText = ((TextView) findViewById(R.id.syncPeriodText)).getText().toString();
        sync.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // The label truncates while the start button's intent sends the unrounded double. For
                // example, progress 1 gives 1 * 5.7 + 30 = 35.7, shown as "35 seconds" but sent as
                // 35.7.
                double seconds = progress * ((maxSecondsSyncPeriod - minSecondsSyncPeriod) / 100.0) + minSecondsSyncPeriod;
                ((TextView) findViewById(R.id.syncPeriodText)).setText(syncPeriodOriginalText + ": " + (int) seconds + " seconds" );
                // Stores the raw progress rather than the seconds, so a restore puts the bar back
                // at its exact position.
                editor.putInt("syncPeriod", progress);
                editor.commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar s){}
            @Override
            public void onStopTrackingTouch(SeekBar s){}
        });
        // Initial label, using the same mapping as the listener; for example, progress 100 gives
        // 100 * 5.7 + 30 = 600 seconds.
        amountToAdd = sync.getProgress() * ((maxSecondsSyncPeriod - minSecondsSyncPeriod) / 100.0) + minSecondsSyncPeriod;
        ((TextView) findViewById(R.id.syncPeriodText)).setText(syncPeriodOriginalText + ": " + (int) amountToAdd + " seconds");

        final String freqCheckOriginalText = ((TextView) findViewById(R.id.frequencyText)).getText().toString();
        freq.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Span 13 / 100 = 0.13 per step; progress 50 gives 8.5, which the label truncates
                // to "8 minutes".
                double minutes = progress * ((maxMinutesFreqCheck - minMinutesFreqCheck) / 100.0) + minMinutesFreqCheck;
                ((TextView) findViewById(R.id.frequencyText)).setText(freqCheckOriginalText + ": " + (int) minutes + " minutes" );
                editor.putInt("freqCheck", progress);
                editor.commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar s){}
            @Override
            public void onStopTrackingTouch(SeekBar s){}
        });
        amountToAdd = freq.getProgress() * ((maxMinutesFreqCheck - minMinutesFreqCheck) / 100.0) + minMinutesFreqCheck;
        ((TextView) findViewById(R.id.frequencyText)).setText(freqCheckOriginalText + ": " + (int) amountToAdd + " minutes" );

        final String screenOffOriginalText = ((TextView) findViewById(R.id.screenOffDelayText)).getText().toString();
        screenOff.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // Span 150 / 100 = 1.5 per step; progress 25 gives 37.5 + 30 = 67.5, shown as "67
                // seconds".
                double seconds = progress * ((maxSecondsScreenOffDelay - minSecondsScreenOffDelay) / 100.0) + minSecondsScreenOffDelay;
                ((TextView) findViewById(R.id.screenOffDelayText)).setText(screenOffOriginalText + ": " + (int) seconds + " seconds" );
                editor.putInt("screenOff", progress);
                editor.commit();
            }
            @Override
            public void onStartTrackingTouch(SeekBar s){}
            @Override
            public void onStopTrackingTouch(SeekBar s){}
        });
        amountToAdd = screenOff.getProgress() * ((maxSecondsScreenOffDelay - minSecondsScreenOffDelay) / 100.0) + minSecondsScreenOffDelay;
        ((TextView) findViewById(R.id.screenOffDelayText)).setText(screenOffOriginalText + ": " + (int) amountToAdd + " seconds" );

        final CheckBox wifi = (CheckBox) findViewById(R.id.wifiCheckBox);
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean("wifi", wifi.isChecked());
                editor.commit();
            }
        });
        // setChecked does not fire the click listener, so restoring here writes nothing back. A
        // never-stored value defaults to checked.
        wifi.setChecked(settings.getBoolean("wifi", true));

        final CheckBox disCharging = (CheckBox) findViewById(R.id.disChargingCheckBox);
        disCharging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean("disCharging", disCharging.isChecked());
                editor.commit();
            }
        });
        disCharging.setChecked(settings.getBoolean("disCharging", true));

        final Button start = (Button) findViewById(R.id.startButton);

        // Root mode comes from the launching Intent's "root" extra and is false when that extra is
        // absent.
        final boolean isRoot = getIntent().getBooleanExtra("root", false);
        // Written without a commit of its own. It reaches storage with the next commit on the
        // shared editor, which during onCreate is hoursCheck.callOnClick below.
        editor.putBoolean("root", isRoot);

        // The button's first state reflects whether the service is actually running in the
        // foreground, not any stored value.
        final boolean isRunning = isServiceRunningInForeground(getApplicationContext(), ManagementService.class);
        start.setText(isRunning ? "STOP" : "START");
        start.setBackgroundColor(Color.parseColor(isRunning ? "#CC3300" : "#33CC00"));

        // Kept so the anonymous listeners can build Intents, where this would refer to the
        // listener.
        final MainActivity activity = this;

        final TextView startTime = (TextView) findViewById(R.id.startTime);
        startTime.setPaintFlags(startTime.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the current time, not at the time already shown.
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Zero-pads to the "HH:mm" form of the defaults; for example, 7 and 5
                        // become "07:05". The saved string is read back from the label.
                        String hour = (selectedHour < 10 ? "0" : "") + selectedHour;
                        String minute = (selectedMinute < 10 ? "0" : "") + selectedMinute;
                        startTime.setText(hour + ":" + minute);
                        editor.putString("startTime", startTime.getText().toString());
                        editor.commit();
                    }
                }, hour, minute, true);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });
        // The label text is what the start button sends as "startTime", so it is filled before any
        // click, falling back to "00:00".
        startTime.setText(settings.getString("startTime", "00:00"));

        final TextView endTime = (TextView) findViewById(R.id.endTime);
        endTime.setPaintFlags(endTime.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        String hour = (selectedHour < 10 ? "0" : "") + selectedHour;
                        String minute = (selectedMinute < 10 ? "0" : "") + selectedMinute;
                        endTime.setText(hour + ":" + minute);
                        editor.putString("endTime", endTime.getText().toString());
                        editor.commit();
                    }
                }, hour, minute, true);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();
            }
        });
        endTime.setText(settings.getString("endTime", "23:59"));

        final CheckBox hoursCheck = (CheckBox) findViewById(R.id.hoursCheckBox);
        hoursCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Enables the two time labels only while the box is checked, and greys this whole
                // group otherwise.
                boolean checked = hoursCheck.isChecked();
                startTime.setEnabled(checked);
                endTime.setEnabled(checked);
                int color = checked ? Color.WHITE : Color.GRAY;
                startTime.setTextColor(color);
                endTime.setTextColor(color);
                ((TextView) findViewById(R.id.activeHours)).setTextColor(color);
                ((TextView) findViewById(R.id.timeSeperator)).setTextColor(color);
                ((TextView) findViewById(R.id.hoursWarning)).setTextColor(color);
                hoursCheck.setTextColor(color);
                editor.putBoolean("hours", hoursCheck.isChecked());
                editor.commit();
            }
        });
        hoursCheck.setChecked(settings.getBoolean("hours", false));
        // setChecked does not fire the listener, so it is invoked once by hand; this makes the
        // enabled state and colors match the restored value and writes "hours" back unchanged.
        hoursCheck.callOnClick();

        final CheckBox boot = (CheckBox) findViewById(R.id.bootCheckBox);
        boot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean("boot", boot.isChecked());
                editor.commit();
            }
        });
        boot.setChecked(settings.getBoolean("boot", false));

        final CheckBox killWhiteListCheckBox = (CheckBox) findViewById(R.id.killWhiteListCheckBox);
        killWhiteListCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putBoolean("killWhiteList", killWhiteListCheckBox.isChecked());
                editor.commit();
            }
        });
        killWhiteListCheckBox.setChecked(settings.getBoolean("killWhiteList", false));
        // Without root the box cannot be changed, but its stored value is still sent to the
        // service by the start button.
        killWhiteListCheckBox.setEnabled(isRoot);
        // A grey label shows that the box is disabled.
        if (!killWhiteListCheckBox.isEnabled()) {
            killWhiteListCheckBox.setTextColor(Color.GRAY);
        }

        start.setOnClickListener(new View.OnClickListener() {
            // The listener's own flag, seeded from the foreground check, decides whether each
            // click starts or stops the service; it is not re-queried on later clicks.
            private boolean running = isRunning;
            @Override
            public void onClick(View v) {
                if (!running) {
                    Intent i = new Intent(activity, ManagementService.class);
                    // All three durations are sent as unrounded doubles from the same linear
                    // mappings as the labels, so they can differ from the truncated labels.
                    i.putExtra("freqCheck", freq.getProgress() * ((maxMinutesFreqCheck - minMinutesFreqCheck) / 100.0) + minMinutesFreqCheck);
                    i.putExtra("syncPeriod", sync.getProgress() * ((maxSecondsSyncPeriod - minSecondsSyncPeriod) / 100.0) + minSecondsSyncPeriod);
                    i.putExtra("screenOff", screenOff.getProgress() * ((maxSecondsScreenOffDelay - minSecondsScreenOffDelay) / 100.0) + minSecondsScreenOffDelay);
                    i.putExtra("root", isRoot);
                    i.putExtra("wifi", wifi.isChecked());
                    i.putExtra("disCharging", disCharging.isChecked());
                    // Times are sent as the "HH:mm" label strings, even when the hours box is
                    // unchecked; the flag is sent separately.
                    i.putExtra("startTime", startTime.getText().toString());
                    i.putExtra("endTime", endTime.getText().toString());
                    i.putExtra("hours", hoursCheck.isChecked());
                    i.putExtra("killWhiteList", killWhiteListCheckBox.isChecked());
                    // Copied into an ArrayList because putStringArrayListExtra takes that type;
                    // the order follows the HashSet's iteration.
                    ArrayList<String> arrayListWhiteList = new ArrayList<>();
                    for (String s : whiteList) {
                        arrayListWhiteList.add(s);
                    }
                    i.putStringArrayListExtra("whiteList", arrayListWhiteList);
                    // Starts the service with these extras, then marks the button as running.
                    startService(i);
                    running = true;
                } else {
                    Intent i = new Intent(activity, ManagementService.class);
                    // Stopping needs only the component, so no extras are added.
                    stopService(i);
                    running = false;
                }
                start.setText(running ? "STOP" : "START");
                start.setBackgroundColor(Color.parseColor(running ? "#CC3300" : "#33CC00"));
            }
        });

        Button whitelistAdd = (Button)findViewById(R.id.whitelistAddButton);
        whitelistAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
                builderSingle.setIcon(R.drawable.icon);
                builderSingle.setTitle("Select Apps to Whitelist:");
                try {
                    // The process list is read synchronously each time the dialog opens, using
                    // root mode when the activity was launched with it.
                    List<String> processes = getProcesses(isRoot);
                    final String[] processNames = new String[processes.size()];
                    // The checked state starts false for every name and is shared with the item
                    // listener and the confirm button.
                    final boolean[] selected = new boolean[processNames.length];
                    for (int i = 0; i < processes.size(); ++i) {
                        processNames[i] = processes.get(i);
                        selected[i] = false;
                    }
                    builderSingle.setMultiChoiceItems(processNames, selected, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Records each toggle by index into processNames.
                            selected[which] = isChecked;
                        }
                    });
                    builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builderSingle.setPositiveButton("Whitelist", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The contains check skips names that are already whitelisted and
                            // repeated process names, so each is added and logged once.
                            for (int i = 0; i < processNames.length; ++i) {
                                if (selected[i]) {
                                    String s = processNames[i];
                                    if (!whiteList.contains(s)) {
                                        whiteList.add(s);
                                        Log.i("[HP]", "Whitelisted: " + s);
                                    }
                                }
                            }
                            // Saves the whole updated set only when Whitelist is pressed; Cancel
                            // leaves both the field and storage unchanged.
                            editor.putStringSet("whiteList", whiteList);
                            editor.commit();
                        }
                    });
                } catch (IOException e) {
                    // If getProcesses throws, no items or buttons have been set, but the dialog
                    // below still opens with its icon and title.
                    e.printStackTrace();
                }
                builderSingle.show();
            }
        });

        Button whitelistDeleteButton = (Button) findViewById(R.id.whitelistDeleteButton);
        whitelistDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(MainActivity.this);
                builderSingle.setIcon(R.drawable.icon);
                builderSingle.setTitle("Select Apps to Remove from the Whitelist:");
                // The set is snapshotted into an array so that the indexes in selected map to
                // fixed names; the order is the HashSet's iteration order, not sorted.
                int whitelistSize = whiteList.size();
                final boolean[] selected = new boolean[whitelistSize];
                for (int i = 0; i < whitelistSize; ++i) {
                    selected[i] = false;
                }
                final String[] whiteListArray = whiteList.toArray(new String[whitelistSize]);
                builderSingle.setMultiChoiceItems(whiteListArray, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        selected[which] = isChecked;
                    }
                });
                builderSingle.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builderSingle.setPositiveButton("De-Whitelist", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal is by name from the set, so the array snapshot stays valid while
                        // items are taken out.
                        for (int i = selected.length - 1; i >= 0; --i) {
                            if (selected[i]) {
                                whiteList.remove(whiteListArray[i]);
                                Log.i("[HP]", "De-Whitelisted: " + whiteListArray[i]);
                            }
                        }
                        editor.putStringSet("whiteList", whiteList);
                        editor.commit();
                    }
                });
                builderSingle.show();
            }
        });

        // On API levels above M without root, both whitelist buttons are disabled; the stored
        // whitelist is still sent by the start button.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (!isRoot) {
                whitelistAdd.setEnabled(false);
                whitelistDeleteButton.setEnabled(false);
            }
        }

        // Work on a copy: the set returned by SharedPreferences must not be modified
        whiteList = new HashSet<String>(settings.getStringSet("whiteList", new HashSet<String>()));
        // Logs the restored whitelist, one name per line.
        Log.i("[HP]", "Current whitelist:");
        for (String s : whiteList) {
            Log.i("[HP]", s);
        }

        // Initializes the Mobile Ads SDK with the application context before the banner's first
        // request.
        MobileAds.initialize(this.getApplicationContext(), "YOUR_ADMOB_APP_ID");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Requests from the emulator, and from the listed device id, are built as test ad
        // requests.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        mAdView.loadAd(adRequest);
    }
}
