/*
 * Reacts to boot, charger connection and low battery, and does nothing unless the "set" flag in
 * pick2wake_prefs is 1. Boot starts MyService. Low battery posts a notification and may play the
 * default notification sound. When the battery saver option is on, low battery also stops
 * MyService and ScreenOffService and records this in the "batlow" flag. The next charger
 * connection sees that flag, clears it and starts MyService again. The user options come from the
 * default shared preferences, a separate file from pick2wake_prefs.
 */
package com.obvitor.pick2wake;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ReceiverBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other action is ignored; the branches below cannot overlap because each checks a
        // different action.
        if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {

            SharedPreferences prefs = context.getSharedPreferences("pick2wake_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
                        int set = prefs.getInt("set" , -1);

            if (set == 1 && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

                Intent startServiceIntent = new Intent(context, MyService.class);


                // On O and later the service must be started with startForegroundService while the
                // app is in the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(startServiceIntent);
                } else {
                    context.startService(startServiceIntent);
                }
            }
            if (set == 1 && intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {

                // Restarts only if the low-battery branch stopped the service, and clears the flag
                // first, so there is one restart per low-battery stop; plugging in at other times
                // changes nothing.
                if (prefs.getInt("batlow", -1) == 1) {
                    editor.putInt("batlow", 0);
                    editor.commit();
                    Intent startServiceIntent = new Intent(context, MyService.class);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(startServiceIntent);
                    } else {
                        context.startService(startServiceIntent);
                    }
                }
            }
            if (set == 1 && intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                // A null receiver returns the last sticky battery-status broadcast without
                // registering anything.
                Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // Whole percent, truncated: level 7 of scale 50 gives 700 / 50.0 = 14.0, shown as
                // "14%".
                int batteryLevel = (int) ((batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100) / (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1));
                String battery = batteryLevel + "%";
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean isNotify = preferences.getBoolean("notify", true);  //return default value is true
                boolean isRingTone = preferences.getBoolean("RingTone_Notification", true);
                // Defaults: notification and sound on, battery saver off.
                boolean isBatterysaverchecked = preferences.getBoolean("bat", false);

                // With saver on, the notification says the service is held and opens MainActivity;
                // with saver off, it offers saver mode and opens SettingsActivity. Both use id 0,
                // so a newer alert replaces an older one.
                if (isNotify && isBatterysaverchecked) {
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle("Battery Saver Mode")
                                    .setContentText("Service held on low battery level: " + battery);

                    Intent resultIntent = new Intent(context, MainActivity.class);
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(
                                    context,
                                    0,
                                    resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotifyMgr =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotifyMgr != null) {
                        mNotifyMgr.notify(0, mBuilder.build());
                    }

                } else if (isNotify && !isBatterysaverchecked) {
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(context)
                                    .setSmallIcon(R.mipmap.ic_launcher)
                                    .setContentTitle("Battery low Alert")
                                    .setContentText("Click to enable battery saver mode");

                    Intent resultIntent = new Intent(context, SettingsActivity.class);
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(
                                    context,
                                    0,
                                    resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotifyMgr =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotifyMgr != null) {
                        mNotifyMgr.notify(0, mBuilder.build());
                    }
                }
                // Plays the default notification sound unless its URI is empty; any exception is
                // logged and ignored, so the saver step below still runs.
                if (isRingTone) {
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
                        Log.i("ReceiverBroadcast", "Ringtone : " + notification.toString());
                        if (!Uri.EMPTY.equals(notification)) {
                            ringtone.play();
                        }
                    } catch (Exception e) {
                        Log.e("RestartServiceReceiver", e.getMessage());
                    }
                }

                // Both services are stopped, whichever one is running before or after the
                // screen-off handoff; "batlow" 1 lets the next charger connection restart
                // MyService.
                if (isBatterysaverchecked == true) {
                    editor.putInt("batlow", 1);
                    editor.commit();
                    context.stopService(new Intent(context, MyService.class));
                    context.stopService(new Intent(context, ScreenOffService.class));
                }
            }

        }
    }
}
