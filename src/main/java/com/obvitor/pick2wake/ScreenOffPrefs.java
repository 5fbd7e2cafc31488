/*
 * Static accessors for the three screen-off flags. ScreenOffUnlockActivity sets the unlocked and
 * enabled flags, and SettingsActivity clears enabled and device-admin when the feature is turned
 * off. Both read the flags to choose what to show. Setters use commit(), which writes
 * synchronously, so the value is saved by the time the setter returns.
 */
package com.obvitor.pick2wake;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored in its own "ScreenOffFeature" file, separate from "pick2wake_prefs". Unlocked (FeatureState),
 * enabled and device-admin are separate flags that all default to false.
 */
public class ScreenOffPrefs {

    /**
     * All six accessors go through this, so every flag lives in the one file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ScreenOffFeature", Context.MODE_PRIVATE);
    }

    static void setFeatureState(Context context, boolean state) {
        getPrefs(context).edit().putBoolean("ScreenOffFeatureState", state).commit();
    }

    static boolean getFeatureState(Context context) {
        return getPrefs(context).getBoolean("ScreenOffFeatureState", false);
    }

    static void setFeatureEnabled(Context context, boolean state) {
        getPrefs(context).edit().putBoolean("ScreenOffFeatureEnabled", state).commit();
    }

    static boolean isFeatureEnabled(Context context) {
        return getPrefs(context).getBoolean("ScreenOffFeatureEnabled", false);
    }

    static void setDeviceAdminEnabled(Context context, boolean state) {
        getPrefs(context).edit().putBoolean("ScreenOffDeviceAdminEnabled", state).commit();
    }

    static boolean isDeviceAdminEnabled(Context context) {
        return getPrefs(context).getBoolean("ScreenOffDeviceAdminEnabled", false);
    }
}
