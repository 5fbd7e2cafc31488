/*
 * Foreground service that waits for the screen to turn off while pick-to-wake is on. onCreate
 * first calls startForeground through createForegroundNotification, then registers a
 * ScreenOffBroadcastReceiver in code for ACTION_SCREEN_OFF. That receiver starts ScreenOffService
 * and stops this service, and onDestroy unregisters it. onStartCommand only resets the
 * "disconnected" flag and asks to be restarted if killed. MainActivity and ReceiverBroadcast start
 * it, and ReceiverBroadcast can also stop it.
 */
package com.obvitor.pick2wake;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class MyService extends Service {

    /**
     * Sensitivity 1 or any unknown value keeps 2, 2 gives 1.5, and 3 gives 1.0; the default read
     * here is 1, unlike Battery's default of 3.
     */
    double threshold = 2;
    int counter = 0;

    BroadcastReceiver screenOffReceiver;

    public void onCreate() {
        // Called first because a service started with startForegroundService must call
        // startForeground soon after, or the system ends it with an error.
        createForegroundNotification();
        sendBroadcast(new Intent("YouWillNeverKillMe"));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new ScreenOffBroadcastReceiver();
        // Screen-off broadcasts reach only receivers registered in code, so screen-off is heard
        // only while this service is alive.
        registerReceiver(screenOffReceiver, filter);

        int sensitivity = getSharedPreferences("pick2wake_prefs", MODE_PRIVATE).getInt("sensitivity", 1);

        if (sensitivity == 2) {
            threshold = 1.5;
        }
        if (sensitivity == 3) {
            threshold = 1.0;
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        SharedPreferences prefs = getSharedPreferences("pick2wake_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("disconnected", 0);
        editor.commit();

        Log.i("MyService", "Click here to open the app");

        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and so re-registers the receiver.
        return START_STICKY;
    }


    private void createForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before a notification naming it is posted; creating an
            // existing channel again is harmless.
            String channelId = "com.example.pick2wake";
            String CHANNEL_ONE_NAME = "My Background Service";

            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
            //Integer value representing the colour for
            // the notification light for this channel
            notificationChannel.setLightColor(Color.BLUE);
            //Value representing the level of Lockscreen
            // Visibility for this Notification Channel
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(notificationChannel);

            // Tapping this notification opens ScreenOffUnlockActivity, not MainActivity.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, new Intent
                            (this, ScreenOffUnlockActivity.class), 0);

            // PRIORITY_MAX matters only before Android O; on O and later the channel's low
            // importance applies instead.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                    R.mipmap.ic_launcher))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Pick To Wake")
                    .setContentText(getResources().getString(R.string.notification_message))
                    .setOngoing(true).setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);
                    mBuilder.setChannelId(channelId);

            Notification notification = mBuilder.build();
            startForeground(1, notification);
        } else {


            // Before Android O there are no channels, so the same notification is built without
            // one and without the large icon; both branches use id 1.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, new Intent
                            (this, ScreenOffUnlockActivity.class), 0);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Pick To Wake")
                    .setContentText(getResources().getString(R.string.notification_message))
                    .setOngoing(true).setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);

            Notification notification = mBuilder.build();
            startForeground(1, notification);
        }
    }


    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate; after this, screen-off is not heard until the
        // service is started again.
        unregisterReceiver(screenOffReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
