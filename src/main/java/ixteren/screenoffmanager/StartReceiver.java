/*
 * When its broadcast arrives and the "boot" preference is true, rebuilds the service's start
 * intent from the stored preferences and starts ManagementService. Slider values are mapped to
 * real units here. The extra names match the keys that ManagementService reads.
 */
package ixteren.screenoffmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class StartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences settings = context.getSharedPreferences("somPrefs", Context.MODE_PRIVATE);
        if (settings.getBoolean("boot", false)) {
            Log.i("[HP]", "Starting on boot...");
            Intent serviceIntent = new Intent(context, ManagementService.class);
            // Each stored value is a 0–100 slider position, mapped linearly onto the MainActivity
            // range: position*(max−min)/100+min. The default 50 gives the midpoint, e.g. 50 on a
            // 1–61 range gives 31.
            serviceIntent.putExtra("freqCheck", settings.getInt("freqCheck", 50) * ((MainActivity.maxMinutesFreqCheck - MainActivity.minMinutesFreqCheck) / 100.0) + MainActivity.minMinutesFreqCheck);
            serviceIntent.putExtra("syncPeriod", settings.getInt("syncPeriod", 50) * ((MainActivity.maxSecondsSyncPeriod - MainActivity.minSecondsSyncPeriod) / 100.0) + MainActivity.minSecondsSyncPeriod);
            serviceIntent.putExtra("screenOff", settings.getInt("screenOff", 50) * ((MainActivity.maxSecondsScreenOffDelay - MainActivity.minSecondsScreenOffDelay) / 100.0) + MainActivity.minSecondsScreenOffDelay);
            serviceIntent.putExtra("root", settings.getBoolean("root", false));
            serviceIntent.putExtra("wifi", settings.getBoolean("wifi", true));
            serviceIntent.putExtra("disCharging", settings.getBoolean("disCharging", true));
            serviceIntent.putExtra("startTime", settings.getString("startTime", "00:00"));
            serviceIntent.putExtra("endTime", settings.getString("endTime", "23:59"));
            serviceIntent.putExtra("hours", settings.getBoolean("hours", false));
            serviceIntent.putExtra("killWhiteList", settings.getBoolean("killWhiteList", false));
            
            // The stored set is copied into an ArrayList because putStringArrayListExtra takes
            // only that type. A missing set yields an empty list, which turns off whitelist
            // scanning.
            Set<String> whiteList = settings.getStringSet("whiteList", new HashSet<String>());
            ArrayList<String> arrayListWhiteList = new ArrayList<>();
            for(String s : whiteList){
                arrayListWhiteList.add(s);
            }
            
            serviceIntent.putStringArrayListExtra("whiteList", arrayListWhiteList);
            context.startService(serviceIntent);
        }
    }
}
