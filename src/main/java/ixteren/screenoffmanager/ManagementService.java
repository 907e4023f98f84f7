/*
 * Runs as a foreground service that keeps mobile data or Wi-Fi off while the screen is off,
 * switching it back on at intervals so apps can sync. onStartCommand reads the settings from the
 * start intent and registers a receiver that records Wi-Fi state in wifiMode and wifiConnected. It
 * then starts a Runnable that reposts itself every second. On each tick, shouldRun checks active
 * hours, charging, screen state and running whitelisted apps; when it allows, a stage machine
 * waits freqCheck, enables the connection for syncPeriod, then disables it. Every toggle goes
 * through setConnection, which picks Wi-Fi or root data switching from wifiMode.
 */
package ixteren.screenoffmanager;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagementService extends Service {

    private long freqCheck; // Time gap to initiate syncing
    private long syncPeriod; // Time window for syncing to occur before turning off again
    private long screenOff; // Delay in turning off network when screen goes off
    /**
     * Static, so it holds the Runnable of whichever start ran last, and each tick reposts whatever
     * it holds.
     */
    public static Runnable runnable = null;
	public Context context = this;
    public Handler handler = null;
    private String COMMAND_L_ON = "svc data enable\n ";
    private String COMMAND_L_OFF = "svc data disable\n ";
    private String COMMAND_SU = "su";
    /**
     * Without root, setDataConnection does nothing, so in data mode the cycle only changes status
     * text.
     */
    private boolean root;
    private boolean wifiMode;
    private boolean wifiConnected;
    private String status = "Running";
    private boolean toggleWifi;
    private boolean stopped = false;
    private boolean disCharging;
    /**
     * Maps a whitelisted package name to the wall-clock time in milliseconds after which it is
     * force-stopped.
     */
    private Map<String, Long> timeToStopApp;
    private boolean killWhiteList;
    private int startHour;
    private int startMin;
    private int endHour;
    private int endMin;
    /**
     * Set when the screen-off delay ends and the network is cut, so the Wi-Fi drop the service
     * causes itself does not switch wifiMode to data; cleared once the screen is on again.
     */
    private boolean ignoreWifiChanges;
    private ArrayList<String> whiteList;
    private boolean hours;
    private BroadcastReceiver wifiReceiver;
    
    /**
     * Registering a null receiver for the sticky battery broadcast returns the last battery
     * intent. Only AC and USB count, so any other plug value, or -1 when the extra is absent,
     * gives false.
     */
    public boolean isCharging(Context ctx) {
        Intent batteryStatus = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging = chargePlug == BatteryManager.BATTERY_PLUGGED_AC ||
                             chargePlug == BatteryManager.BATTERY_PLUGGED_USB;

        return isCharging;
    }

	// Toggles data connection
	public void setDataConnection(boolean on, Context c) {
        if(!root){
            Log.i("[HP]", "No root, ignoring data change");
            return;
        }
		String command;
		if(on){
			command = COMMAND_L_ON;
		}
		else {
			command = COMMAND_L_OFF;
		}
		
		Process su;
		try {
			// The command goes to su's standard input, and "exit" follows so that the shell ends
			// and waitFor returns instead of blocking.
			su = Runtime.getRuntime().exec(COMMAND_SU);
			DataOutputStream outputStream = new DataOutputStream(su.getOutputStream());
			outputStream.writeBytes(command);
			outputStream.flush();
			outputStream.writeBytes("exit\n");
			outputStream.flush();
			try {
				su.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.i("[HP]", "Data: " + (on ? "enabled" : "disabled"));
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
    // Turns on/off wifi
    private void setWifiConnection(boolean on){
    	// toggleWifi comes from the "wifi" start extra; when it is false, Wi-Fi mode changes only
    	// status text and which branch is skipped.
    	if(!toggleWifi){
    		Log.i("[HP]", "Not toggling wifi, ignoring wifi change");
    		return;
    	}
    	
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(on);
		Log.i("[HP]", "Wifi: " + (on ? "enabled" : "disabled"));
    }
    
    // Toggle network connection
    private void setConnection(boolean on, Context c, boolean wifi){
    	// Exactly one of the two links is switched per call; callers that want both off call
    	// setDataConnection again.
    	if(wifi){
    		setWifiConnection(on);
    	}
    	else {
    		setDataConnection(on, c);
    	}
    }
    
    // Toggle network connection
    private void setConnection(boolean on, Context c){
    	setConnection(on, c, wifiMode);
    }
    
    public void stopApp(String packageName) throws IOException{

        // The su process is not waited for, so the stop may finish after this method returns.
        Process suProcess = Runtime.getRuntime().exec("su");
      
        DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
         
        os.writeBytes("adb shell\n");
        os.flush();
 
        os.writeBytes("am force-stop " + shellQuote(packageName) + "\n");
        os.flush();
        os.writeBytes("exit\n");
        os.flush();
        os.close();

    }

    // Wraps a value in single quotes so the shell passes it as one literal argument
    private static String shellQuote(String value) {
        // Each embedded quote closes the quoted run, adds an escaped quote and reopens it, e.g.
        // ab'c becomes 'ab'\''c'.
        return "'" + value.replace("'", "'\\''") + "'";
    }
    
    // Returns true if the screen is on
    private boolean isScreenOn() {
        boolean screenOn = false;
        DisplayManager dm = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : dm.getDisplays()) {
            // Any display in a state other than STATE_OFF, such as doze or dim, counts as the
            // screen being on.
            if (display.getState() != Display.STATE_OFF) {
                screenOn = true;
                break;
            }
        }
        return screenOn;
    }
    
    private boolean isWifiConnected(){
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }
    
    /**
     * Rebuilt on every paused tick so the title shows the current status. Values are truncated,
     * e.g. freqCheck 720000 ms shows as 12 minutes.
     */
    private Notification buildForegroundNotification() {

		NotificationCompat.Builder b=new NotificationCompat.Builder(this);
	    b.setOngoing(true);
		Intent i = new Intent(context, SplashActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);
	
		b.setContentTitle(status).setContentIntent(contentIntent).setSmallIcon(R.drawable.icon_trans)
            .setStyle(new NotificationCompat.BigTextStyle().bigText("Frequency: " + (int) (freqCheck / 60000.0) + " minutes\nSync Period: " + (int) (syncPeriod / 1000.0)
					+ " seconds" + "\nScreen Off Delay: " + (int) (screenOff / 1000.0) + " seconds"));
        
		return (b.build());

	}
    
    private boolean isActiveTime(){
    	// Get current time
        Calendar mcurrentTime = Calendar.getInstance();
        int curHour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int curMinute = mcurrentTime.get(Calendar.MINUTE);
    	
    	// The window lies within one day and includes both end minutes. For 08:30–22:15: 22:15 is
    	// active, 22:16 and 08:29 are not. A start later than the end matches no time.
    	if(curHour >= startHour && curHour <= endHour){
    		if(curHour == startHour && curMinute < startMin){
    			return false;
    		}
    		if(curHour == endHour && curMinute > endMin){
    			return false;
    		}
    		return true;
    	}
    	
    	return false;
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The double extras are truncated to whole units before scaling, e.g. freqCheck 2.9
		// becomes 2 minutes, or 120000 ms. A missing extra defaults to 1.
		long temp = (int) (intent.getDoubleExtra("freqCheck", 1));

		freqCheck = temp * 60 * 1000;

		temp = (int) (intent.getDoubleExtra("syncPeriod", 1));
        syncPeriod = temp * 1000;

		temp = (int) (intent.getDoubleExtra("screenOff", 1));
        screenOff = temp * 1000;

        root = intent.getBooleanExtra("root", false);
        toggleWifi = intent.getBooleanExtra("wifi", false);
        disCharging = intent.getBooleanExtra("disCharging", false);
        hours = intent.getBooleanExtra("hours", false);
        String tempStartTime = intent.getStringExtra("startTime");
        String tempEndTime = intent.getStringExtra("endTime");
        this.whiteList = intent.getStringArrayListExtra("whiteList");
        this.killWhiteList = intent.getBooleanExtra("killWhiteList", false);
        this.timeToStopApp = new HashMap<>();
        
        // Both times must be "H:MM" strings. A missing extra, a missing colon or a non-numeric
        // part throws before the service goes to the foreground.
        String[] startTime = tempStartTime.split(":");
        String[] endTime = tempEndTime.split(":");
        
        this.startHour = Integer.parseInt(startTime[0]);
        this.startMin = Integer.parseInt(startTime[1]);
        this.endHour = Integer.parseInt(endTime[0]);
        this.endMin = Integer.parseInt(endTime[1]);

        // Reusing this id on every tick replaces the notification instead of adding a new one.
        startForeground(970912, buildForegroundNotification());
	    Log.i("[HP]", "Starting with syncPeriod: " + syncPeriod + ", freqCheck: " + freqCheck + ", screenOff: " + screenOff);

	    // Listen for Wifi connections
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

	    // A repeated start replaces the receiver of the previous one.
	    if (wifiReceiver != null) {
	        unregisterReceiver(wifiReceiver);
	    }
	    wifiReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
	                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
	                boolean connected = netInfo.isConnectedOrConnecting();
                    Log.i("[HP]", "Wifi: " + connected);
                    // While ignoreWifiChanges is set, only wifiConnected follows the broadcast;
                    // wifiMode is corrected later, during the sync stage.
                    if(!ignoreWifiChanges){
                    	wifiMode = connected;
                    }
                    wifiConnected = connected;
	            }
	        }
	    };
	    registerReceiver(wifiReceiver, intentFilter);

	    // Seeds both flags from the current connection, since the receiver only reports later
	    // changes.
	    wifiMode = isWifiConnected();
	    wifiConnected = wifiMode;
	    
	    // Define what to do every second. A repeated start replaces the running loop.
	    if (handler != null) {
	        handler.removeCallbacks(runnable);
	    }
		handler = new Handler();
		runnable = new Runnable() {
			
			// Stage 3 is the screen-off delay entered from shouldRun. Starting at 2 means the
			// first sync comes only after a full freqCheck wait.
			private int stage = 2; // Initial state: 0 -> Enable connection 1 -> Wait for sync 2-> Time until next sync
			private long timeWaited = 0;
			private boolean screenOn = false;
			private boolean charging = false;
			private boolean inactiveHours = false;
			// Milliseconds until the next whitelist scan while the screen is off. It counts down
			// 1000 per tick.
			private long timeToProcessCheck = 0;
			
			// Determines whether a whitelisted app is running
			private boolean whiteListedAppRunning(){
				
				boolean appRunning = false;
				
				try {
					List<String> processes = MainActivity.getProcesses(root);
					
					for(String p : processes){

						if(whiteList.contains(p)){
							
							status = "Inactive - " + p;
							
							// The first time a listed app is seen with the screen off, it gets a
							// deadline 30 minutes ahead. A scan at or after that time stops it and
							// forgets the deadline.
							if(killWhiteList){
								if(!screenOn){
									if(!timeToStopApp.keySet().contains(p)){
										timeToStopApp.put(p, (System.currentTimeMillis() + (30 * 60 * 1000)));
										Log.i("[HP]", "Tracking app: " + p);
									}
									else {
										if(System.currentTimeMillis() >= timeToStopApp.get(p)){
											Log.i("[HP]", "Killing app: " + p);
											stopApp(p);
											timeToStopApp.remove(p);
										}
									}
								}
								else {
									// Any scan while the screen is on drops all pending deadlines,
									// so each screen-off period restarts the 30 minutes.
									timeToStopApp.clear();
								}
							}
							
							appRunning = true;
							
							// Without killing, one match is enough; with killing, the loop
							// continues so every listed process gets tracked.
							if(!killWhiteList){
								break;
							}
						}
						else {
							// A process not on the list has no deadline to keep.
							timeToStopApp.remove(p);
							if(!appRunning){
								status = wifiMode ? "Running - WiFi Mode" : "Running - Data";
							}
						}
					}
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return appRunning;
				
			}
			
			// Whether the sync cycle should advance on this tick
			private boolean shouldRun(){
				
				// Checks run in priority order: inactive hours, then charging, then screen.
				// Entering inactive hours turns the connection on; leaving them turns it off and
				// restarts the freqCheck wait.
				if(hours && !inactiveHours && !isActiveTime()){
	                // Enter inactive hours
					status = "Inactive";
	                Log.i("[HP]", "Not within active hours.");
	                inactiveHours = true;
	                setConnection(true, context, wifiMode);
	                return false;
	            }
	            else if(hours && inactiveHours && isActiveTime()){
	                // Enter active hours
	                status = "Running";
	            	Log.i("[HP]", "Active hours entered.");
	            	inactiveHours = false;
	            	setConnection(false, context, wifiMode);
	            	stage = 2;
	            	timeWaited = 0;
	            }
	            if(hours && inactiveHours){
	                status = "Inactive";
	                return false;
	            }
	            // If charging disable if configured to stall during charging
	            else if(isCharging(context) && !charging && disCharging){
	            	Log.i("[HP]", "Device charging, beginning stalling...");
	            	charging = true;
	            	setConnection(true, context, wifiMode);
	            	status = "Charging - Paused";
	            	return false;
	            }
	            else if(!isCharging(context) && charging && disCharging){
	                Log.i("[HP]", "Device charging stopped, stopping stalling...");
	                charging = false;
	                stage = 2;
	                timeWaited = 0;
	                setConnection(false, context, wifiMode);
	                // In Wi-Fi mode setConnection touches only Wi-Fi, so data is switched off
	                // explicitly as well.
	                if(wifiMode){
	                	setDataConnection(false, context);
	                }
	            }
	            if(isCharging(context) && disCharging){
	                status = "Charging - Paused";
	                return false;
	            }
	            else if(isScreenOn() && !screenOn){
	                Log.i("[HP]", "Screen on, waiting will be restarted");
	                setConnection(true, context, wifiMode);
	                screenOn = true;
	                timeWaited = 0;
	                whiteListedAppRunning();
	            }
	            else if(!isScreenOn() && screenOn){
	                Log.i("[HP]", "Screen off, waiting starting");
	                screenOn = false;
	                Log.i("[HP]", "Delayed " + screenOff);
	                // The screen turning off starts the screenOff countdown in stage 3 and forces
	                // a whitelist scan on the next eligible tick.
	                stage = 3;
	                timeWaited = 0;
	                timeToProcessCheck = 0;

	                WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	                if(!wifi.isWifiEnabled()){
	                    // If wifi drops, always use data 
	                    wifiMode = false;
	                }
	                
	                Log.i("[HP]", "Entering screen off delay stage...");
	            }
	            // The cycle stays paused for as long as the screen is on.
	            if(screenOn){
	            	ignoreWifiChanges = false;
	            	
	            	if(!status.contains("Inactive")){
	            		status = wifiMode ? "Running - WiFi Mode" : "Running - Data Mode";
	            	}
	                return false;
	            }
	            else if(timeToProcessCheck <= 0 && !whiteList.isEmpty()){
	            	if(whiteListedAppRunning()){
	            		return false;
	            	}
	            	else {
	            		timeToProcessCheck = 1 * 60 * 1000;
	            	}
	            }
	            else {
	            	timeToProcessCheck -= 1000;
	            }
	            
				return true;
			}
			
			@Override
			public void run() {

				// onDestroy sets this flag; returning without reposting ends the loop.
				if (stopped) {
					return;
				}
				// Paused ticks still repost and refresh the notification so the status text
				// follows the pause reason.
				if (!shouldRun()) {
					handler.postDelayed(runnable, 1000);
					startForeground(970912, buildForegroundNotification());
					return;
				}

				if (stage == 0) {
					// Enable connection for syncing
					setConnection(true, context, wifiMode);
					stage = 1;
					timeWaited = 0;
					Log.i("[HP]", "Entering syncing stage with wifiMode: " + wifiMode);
				} else if (stage == 1) {
					// Wait while connection syncs
					if (timeWaited < syncPeriod) {
				    	// During sync, wifiMode follows the live Wi-Fi state, so the switch-off at
				    	// the end targets the link actually in use.
				    	wifiMode = wifiConnected;
						timeWaited += 1000;
						ContentResolver.setMasterSyncAutomatically(true);
					} else {
						timeWaited = 0;
						stage = 2;
						setConnection(false, context, wifiMode);
						Log.i("[HP]", "Exiting syncing stage with wifiMode: " + wifiMode);
					}
				} else if (stage == 2) {
					// Wait till next sync period
					if (timeWaited < freqCheck) {
					    // Always prefer wifi
					    if(!wifiMode && wifiConnected){
	                        wifiMode = true;
	                    }
						timeWaited += 1000;
					} else {
						stage = 0;
						timeWaited = 0;
					}
				} else if (stage == 3) {
					// Wait before we turn off network connection
					if (timeWaited < screenOff) {
						// The countdown only advances while the screen stays off.
						if (!screenOn) {
							timeWaited += 1000;
						}
					} else {
						stage = 2;
						timeWaited = 0;
						// From here, Wi-Fi broadcasts no longer change wifiMode until the screen
						// comes back on.
						ignoreWifiChanges = true;
						setConnection(false, context, wifiMode);
						if(wifiMode){
							setDataConnection(false, context);
						}
						Log.i("[HP]", "Entering sleep stage...");
					}
				}

				// Run this again in a second
				handler.postDelayed(runnable, 1000);
			}
		};

		// Start now
        handler.postDelayed(runnable, 0);
        
		// A restarted service gets its last intent again, so the extras read above are present.
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		Log.i("[HP]", "Starting...");
		Toast.makeText(this, "Starting...", Toast.LENGTH_LONG).show();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Toast.makeText(this, "Stopping...", Toast.LENGTH_SHORT).show();
		Log.i("[HP]", "Stopping...");
        // Ends the Runnable loop at its next tick.
        stopped = true;
        if (wifiReceiver != null) {
            unregisterReceiver(wifiReceiver);
        }
	}

}
