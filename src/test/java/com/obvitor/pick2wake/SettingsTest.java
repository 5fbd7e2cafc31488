/*
 * Builds SettingsActivity under Robolectric, presses its preferences by calling their click
 * listeners, and checks what each press changes in the device-admin state, the stored preferences
 * and the activities and services started. The uninstall entry must deactivate the admin before
 * opening the system uninstall screen for this package. The screen-off box behaves in two ways:
 * while unchecked it opens the unlock activity and stays unchecked; while checked it removes the
 * admin, clears both stored flags and starts nothing. The sensitivity dialog must store the tapped
 * level, restyle the options, update its label and restart MyService, then show the stored level
 * when it is reopened.
 */
package com.obvitor.pick2wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DevicePolicyManager policyManager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /**
     * The admin component that the tests activate and then expect the settings screen to
     * deactivate.
     */
    private final ComponentName admin = new ComponentName(app, Darclass.class);

    private static void click(Preference preference) {
        // Calls the preference's own listener directly, so this throws a NullPointerException if
        // the activity set no listener on it.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void uninstallRemovesTheAdminAndOpensTheUninstallScreen() {
        // The admin is made active first so that its removal by the click can be observed.
        shadowOf(policyManager).setActiveAdmin(admin);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findPreference("uni"));
        assertFalse(policyManager.isAdminActive(admin));
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.obvitor.pick2wake", uninstall.getDataString());
    }

    @Test
    public void screenOffBoxUnlocksWhileOffAndTurnsTheFeatureOffWhileOn() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("screen_off");
        click(box);
        assertEquals(ScreenOffUnlockActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The click alone does not tick the box; it stays unchecked while the unlock screen opens.
        assertFalse(box.isChecked());

        shadowOf(policyManager).setActiveAdmin(admin);
        ScreenOffPrefs.setFeatureEnabled(app, true);
        ScreenOffPrefs.setDeviceAdminEnabled(app, true);
        // The flags and the admin are set before a new activity is built, because the box is
        // checked only on an activity created after they are stored.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        box = (CheckBoxPreference) settings.findPreference("screen_off");
        assertTrue(box.isChecked());
        click(box);
        assertFalse(policyManager.isAdminActive(admin));
        assertFalse(ScreenOffPrefs.isFeatureEnabled(app));
        assertFalse(ScreenOffPrefs.isDeviceAdminEnabled(app));
        assertFalse(box.isChecked());
        // Turning the feature off starts no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sensitivityDialogStoresTheTappedLevelAndRestartsTheService() {
        SharedPreferences prefs = app.getSharedPreferences("pick2wake_prefs", Context.MODE_PRIVATE);
        // Stores 1 under "set" before the activity starts; with this the dialog opens with the low
        // option selected.
        prefs.edit().putInt("set", 1).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings.findPreference("sense"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertSelected(dialog, R.id.sensitivity_low);

        dialog.findViewById(R.id.sensitivity_fast).performClick();
        // The fast option stores level 3, the same scale that SensorServicesTest saves.
        assertEquals(3, prefs.getInt("sensitivity", -1));
        assertSelected(dialog, R.id.sensitivity_fast);
        assertEquals("Wake up when slightly lifted", ((TextView) dialog.findViewById(R.id.textView4)).getText().toString());
        // The tap restarts MyService: a stop is recorded first, then a start.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // button4 closes the dialog without changing the stored level.
        dialog.findViewById(R.id.button4).performClick();
        assertFalse(dialog.isShowing());

        click(settings.findPreference("sense"));
        // A reopened dialog shows the level stored by the earlier tap rather than the initial one.
        assertSelected(ShadowDialog.getLatestDialog(), R.id.sensitivity_fast);
    }

    /**
     * An option counts as selected only when both its background drawable resource and its text
     * colour match the selected style; each other option must match the unselected style.
     */
    private static void assertSelected(Dialog dialog, int selectedId) {
        for (int id : new int[]{R.id.sensitivity_low, R.id.sensitivity_medium, R.id.sensitivity_fast}) {
            TextView option = dialog.findViewById(id);
            boolean selected = id == selectedId;
            assertEquals(selected ? R.drawable.sensitivity_selected_background : R.drawable.sensitivity_unselected_background,
                    shadowOf(option.getBackground()).getCreatedFromResId());
            assertEquals(dialog.getContext().getColor(selected ? R.color.colorSensitivitySelectedText : R.color.colorSensitivityUnselectedText),
                    option.getCurrentTextColor());
        }
    }
}
