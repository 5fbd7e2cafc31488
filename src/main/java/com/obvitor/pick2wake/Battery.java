/*
 * Keeps a partial wake lock, listens to the gyroscope and the proximity sensor, and briefly turns
 * the screen on in one case: the screen is off, the proximity reading is above zero, and the
 * gyroscope X-axis rate reaches a threshold taken from the stored sensitivity. onCreate sets the
 * threshold and takes the partial lock. onStartCommand registers both sensor listeners and makes
 * the service foreground. onSensorChanged keeps the latest reading of each sensor in fields, so
 * each event is judged against the other sensor's last value. onDestroy unregisters the listeners
 * and releases the lock that onCreate acquired.
 */
package com.obvitor.pick2wake;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class Battery extends Service implements SensorEventListener {


    SensorManager sensorManager;
    Sensor gyroSensor;

    Sensor proximitySensor;
    PowerManager.WakeLock partialWakeLock;
    /**
     * X-axis rotation rate in rad/s that the gyroscope must reach; 2 stays for sensitivity 3 or
     * any value other than 1 or 2.
     */
    double threshold = 2;
    float[] axisBuffer = new float[3];
    float[] scratch = new float[3];

    /**
     * Starts above zero, so a gyroscope event can wake the screen before any proximity event has
     * arrived.
     */
    int proximityValue = 5;
    double gyroValue = 0;


    // called on service creation
    public void onCreate() {

        sendBroadcast(new Intent("YouWillNeverKillMe"));
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Held with no timeout for the whole life of the service, so the CPU keeps delivering
        // sensor events while the screen is off; only onDestroy releases it.
        partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "d:tag");
        partialWakeLock.acquire();
        // Lower sensitivity means a larger threshold: 1 gives 3.0, 2 gives 2.5, and the default 3
        // keeps 2.0.
        int sensitivity = getSharedPreferences("pick2wake_prefs", MODE_PRIVATE).getInt("sensitivity", 3);

        if (sensitivity == 2) {
            threshold = 2.5;
        }
        if (sensitivity == 1) {
            threshold = 3;
        }

    }


    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        Sensor sensor = sensorEvent.sensor;

        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        if (sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // The int cast truncates, so a fractional distance below 1 becomes 0 and blocks
            // wake-up.
            proximityValue = (int) sensorEvent.values[0];
        }
        if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // Only the X axis is read, so turns about the other axes never count, and a negative
            // rate never reaches the positive threshold.
            gyroValue = sensorEvent.values[0];
        }

        // Wakes only when the screen is off; events with the screen already on just update the
        // stored readings.
        if (!pm.isScreenOn()){
            // Example with sensitivity 2: a proximity of 5 and an X rate of 2.7 pass (2.7 >= 2.5),
            // while a rate of 2.3 does not.
            if (proximityValue > 0 && gyroValue >= threshold)
            {
                @SuppressWarnings("deprecation")
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK| PowerManager.ACQUIRE_CAUSES_WAKEUP, "T:tag");
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the 500 ms
                // timeout caps how long it could be held, and it is released at once anyway.
                wl.acquire(500);
                wl.release();
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        super.onStartCommand(intent, flags, startId);
        SharedPreferences prefs = getSharedPreferences("pick2wake_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Resets the disconnected flag in the shared prefs file on every start of the service.
        editor.putInt("disconnected", 0);
        editor.commit();
        sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
        gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // Both listeners are this same object, so onSensorChanged tells the sources apart by
        // sensor type.
        sensorManager.registerListener(this, gyroSensor, SensorManager.SENSOR_DELAY_NORMAL);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this,proximitySensor,SensorManager.SENSOR_DELAY_NORMAL);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O a foreground notification must name a channel that exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("com.obvitor.pick2wake",
                    "My Background Service", NotificationManager.IMPORTANCE_LOW));
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Pick to wake")
                .setContentText("You have enabled the service")
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setChannelId("com.obvitor.pick2wake");



        Notification notification = notificationBuilder.build();

        // Promotes the service to foreground with notification id 1, so it can keep running with
        // no activity open.
        startForeground(1, notification);

        Log.i("Battery", "You have enabled the service");

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and onStartCommand again.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {

        sensorManager.unregisterListener(this);
        partialWakeLock.release();

    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }
}
