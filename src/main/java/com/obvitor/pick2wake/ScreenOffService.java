/*
 * Foreground service that wakes the screen when the phone is lifted while the screen is off.
 * Accelerometer y-readings pass through a low-pass filter, and the remaining linear acceleration
 * is compared with a threshold chosen from the "sensitivity" preference. A wake lock with
 * ACQUIRE_CAUSES_WAKEUP then turns the screen on. onCreate sets up wake locks, receivers and the
 * threshold, onStartCommand registers the sensor listeners, and onDestroy undoes both. The
 * filtered gravity is stored in GlobalValues on every reading and read back in onCreate, because
 * SuperReceiver stops and restarts this service on each screen-off when "set" is 1.
 */
package com.obvitor.pick2wake;

import android.app.KeyguardManager;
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
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class ScreenOffService extends Service implements SensorEventListener {

    private String logTag = "ScreenOffService";
    SensorManager sensorManager;
    Sensor accelerometer;
    Sensor proximitySensor;
    PowerManager powerManager;
    PowerManager.WakeLock partialWakeLock;
    PowerManager.WakeLock screenWakeLock;
    PowerManager.WakeLock proximityWakeLock;
    private SensorManager sensorManagerAlt;
    BroadcastReceiver screenOffReceiver;
    BroadcastReceiver screenOnReceiver;
    KeyguardManager keyguardManager;
    /**
     * Minimum filtered y-acceleration, in m/s², that counts as a pick-up.
     */
    double sensitivityThreshold = 2.5;
    static int instanceCount = 0;
    /**
     * Only index 1, the y axis, is ever used in this array and in linear_acceleration.
     */
    float[] gravity = new float[3];
    float[] linear_acceleration = new float[3];
    int proximityValue = 5;         // Starts non-zero so waking works before any proximity reading arrives
    /**
     * True only when onStartCommand finds no proximity wake lock and listens to the proximity
     * sensor itself; otherwise proximityValue stays 5.
     */
    boolean hasProximitySensor = false;

    @Override
    public void onCreate() {
        sendBroadcast(new Intent("YouWillNeverKillMe"));
        startForegroundNotification();
        instanceCount++;

        powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        // Keeps the CPU running while the screen is off so accelerometer events keep arriving; it
        // is released once the screen has been woken.
        partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);

        IntentFilter screenOffIntentFilter = new IntentFilter();
        screenOffIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenOffReceiver = new SuperReceiver();
        registerReceiver(screenOffReceiver, screenOffIntentFilter);

        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, which is
        // how onSensorChanged wakes the device.
        screenWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, logTag);

        // A proximity screen-off lock keeps the screen off while something covers the sensor, for
        // example in a pocket.
        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, logTag);

        // The two locks are acquired as a pair, and only when both exist and neither is held
        // already.
        if (partialWakeLock != null && !partialWakeLock.isHeld() && proximityWakeLock != null && !proximityWakeLock.isHeld()) {
            partialWakeLock.acquire();
            proximityWakeLock.acquire();
        }

        SharedPreferences prefs = getSharedPreferences("pick2wake_prefs", MODE_PRIVATE);
        // A missing key reads as 1 and keeps 2.5; a value of 2 gives 2.0 and 3 gives 1.5, so a
        // higher setting wakes on a weaker lift.
        int sensitivity = prefs.getInt("sensitivity", 1);
        if (sensitivity == 2)
            sensitivityThreshold = 2.0;
        if (sensitivity == 3)
            sensitivityThreshold = 1.5;

        IntentFilter screenOnIntentFilter = new IntentFilter();
        screenOnIntentFilter.addAction(Intent.ACTION_USER_PRESENT);

        screenOnReceiver = new ScreenOnBroadcastReceiver();
        // ACTION_USER_PRESENT fires when the user unlocks the device; ScreenOnBroadcastReceiver
        // then stops this service if "set" is 1.
        registerReceiver(screenOnReceiver, screenOnIntentFilter);

        keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);

        // Initialize the last known gravity value
        gravity[1] = GlobalValues.getValue("gravity") != null ? (float) GlobalValues.getValue("gravity") : 0f;
    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor sensor = sensorEvent.sensor;
        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Low-pass filter with weights 0.8 and about 0.2. From gravity 9.0 and a reading of
            // 12.0 it gives 9.6, leaving linear acceleration 2.4. That wakes at sensitivity 2
            // (threshold 2.0) but not at the default 2.5.
            gravity[1] = gravity[1] * 0.8F + sensorEvent.values[1] * 0.19999999F;
            linear_acceleration[1] = sensorEvent.values[1] - gravity[1];
            // Saved on every reading so the next instance starts from it. Starting from 0 instead,
            // a first reading of 9.8 would give gravity 1.96 and linear acceleration 7.84, above
            // every threshold.
            GlobalValues.putValue("gravity", gravity[1]);
        }

        // If the proximity sensor is read directly, track its value
        if (hasProximitySensor && sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Truncated to int, so any reading below 1 becomes 0 and blocks the wake check below.
            proximityValue = (int) sensorEvent.values[0];
        }

        // Wakes only while the screen is off, with nothing close to the proximity sensor, and only
        // when this accelerometer event's linear y-acceleration reaches the threshold.
        if (!powerManager.isScreenOn() && proximityValue > 0 && sensor.getType() == Sensor.TYPE_ACCELEROMETER &&
                linear_acceleration[1] >= sensitivityThreshold) {
            if (screenWakeLock != null && !screenWakeLock.isHeld()) {
                // The timed acquire wakes the screen; the release right after means the lock does
                // not keep it on.
                screenWakeLock.acquire(500);
                screenWakeLock.release();
            }
            // Once the screen is on, the CPU no longer needs holding. This instance does not
            // reacquire the lock; the new instance created by SuperReceiver on the next screen-off
            // does.
            if (partialWakeLock != null && partialWakeLock.isHeld()) {
                partialWakeLock.release();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        SharedPreferences sp = getSharedPreferences("pick2wake_prefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // Clears the "disconnected" value in the shared pick2wake_prefs file on every start
        // command.
        edit.putInt("disconnected", 0);
        edit.commit();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sensorManagerAlt = (SensorManager) getSystemService(getApplicationContext().SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registration happens on each start command; onDestroy's unregisterListener(this) removes
        // every sensor this service listens to.
        sensorManager.registerListener(ScreenOffService.this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        // Without a proximity wake lock, read the proximity sensor directly
        if (proximityWakeLock == null) {
            hasProximitySensor = true;
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(ScreenOffService.this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, MainActivity.class),
                        0
                );
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(
                        this);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle("Pick to Wake");
        mBuilder.setContentText("You have enabled the service");
        mBuilder.setOngoing(true);
        mBuilder.setAutoCancel(true);

        Notification n = mBuilder.build();
        Log.i(logTag, "You have enabled the service");
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    /**
     * Android 8.0 and later require a notification channel for the foreground notification, so the
     * channel is created first. Both branches call startForeground with id 2 and a notification
     * whose tap opens MainActivity.
     */
    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.obvitor.pick2wake";
            String channelName = "My Background Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            assert manager != null;
            manager.createNotificationChannel(chan);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            Notification notification = notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Pick To Wake")
                    .setContentText("Click here to open the app")
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .build();

            // Reached from the start of onCreate, so the service is in the foreground before it
            // takes wake locks or registers receivers.
            startForeground(2, notification);
        } else {
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Pick To Wake")
                    .setContentText("Click here to open the app")
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(2, notification);
        }
    }

    /**
     * Each wake lock is released only if held, because releasing an unheld lock throws. Both
     * receivers are registered unconditionally in onCreate, so they can be unregistered here.
     */
    @Override
    public void onDestroy() {
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }
        if (screenWakeLock != null && screenWakeLock.isHeld()) {
            screenWakeLock.release();
        }
        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
            proximityWakeLock.release();
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        unregisterReceiver(screenOnReceiver);
        unregisterReceiver(screenOffReceiver);
    }
}
