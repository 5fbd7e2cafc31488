/*
 * Receives the screen-off broadcast registered by MyService and, while "set" is 1, hands over from
 * MyService to ScreenOffService.
 */
package com.obvitor.pick2wake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class ScreenOffBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {



            SharedPreferences prefs = context.getSharedPreferences("pick2wake_prefs", Context.MODE_PRIVATE);
            int set = prefs.getInt("set", -1);

            // A missing flag reads as -1 and a disabled one as 0; both do nothing.
            if (set == 1 )
            {
                Intent startServiceIntent = new Intent(context, ScreenOffService.class);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(startServiceIntent);
                } else {
                    context.startService(startServiceIntent);
                }

                Intent stopServiceIntent = new Intent(context, MyService.class);
                // Stopping MyService runs its onDestroy, which unregisters this receiver.
                context.stopService(stopServiceIntent);


            }
    }
}
