/*
 * Locks the screen through device admin, first asking for admin rights if they are missing. When
 * the admin component is active, onCreate calls lockNow and closes at once. Otherwise it opens the
 * system admin-grant screen, and onActivityResult records a granted result in ScreenOffPrefs
 * before closing.
 */
package com.obvitor.pick2wake;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class ScreenOff extends Activity {


    static DevicePolicyManager policyManager;
    static ComponentName adminComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adminComponent = new ComponentName(this, Darclass.class);
        policyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (!policyManager.isAdminActive(adminComponent)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            startActivityForResult(intent, 0);

            SharedPreferences prefs = getSharedPreferences("pick2wake_prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Set each time the grant screen is opened, whatever the user then chooses.
            editor.putInt("uninstall", 1);
            editor.commit();

        } else {
            policyManager.lockNow();
            // Finishes the activity right after locking, so it does not stay open behind the lock
            // screen.
            super.onBackPressed();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent i = new Intent();
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                setResult(Activity.RESULT_OK, i);
                ScreenOffPrefs.setDeviceAdminEnabled(this, true);
            }
        }
        // Closes in every case; a refused grant leaves ScreenOffPrefs unchanged.
        super.onBackPressed();
    }
}
