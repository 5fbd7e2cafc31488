/*
 * Robolectric tests of the splash hand-off and the main screen. They cover the toggle with its
 * stored "set" and "back" ints, the wake service's foreground notification, the back-press
 * restart, the help dialog and the navigation buttons. They read the "pick2wake_prefs" file, so
 * each step pins a stored value as well as a visible effect. Started and stopped services and
 * activities are taken from the application shadow's queues, which hand out each intent once and
 * in order.
 */
package com.obvitor.pick2wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test starts with this file empty unless it writes to it first, so getInt falls back to
     * -1 for unwritten keys.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("pick2wake_prefs", Context.MODE_PRIVATE);

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void splashOpensMainScreenOnceItHasPassed() throws Exception {
        // The application must be the manifest's PickToWakeApp, or the screens would run without
        // its setup.
        assertEquals(PickToWakeApp.class, app.getClass());
        Robolectric.buildActivity(Splash1.class).setup();
        Intent next = null;
        // Polls at most 50 times at 100 ms, about 5 seconds, with real sleeps rather than looper
        // idling. If nothing starts, next stays null and className fails with a
        // NullPointerException.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), className(next));
    }

    @Test
    public void enableStartsTheWakeServiceAndDisableStopsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button toggle = activity.findViewById(R.id.button);
        assertEquals("Enable", toggle.getText().toString());

        toggle.performClick();
        // The first click stores set=1 and back=3 and starts MyService.
        assertEquals(1, prefs.getInt("set", -1));
        assertEquals(3, prefs.getInt("back", -1));
        assertEquals("Disable", toggle.getText().toString());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyService.class.getName(), className(started));
        // Creating the started service shows the foreground notification it posts: its icon,
        // title, text and the unlock screen as its tap target.
        MyService service = Robolectric.buildService(MyService.class, started).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("Pick To Wake", shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.notification_message), shadowOf(notification).getContentText());
        assertEquals(ScreenOffUnlockActivity.class.getName(), className(shadowOf(notification.contentIntent).getSavedIntent()));

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, MyService.class);
        // MyService is listed as running before the second click, which then stores set=0, back=2
        // and stops the service.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        toggle.performClick();
        assertEquals(0, prefs.getInt("set", -1));
        assertEquals(2, prefs.getInt("back", -1));
        assertEquals("Enable", toggle.getText().toString());
        assertEquals(MyService.class.getName(), className(shadowOf(app).getNextStoppedService()));
    }

    @Test
    public void backPressAfterEnablingArmsTheRestartThenRestartsTheService() {
        // Seeds the state left by an enable click without clicking.
        prefs.edit().putInt("set", 1).putInt("back", 3).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With back=3, the first back press only lowers back to 1 and stops nothing.
        activity.onBackPressed();
        assertEquals(1, prefs.getInt("back", -1));
        assertEquals(null, shadowOf(app).getNextStoppedService());

        // A new main screen, seeing back=1, restarts the service on back: it stops MyService and
        // then starts it again.
        Robolectric.buildActivity(MainActivity.class).setup().get().onBackPressed();
        assertEquals(MyService.class.getName(), className(shadowOf(app).getNextStoppedService()));
        assertEquals(MyService.class.getName(), className(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void helpDialogShowsTheAnimationViewAndItsButtonClosesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.help).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView animation = dialog.findViewById(R.id.screen_on_animation_view);
        // The dialog's image must come from dialog11; getCreatedFromResId fails if another
        // drawable was loaded.
        assertEquals(R.drawable.dialog11, shadowOf(animation.getDrawable()).getCreatedFromResId());
        dialog.findViewById(R.id.screen_on_animation_dismiss).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mainScreenOpensSettingsAndTheScreenOffUnlock() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each click's intent is taken from the queue in click order, so settings must open before
        // the unlock screen.
        activity.findViewById(R.id.settings).performClick();
        assertEquals(SettingsActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
        activity.findViewById(R.id.try_screen_off).performClick();
        assertEquals(ScreenOffUnlockActivity.class.getName(), className(shadowOf(app).getNextStartedActivity()));
    }
}
