/*
 * Main screen that starts and stops MyService and shows its state. The toggle's look comes from
 * asking the system whether MyService is running. Each toggle also writes two flags to
 * pick2wake_prefs: "set" tells the broadcast receivers whether the service should be running, and
 * "back" drives what onBackPressed does. Other buttons open SettingsActivity and a help dialog
 * with an animated GIF. A screen-off trial button is shown only until device admin has been
 * granted, and this is rechecked on every resume.
 */
package com.obvitor.pick2wake;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class MainActivity extends AppCompatActivity {
    public static TextView statusText;
    Button toggleButton;
    int counter=0;

    BroadcastReceiver screenOffReceiver=  new ReceiverBroadcast();
    int flag = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.time);
        toggleButton = findViewById(R.id.button);

        // Label and colours come from the live service list rather than the stored flag, so they
        // match the real service state even after the service was stopped elsewhere.
        if (isServiceRunning(MyService.class)){
            toggleButton.setBackgroundResource(R.drawable.disablee);
            toggleButton.setText(R.string.disable);
            toggleButton.setTextColor(getResources().getColor(R.color.screenOnDisable));
            statusText.setText("Pick your phone to wake the screen!");
        }
        else {
            toggleButton.setBackgroundResource(R.drawable.enablee);
            toggleButton.setText(R.string.enable);
            toggleButton.setTextColor(getResources().getColor(R.color.screenOnEnable));
            statusText.setText("Click enable to start the service");
        }

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isServiceRunning(MyService.class)) {

                    SharedPreferences prefs = getSharedPreferences("pick2wake_prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Enabling sets "set" to 1, so the receivers restart the service after boot,
                    // charging or screen-off. It also sets "back" to 3, so the next Back press
                    // only changes it to 1 (see onBackPressed).
                    editor.putInt("set", 1);
                    editor.commit();
                    editor.putInt("back", 3);
                    editor.commit();
                    Intent intent = new Intent(MainActivity.this, MyService.class);
                    // From Android O a background start must use startForegroundService, and
                    // MyService then calls startForeground in its onCreate.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                    toggleButton.setBackgroundResource(R.drawable.disablee);
                    toggleButton.setText(R.string.disable);
                    toggleButton.setTextColor(getResources().getColor(R.color.screenOnDisable));
                    statusText.setText("Pick your phone to wake the screen");
                }
                else{
                    SharedPreferences prefs = getSharedPreferences("pick2wake_prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Disabling clears "set", so the receivers stop restarting the service; "back"
                    // 2 makes onBackPressed do nothing extra.
                    editor.putInt("back", 2);
                    editor.putInt("set", 0);
                    editor.commit();

                    Intent intent = new Intent(MainActivity.this, MyService.class);
                    stopService(intent);
                    toggleButton.setBackgroundResource(R.drawable.enablee);
                    toggleButton.setText(R.string.enable);
                    toggleButton.setTextColor(getResources().getColor(R.color.screenOnEnable));
                    statusText.setText("Click enable to start the service");
                }
            }
        });
        findViewById(R.id.settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });
        // Shows or hides the screen-off trial button depending on whether device admin is enabled.
        refreshTryScreenOffButton();
    }

    public void showHelpDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.screen_on_animation_dialog);
        // Only the dismiss button closes the dialog, and that is where the Glide request is
        // cleared.
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Glide.with(MainActivity.this)
                .asGif()
                .load("https://assets.example/p2w/raw/master/screen_on_animation.gif")
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        // play the animation only once
                        resource.setLoopCount(1);
                        // Returning false lets Glide go on to put the GIF into the image view.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        // Returning false leaves failure handling to Glide.
                        return false;
                    }
                })
                .placeholder(R.drawable.dialog11)
                .into((ImageView) dialog.findViewById(R.id.screen_on_animation_view));

        dialog.show();
        dialog.findViewById(R.id.screen_on_animation_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the request on the image view stops the GIF and frees its resources
                // before the dialog goes away.
                Glide.with(getApplicationContext()).clear((View) dialog.findViewById(R.id.screen_on_animation_view));
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {

        SharedPreferences prefs = getSharedPreferences("pick2wake_prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Trace after enabling: "back" is 3, so the first Back press sets it to 1 and leaves. On a
        // later visit, "set" 1 and "back" 1 make Back stop and restart MyService before leaving.
        // After disabling, "set" is 0 and Back just leaves.
        if(prefs.getInt("set",-1)  == 1 && prefs.getInt("back" , -1)== 1) {
            Intent intent = new Intent(this, MyService.class);
            stopService(intent);
            startService(intent);
            super.onBackPressed();
        }
        else {
            if (prefs.getInt("back", -1) == 3) {
                editor.putInt("back", 1);
                editor.commit();
                super.onBackPressed();
            }
            else {
                super.onBackPressed();
            }
        }
    }



    /**
     * Compares the fully qualified class name against every running service the system reports;
     * from Android O that list holds only the app's own services, which is enough for MyService.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        Log.i("MainActivity" , "Stopped");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.i("MainActivity" , "Paused");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on each resume, so the button hides once admin has been granted and the user
        // comes back here.
        refreshTryScreenOffButton();
    }
    private boolean isAdminEnabled() {
        return ScreenOffPrefs.isDeviceAdminEnabled(this);
    }

    private void refreshTryScreenOffButton() {
        if (!isAdminEnabled()) {
            showTryScreenOffButton();
        } else {
            hideTryScreenOffButton();
        }
    }

    private void showTryScreenOffButton() {
        findViewById(R.id.try_screen_off).setVisibility(View.VISIBLE);
    }

    private void hideTryScreenOffButton() {
        // INVISIBLE keeps the button's layout space, so the other views do not shift.
        findViewById(R.id.try_screen_off).setVisibility(View.INVISIBLE);
    }

    public void tryScreenOff(View view) {
        startActivity(new Intent(this, ScreenOffUnlockActivity.class));
    }
}
