/*
 * Receiver for the unlock event. When the stored "set" value is 1 and the action is
 * ACTION_USER_PRESENT, it stops ScreenOffService and starts MyService; a missing key reads as -1
 * and does nothing.
 */
package com.obvitor.pick2wake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ScreenOnBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("pick2wake_prefs", Context.MODE_PRIVATE);
        Log.i("ScreenOnBroadcast", context.getClass().toString());
        int set = prefs.getInt("set", -1);
        if(set==1) {
            if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                context.stopService(new Intent(context, ScreenOffService.class));
                context.startService(new Intent(context, MyService.class));
            }
        }
    }

}
