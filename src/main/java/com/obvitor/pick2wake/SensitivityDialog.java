/*
 * Shows a dialog where the user picks one of three wake-up levels, highlights the stored level
 * when it opens, and saves each pick to shared preferences. show builds the dialog and styles the
 * three option views from the stored integer. It then attaches one listener per option. Each
 * listener restyles all three options, updates the caption, writes the new value and, when the
 * integer under "set" equals 1, stops and starts MyService. The views and the current level live
 * in fields so the anonymous listeners can reach them.
 */
package com.obvitor.pick2wake;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Dialog for picking one of three levels, stored under "sensitivity" in "pick2wake_prefs" as 1 (low), 2
 * (medium) or 3 (fast). Each tap saves at once; the close button only dismisses.
 */
public class SensitivityDialog {
    /**
     * Level of the latest tap in this dialog. show sets it to 1 before any tap, whatever value is
     * stored, and each listener overwrites it with the number it saves.
     */
    int level;
    /**
     * Kept as fields so the listeners created in show can restyle them. Each call of show rebinds
     * them to the views of the new dialog.
     */
    TextView lowOption,mediumOption,fastOption,caption;
    public void show(final Activity activity)
    {
        final Dialog dialog = new Dialog(activity);
        // Back or an outside touch closes the dialog with nothing left to do, since every pick is
        // already saved by then.
        dialog.setCancelable(true);
        dialog.setTitle("Sensitivity Level");
        // The layout must be set before the findViewById calls below, because they look up views
        // inside this content.
        dialog.setContentView(R.layout.sensitivity_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.themecolor);
        lowOption=dialog.findViewById(R.id.sensitivity_low);
        mediumOption=dialog.findViewById(R.id.sensitivity_medium);
        fastOption=dialog.findViewById(R.id.sensitivity_fast);
        // A missing key reads as -1. For example, a stored 2 fails the first test (it is neither 1
        // nor -1) and matches the second, so the medium option is highlighted. Any other value,
        // such as 0 or 4, matches no branch and leaves all three options as the layout draws them.
        SharedPreferences prefs=activity.getSharedPreferences("pick2wake_prefs",Context.MODE_PRIVATE);
        // no saved level yet counts as the low level
        if(prefs.getInt("sensitivity",-1)==1||prefs.getInt("sensitivity",-1)==-1) {
            lowOption.setBackgroundResource(R.drawable.sensitivity_selected_background);
            lowOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivitySelectedText));
            mediumOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
            mediumOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
            fastOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
            fastOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
        }
        else if (prefs.getInt("sensitivity",-1)==2)
        {
            lowOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
            lowOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
            mediumOption.setBackgroundResource(R.drawable.sensitivity_selected_background);
            mediumOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivitySelectedText));
            fastOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
            fastOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
        }

        else if (prefs.getInt("sensitivity",-1)==3)
        {
            lowOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
            lowOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
            mediumOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
            mediumOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
            fastOption.setBackgroundResource(R.drawable.sensitivity_selected_background);
            fastOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivitySelectedText));
        }

        // The caption starts as a neutral prompt and only gets a level description after a tap, so
        // reopening the dialog does not show the text for the stored level.
        caption=dialog.findViewById(R.id.textView4);

        level=1;
        caption.setText("Choose sensitivity");
        lowOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // All three options are restyled on each tap, so exactly one shows the selected
                // look no matter which was highlighted before.
                lowOption.setBackgroundResource(R.drawable.sensitivity_selected_background);
                lowOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivitySelectedText));
                mediumOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
                mediumOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
                fastOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
                fastOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));

                level=1;
                caption.setText("Wake up when well lifted");
                SharedPreferences prefs=activity.getSharedPreferences("pick2wake_prefs",Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor=prefs.edit();
                prefsEditor.putInt("sensitivity",1);
                // commit writes synchronously and returns only after the value is stored, so the
                // restart below happens with the new level already saved.
                prefsEditor.commit();
                // restart the running service so it uses the new level
                if(prefs.getInt("set",-1)==1) {
                    Intent mintent = new Intent(activity, MyService.class);
                    // Stopping first gives a fresh service instance. Calling startService alone on
                    // a running service would only deliver another start command to the existing
                    // instance.
                    activity.stopService(mintent);
                    activity.startService(mintent);
                }
            }
        });
        mediumOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Same steps as the low option, with 2 as the saved value and medium as the
                // highlighted view.
                lowOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
                lowOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
                mediumOption.setBackgroundResource(R.drawable.sensitivity_selected_background);
                mediumOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivitySelectedText));
                fastOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
                fastOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
                level=2;
                caption.setText("Wake up when moderately lifted");
                SharedPreferences prefs=activity.getSharedPreferences("pick2wake_prefs",Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor=prefs.edit();
                prefsEditor.putInt("sensitivity",2);
                prefsEditor.commit();
                // restart the running service so it uses the new level
                if(prefs.getInt("set",-1)==1) {

                    Intent mintent = new Intent(activity, MyService.class);
                    activity.stopService(mintent);
                    activity.startService(mintent);
                }
            }
        });
        fastOption.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Same steps again, with 3 as the saved value and the fast option highlighted.
                lowOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
                lowOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
                mediumOption.setBackgroundResource(R.drawable.sensitivity_unselected_background);
                mediumOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivityUnselectedText));
                fastOption.setBackgroundResource(R.drawable.sensitivity_selected_background);
                fastOption.setTextColor(activity.getResources().getColor(R.color.colorSensitivitySelectedText));
                level=3;
                caption.setText("Wake up when slightly lifted");
                SharedPreferences prefs=activity.getSharedPreferences("pick2wake_prefs",Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor=prefs.edit();
                prefsEditor.putInt("sensitivity",3);
                prefsEditor.commit();
                // restart the running service so it uses the new level
                if(prefs.getInt("set",-1)==1) {
                    Intent mintent = new Intent(activity, MyService.class);
                    activity.stopService(mintent);
                    activity.startService(mintent);
                }
            }
        });
        // Close button. Dismissing leaves the preferences and the service as the last tap left
        // them.
        Button dialogButton = dialog.findViewById(R.id.button4);
        dialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // show does not block. It returns at once, and the listeners run later on the UI thread
        // when the user taps.
        dialog.show();

    }
}
