/*
 * Receiver that, while the stored "set" value is 1, restarts ScreenOffService on ACTION_SCREEN_OFF
 * and stops it on ACTION_USER_PRESENT. It does nothing for any other value, including the -1 read
 * when the key is missing.
 */
package com.obvitor.pick2wake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class SuperReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs= context.getSharedPreferences("pick2wake_prefs", Context.MODE_PRIVATE);
        Log.i("ScreenOnBroadcast", context.getClass().toString());
        int set = prefs.getInt("set", -1);
        if(set==1) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("SuperReceiver", "Screen off triggered");
                Intent i = new Intent(context, ScreenOffService.class);
                // Stopping before starting makes the service run onCreate again, which reacquires
                // its wake locks and rereads the sensitivity.
                context.stopService(i);
                context.startService(i);
            }
        }
        if (set == 1) {
            if (intent.getAction().equals(Intent.ACTION_USER_PRESENT))
                context.stopService(new Intent(context, ScreenOffService.class));

        }
    }

}
