/*
 * Shows the splash layout, then after 750 ms checks for root on a background HandlerThread by
 * running su. The result is passed to MainActivity as the "root" extra. The activity finishes once
 * MainActivity is started, so the splash does not stay behind.
 */
package ixteren.screenoffmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SplashActivity extends Activity {
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_splash);
        // The splash shows for 750 ms before the root check and the switch to MainActivity. The
        // check waits for su, so it runs on its own thread.
        final HandlerThread rootCheck = new HandlerThread("rootCheck");
        rootCheck.start();
        new Handler(rootCheck.getLooper()).postDelayed(new Runnable(){
            @Override
            public void run() {
                Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                
                Process su = null;
                boolean success = false;
                try {
                    su = Runtime.getRuntime().exec("su -c pwd");
                    BufferedReader in = new BufferedReader(new InputStreamReader(su.getInputStream()));
                
                    // Any output line means su ran pwd; no output, as when access is refused,
                    // means no root. An IOException, such as su being absent, also leaves success
                    // false.
                    String line = in.readLine();
                    if (line == null) {
                        Log.i("[HP]", "No root access");
                    }
                    else {
                        Log.i("[HP]", "Root access granted");
                        success = true;
                    }
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    if(su != null){
                        // Ends the su process whether or not the read succeeded.
                        su.destroy();
                    }
                }
                
                mainIntent.putExtra("root", success);
                // The looper stops after this task, so the thread ends.
                rootCheck.quitSafely();
                // Starting the activity and finishing happen on the UI thread; finishing removes
                // the splash from the back stack.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SplashActivity.this.startActivity(mainIntent);
                        SplashActivity.this.finish();
                    }
                });
            }
         }, 750);
    }

}
