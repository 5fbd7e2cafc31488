/*
 * Drives two screen-waking services under Robolectric with fake sensor events and a screen
 * reported as off, checking at each of three saved sensitivity levels that a reading just under
 * the level's threshold leaves the screen alone while one at or over it wakes it. The @Before hook
 * switches the screen off before each test, and saveSensitivity stores the level that the service
 * built next runs with. For Battery a gyroscope X rate wakes the screen only when a later
 * proximity reading rises from 0 to 5. For ScreenOffService a lifted accelerometer Y reading wakes
 * it, measured against a stored gravity estimate.
 */
package com.obvitor.pick2wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void screenOff() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
    }

    private void saveSensitivity(int level) {
        // commit() writes synchronously, so the level is on disk before the service built right
        // after it is created.
        app.getSharedPreferences("pick2wake_prefs", Context.MODE_PRIVATE).edit().putInt("sensitivity", level).commit();
    }

    private static android.hardware.SensorEvent event(int type, float... values) {
        // Values fill the event's value array in order, so event(TYPE_ACCELEROMETER, 0, r, 0) puts
        // r on the Y axis.
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type)).setValues(values).build();
    }

    private static boolean screenWoken() {
        // Only the most recently created wake lock is checked, so this is true just after a lock
        // tagged "T:tag" is made and false while the newest lock carries another tag.
        return "T:tag".equals(shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
    }

    @Test
    public void batteryServiceWakesOnAnXRateAtItsLevelsThreshold() {
        // Indexed by level - 1: level 1 needs an X rate of 3 and level 3 only 2, so a higher level
        // wakes more easily.
        double[] thresholds = {3, 2.5, 2};
        for (int level = 1; level <= 3; level++) {
            saveSensitivity(level);
            ServiceController<Battery> controller = Robolectric.buildService(Battery.class).create().startCommand(0, 1);
            Battery battery = controller.get();
            // Read right after start, the newest lock is the service's CPU lock, kept so the test
            // can check that destroy releases it.
            PowerManager.WakeLock cpuLock = ShadowPowerManager.getLatestWakeLock();
            String channel = shadowOf(battery).getLastForegroundNotification().getChannelId();
            // The foreground notification must name a channel that is already registered with the
            // notification manager.
            assertTrue(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel) != null);
            float threshold = (float) thresholds[level - 1];
            // 0.1 under the threshold, e.g. 2.9 at level 1, must not wake.
            battery.onSensorChanged(event(Sensor.TYPE_GYROSCOPE, threshold - 0.1f, 0, 0));
            assertFalse(screenWoken());
            // With the proximity sensor covered (0), even a rate exactly at the threshold leaves
            // the screen off.
            battery.onSensorChanged(event(Sensor.TYPE_PROXIMITY, 0));
            battery.onSensorChanged(event(Sensor.TYPE_GYROSCOPE, threshold, 0, 0));
            assertFalse(screenWoken());
            // Uncovering the sensor (5) after a qualifying rate is what wakes the screen in this
            // sequence.
            battery.onSensorChanged(event(Sensor.TYPE_PROXIMITY, 5));
            assertTrue(screenWoken());
            // The screen then follows its own timeout, and stopping the service frees the CPU.
            assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
            controller.destroy();
            assertFalse(cpuLock.isHeld());
        }
    }

    /** A fresh service that resumes the gravity estimate at 9.8, after one Y reading r: 0.8 * (r - 9.8). */
    private ScreenOffService liftedTo(float reading) {
        GlobalValues.putValue("gravity", 9.8f);
        ScreenOffService service = Robolectric.buildService(ScreenOffService.class).create().startCommand(0, 1).get();
        service.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0, reading, 0));
        return service;
    }

    @Test
    public void sensorServiceWakesOnALiftAtTheSavedLevelsThreshold() {
        double[] thresholds = {2.5, 2.0, 1.5};
        for (int level = 1; level <= 3; level++) {
            saveSensitivity(level);
            // Inverts the formula above: at level 1, 9.8 + 2.5 / 0.8 = 12.925, so readings of
            // 12.825 and 13.025 give estimates 2.42 and 2.58 on either side of 2.5.
            float lift = 9.8f + (float) thresholds[level - 1] / 0.8f;
            // Started from 0 instead of the saved estimate, this reading would wake the screen.
            ScreenOffService service = liftedTo(lift - 0.1f);
            // Below the threshold the CPU lock stays held and the screen lock is never acquired.
            assertTrue(service.partialWakeLock.isHeld());
            assertEquals(0, shadowOf(service.screenWakeLock).getTimesHeld());
            service = liftedTo(lift + 0.1f);
            assertFalse(service.partialWakeLock.isHeld());
            // A wake releases the CPU lock and takes the screen lock exactly once.
            assertEquals(1, shadowOf(service.screenWakeLock).getTimesHeld());
        }
    }

    @Test
    public void sensorServiceWithoutAProximityLockIsBlockedByACoveredSensor() {
        GlobalValues.putValue("gravity", 9.8f);
        ScreenOffService service = Robolectric.buildService(ScreenOffService.class).create().get();
        // Cleared between create() and the start, which is why this test calls onStartCommand
        // itself instead of chaining startCommand.
        service.proximityWakeLock = null;
        service.onStartCommand(null, 0, 1);
        service.onSensorChanged(event(Sensor.TYPE_PROXIMITY, 0));
        // 0.8 * (14 - 9.8) = 3.36 is over every level's threshold, so only the covered sensor can
        // keep the screen off.
        service.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0, 14f, 0));
        assertTrue(service.partialWakeLock.isHeld());
        assertEquals(0, shadowOf(service.screenWakeLock).getTimesHeld());
        service.onSensorChanged(event(Sensor.TYPE_PROXIMITY, 5));
        service.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, 0, 14f, 0));
        assertFalse(service.partialWakeLock.isHeld());
        assertEquals(1, shadowOf(service.screenWakeLock).getTimesHeld());
    }
}
