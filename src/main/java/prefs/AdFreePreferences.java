package prefs;

import android.content.Context;

/**
 * Stored in its own "AdFree" file, as ScreenOffPrefs keeps its flags in one of its own.
 */
public class AdFreePreferences {

    public static void setAdFree(Context context, boolean adFree) {
        context.getSharedPreferences("AdFree", Context.MODE_PRIVATE).edit().putBoolean("AdFree", adFree).commit();
    }
}
