/*
 * Preference screen with three click handlers: "sense" opens SensitivityDialog, "uni" drops device
 * admin and starts uninstall, and "screen_off" toggles the screen-off feature. The screen_off
 * checkbox shows the stored enabled flag from ScreenOffPrefs rather than the tap. It is resynced
 * in onResume, so returning from ScreenOffUnlockActivity shows the result.
 */
package com.obvitor.pick2wake;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        ListView v = getListView();
        v.setBackgroundResource(R.color.backgroundColor);

        final Preference dialogPreference = findPreference("sense");
        dialogPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new SensitivityDialog().show(SettingsActivity.this);
                return true;
            }
        });

        CheckBoxPreference uninstallPreference = (CheckBoxPreference) getPreferenceManager().findPreference("uni");
        uninstallPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ComponentName adminComponent = new ComponentName(SettingsActivity.this, Darclass.class);
                DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Android refuses to uninstall an app that is an active device admin, so the admin
                // is removed before the uninstall screen opens.
                if (policyManager.isAdminActive(adminComponent))
                    policyManager.removeActiveAdmin(adminComponent);

                Uri packageUri = Uri.parse("package:com.obvitor.pick2wake");
                Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
                startActivity(uninstallIntent);
                return true;
            }
        });

        setupScreenOffPreference();
    }

    private void setupScreenOffPreference() {
        final CheckBoxPreference checkBoxPreference = (CheckBoxPreference) getPreferenceManager().findPreference("screen_off");
        checkBoxPreference.setChecked(ScreenOffPrefs.isFeatureEnabled(this));
        checkBoxPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Turning the feature on goes through ScreenOffUnlockActivity, which sets the flag
                // later. Turning it off removes the admin and clears the enabled and device-admin
                // flags but leaves the unlocked flag, so turning it on again skips the ad.
                if (!ScreenOffPrefs.isFeatureEnabled(SettingsActivity.this)) {
                    startActivity(new Intent(SettingsActivity.this, ScreenOffUnlockActivity.class));
                } else {
                    ComponentName adminComponent = new ComponentName(SettingsActivity.this, Darclass.class);
                    DevicePolicyManager policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (policyManager.isAdminActive(adminComponent)) {
                        policyManager.removeActiveAdmin(adminComponent);
                    }
                    ScreenOffPrefs.setFeatureEnabled(SettingsActivity.this, false);
                    ScreenOffPrefs.setDeviceAdminEnabled(SettingsActivity.this, false);
                }
                // Resyncs with the stored flag. When enabling, the flag is still false here, so
                // the box stays unchecked until onResume after the unlock flow has set it.
                checkBoxPreference.setChecked(ScreenOffPrefs.isFeatureEnabled(SettingsActivity.this));
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the stored checked state and the listener after returning from other screens.
        setupScreenOffPreference();
    }
}
