/*
 * Robolectric tests of the screen-off feature. They cover ScreenOff's device-admin request and its
 * lock, the unlock screen's animation tabs and replay, and the rewarded-ad path that unlocks the
 * feature. Ad loads are set per click with RewardedAd.answerNextLoadForTest. Dialogs are read
 * through ShadowDialog, and counting ProgressDialogs shows how many ad requests started.
 * ScreenOffPrefs is checked after each step, and MainActivity and SettingsActivity are opened to
 * see that those screens reflect it.
 */
package com.obvitor.pick2wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts only dialogs of the given class among all those shown in the test, so the permission
     * and error dialogs do not add to a ProgressDialog count.
     */
    private static int shownDialogs(Class<?> type) {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += type.isInstance(dialog) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void screenOffAsksForAdminRecordsTheGrantAndThenLocks() {
        ActivityController<ScreenOff> controller = Robolectric.buildActivity(ScreenOff.class).setup();
        // ScreenOff asks for device admin with startActivityForResult as it opens. The test
        // answers RESULT_OK itself.
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf(controller.get()).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertTrue(ScreenOffPrefs.isDeviceAdminEnabled(app));
        assertTrue(controller.get().isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Once the grant is recorded, the main screen hides its try button with INVISIBLE, not
        // GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.try_screen_off).getVisibility());

        // Makes Darclass an active admin, so the next ScreenOff locks the keyguard and finishes
        // instead of asking again.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(new ComponentName(app, Darclass.class));
        ScreenOff screenOff = Robolectric.buildActivity(ScreenOff.class).setup().get();
        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(screenOff.isFinishing());
    }

    @Test
    public void tabsSwitchTheAnimationAndReplayReloadsIt() throws Exception {
        ScreenOffUnlockActivity activity = Robolectric.buildActivity(ScreenOffUnlockActivity.class).setup().get();
        ImageView animation = activity.findViewById(R.id.screen_off_animation_gif_view);
        assertEquals(R.drawable.screen_off_gif_widget_placeholder, shadowOf(animation.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.notification_view).performClick();
        // Each tab swaps the same image view's placeholder. Widget is the default.
        assertEquals(R.drawable.screen_off_gif_notification_placeholder, shadowOf(animation.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.widget_view).performClick();
        assertEquals(R.drawable.screen_off_gif_widget_placeholder, shadowOf(animation.getDrawable()).getCreatedFromResId());
        // Offline the load fails; replay starts it again, which shows the placeholder again.
        Request load = (Request) animation.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        // Waits up to 100 rounds of 100 ms, about 10 seconds, idling each round so Glide's
        // callbacks on the main looper can end the request.
        for (int i = 0; i < 100 && load.isRunning(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertFalse(load.isRunning());
        // The drawable is cleared so the next check proves replay set the placeholder again rather
        // than leaving the old one.
        animation.setImageDrawable(null);
        activity.findViewById(R.id.replay).performClick();
        assertEquals(R.drawable.screen_off_gif_widget_placeholder, shadowOf(animation.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unlockWithNoAdFillAsksForAdminAndEnablesOnTheGrant() {
        ActivityController<ScreenOffUnlockActivity> controller = Robolectric.buildActivity(ScreenOffUnlockActivity.class).setup();
        ScreenOffUnlockActivity activity = controller.get();
        activity.findViewById(R.id.unlock_screen_off).performClick();
        // One progress dialog is open while the ad loads.
        assertEquals(1, shownDialogs(ProgressDialog.class));
        idle();
        // After idling, with no ad answer set for this click, the feature is unlocked at once. The
        // title changes, the lock icon goes and the permission dialog opens.
        assertTrue(ScreenOffPrefs.getFeatureState(app));
        assertEquals(app.getString(R.string.screen_off_unlock_done_title), ((TextView) activity.findViewById(R.id.screen_off_unlock_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.unlock_button_icon).getVisibility());
        Dialog permission = ShadowDialog.getLatestDialog();
        assertTrue(permission.isShowing());

        permission.findViewById(R.id.permission_activate).performClick();
        assertEquals(ScreenOff.class.getName(), nextStartedActivity());
        // The pref is written directly because ScreenOff itself is not run here. Resuming must
        // then close the dialog and enable the feature.
        ScreenOffPrefs.setDeviceAdminEnabled(app, true);
        controller.pause().resume();
        assertFalse(permission.isShowing());
        assertTrue(ScreenOffPrefs.isFeatureEnabled(app));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settings must show the enabled state in its "screen_off" checkbox.
        assertTrue(((CheckBoxPreference) settings.findPreference("screen_off")).isChecked());
    }

    @Test
    public void withTheAdminEnabledTheUnlockGoesStraightToScreenOff() {
        // Stored before creation, since the check and the finish both happen in onCreate.
        ScreenOffPrefs.setDeviceAdminEnabled(app, true);
        // Finishing in onCreate, the activity is never started or resumed.
        ScreenOffUnlockActivity activity = Robolectric.buildActivity(ScreenOffUnlockActivity.class).create().get();
        assertEquals(ScreenOff.class.getName(), nextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adErrorsRetryUnlockOnTheSecondInternalErrorAndOneRequestAtATime() {
        ScreenOffUnlockActivity activity = Robolectric.buildActivity(ScreenOffUnlockActivity.class).setup().get();
        View unlock = activity.findViewById(R.id.unlock_screen_off);
        RewardedAd.answerNextLoadForTest(2);
        unlock.performClick();
        // A second click while the first ad is loading must not start another request: still one
        // ProgressDialog.
        unlock.performClick();
        assertEquals(1, shownDialogs(ProgressDialog.class));
        idle();
        Dialog retry = ShadowDialog.getLatestDialog();
        assertTrue(retry.findViewById(R.id.ad_error_dismiss) != null);
        retry.findViewById(R.id.ad_error_dismiss).performClick();
        // Dismissing the error leaves the feature locked.
        assertFalse(retry.isShowing());
        assertFalse(ScreenOffPrefs.getFeatureState(app));

        // After the earlier error, this answer still shows the error dialog and keeps the feature
        // locked.
        RewardedAd.answerNextLoadForTest(0);
        unlock.performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ad_error_dismiss) != null);
        assertFalse(ScreenOffPrefs.getFeatureState(app));
        RewardedAd.answerNextLoadForTest(0);
        // The same answer again unlocks, so failures are counted across clicks, and the permission
        // dialog follows as in the no-ad case.
        unlock.performClick();
        idle();
        assertTrue(ScreenOffPrefs.getFeatureState(app));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.permission_activate) != null);
    }
}
