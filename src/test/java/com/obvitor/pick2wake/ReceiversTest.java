/*
 * Robolectric tests of the app's broadcast handling. Boot, low battery, power connected, screen
 * off and unlock broadcasts are sent to the application, then the resulting service starts and
 * stops, posted notifications and the "batlow" int are checked. Every test except the widget one
 * first stores set=1 in "pick2wake_prefs". The final test builds two widgets and taps each.
 */
package com.obvitor.pick2wake;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("pick2wake_prefs", Context.MODE_PRIVATE);

    /**
     * Receivers run on the main looper, so without idling the service queues would still be empty
     * when checked.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next intent. With none queued this throws, so it is used only where a start or stop
     * is expected.
     */
    private String nextStarted() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    private String nextStopped() {
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    @Test
    public void bootStartsTheWakeServiceWhenEnabled() {
        prefs.edit().putInt("set", 1).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(MyService.class.getName(), nextStarted());
    }

    @Test
    public void batteryLowPostsTheSaverNoticeOrThePrompt() {
        prefs.edit().putInt("set", 1).commit();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        settings.edit().putBoolean("bat", true).putBoolean("RingTone_Notification", false).commit();
        // A sticky broadcast, so the receiver can read the level. 30 of a scale of 200 is 15%, the
        // figure the notice must show.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        broadcast(Intent.ACTION_BATTERY_LOW);
        // Both low-battery notices use id 0, so the second one replaces the first in the same
        // slot.
        Notification notice = shadowOf(notifications).getNotification(0);
        assertEquals("Battery Saver Mode", shadowOf(notice).getContentTitle());
        assertEquals("Service held on low battery level: 15%", shadowOf(notice).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, prefs.getInt("batlow", -1));
        // The saver stops MyService first and ScreenOffService second; the queue checks that
        // order.
        assertEquals(MyService.class.getName(), nextStopped());
        assertEquals(ScreenOffService.class.getName(), nextStopped());

        // With the saver off, only the alert is posted: batlow stays 0 and no service is stopped.
        settings.edit().putBoolean("bat", false).commit();
        prefs.edit().putInt("batlow", 0).commit();
        broadcast(Intent.ACTION_BATTERY_LOW);
        notice = shadowOf(notifications).getNotification(0);
        assertEquals("Battery low Alert", shadowOf(notice).getContentTitle());
        assertEquals(SettingsActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(0, prefs.getInt("batlow", -1));
        assertEquals(null, shadowOf(app).getNextStoppedService());
    }

    @Test
    public void powerConnectedAfterTheSaverHeldTheServiceStartsItAgain() {
        prefs.edit().putInt("set", 1).putInt("batlow", 1).commit();
        // batlow=1 marks the service as held. Power clears it and starts MyService.
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(0, prefs.getInt("batlow", -1));
        assertEquals(MyService.class.getName(), nextStarted());
        // With batlow now 0, a second power broadcast starts nothing.
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void screenOffHandsTheWakeServiceOverToTheSensorService() {
        prefs.edit().putInt("set", 1).commit();
        // MyService is created first, so the screen-off broadcast has a wake service to hand over.
        Robolectric.buildService(MyService.class).create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(ScreenOffService.class.getName(), nextStarted());
        assertEquals(MyService.class.getName(), nextStopped());
    }

    @Test
    public void laterScreenOffRestartsTheSensorServiceAndUnlockSwapsBack() {
        prefs.edit().putInt("set", 1).commit();
        // With ScreenOffService already created, screen off stops and restarts it rather than
        // starting MyService.
        Robolectric.buildService(ScreenOffService.class).create();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(ScreenOffService.class.getName(), nextStopped());
        assertEquals(ScreenOffService.class.getName(), nextStarted());

        // Unlocking reverses the hand-off: the sensor service stops and MyService starts.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals(ScreenOffService.class.getName(), nextStopped());
        assertEquals(MyService.class.getName(), nextStarted());
    }

    @Test
    public void everyWidgetOpensTheScreenOffUnlockOnTap() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Two widgets are created, and each tap must queue its own unlock-screen start.
        for (int id : shadowOf(widgets).createWidgets(ScreenOffWidget.class, R.layout.screen_off_widget, 2)) {
            shadowOf(widgets).getViewFor(id).findViewById(R.id.screen_off_widget).performClick();
            assertEquals(ScreenOffUnlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
