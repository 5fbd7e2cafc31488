/*
 * Screen that unlocks the screen-off feature through a rewarded ad, then asks for the device-admin
 * permission. Progress lives in ScreenOffPrefs. markUnlocked sets the unlocked flag, onResume sets
 * the enabled flag once device admin is on, and a set device-admin flag sends the user straight to
 * ScreenOff. The unlock button either finishes (when already unlocked) or loads a rewarded ad.
 * Earning the reward, the ad failing to show, and most load errors all call markUnlocked, which
 * updates the views and opens the permission dialog that leads to ScreenOff. A demo GIF, in the
 * widget or notification variant per the selected toggle, plays once and offers a replay control.
 */
package com.obvitor.pick2wake;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class ScreenOffUnlockActivity extends AppCompatActivity {

    private ImageView animationView;
    private LinearLayout replayView;
    /**
     * Static, so the last choice made by chooseGifSource carries into later instances; loadGif
     * calls chooseGifSource before using it.
     */
    private static String gifUrl = "https://media.example/animations/screen_off_widget_animation.gif";
    private static int placeholderResId = R.drawable.screen_off_gif_widget_placeholder;
    /**
     * Static count of internal load errors in this process. It is not reset in this class, so
     * errors from different visits to this screen add up.
     */
    private static int errorRetryCount = 0;
    /**
     * Blocks a second ad load while one is pending. unlockScreenOff sets it, and the load
     * callbacks clear it while the progress dialog is still showing.
     */
    private static boolean adInProgress = false;
    /**
     * Kept as a field so onResume, onNewIntent and onDestroy can dismiss it.
     */
    private Dialog permissionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //If Screen Off is already unlocked and enabled go directly to ScreenOff class
        if (isAdminEnabled()) {
            startActivity(new Intent(this, ScreenOff.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_screen_off_unlock);

        animationView = findViewById(R.id.screen_off_animation_gif_view);
        replayView = findViewById(R.id.replay);

        loadGif();
        // Unlocked earlier, for example by a previous ad or before Settings turned the feature
        // off, but admin not granted: show the done state and ask for the permission again.
        if (isUnlocked()) {
            showUnlockedState();
            if (!isAdminEnabled()) {
                showPermissionDialog();
            }
        }
    }

    private void showRewardedAd() {

        // Not cancelable, so the user waits until a load callback dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        final RewardedAd rewardedAd = new RewardedAd(
                this, "ca-app-pub-0000000000000000/0000000000");

        final RewardedAdLoadCallback callback = new RewardedAdLoadCallback() {

            @Override
            public void onRewardedAdLoaded() {
                // Dismissed only if still showing; adInProgress is cleared in the same branch.
                if (progressDialog.isShowing()) {
                    adInProgress = false;
                    progressDialog.dismiss();
                }
                // The reward callback grants the unlock and the close callback does nothing, so
                // closing the ad early leaves the feature locked.
                rewardedAd.show(ScreenOffUnlockActivity.this, new RewardedAdCallback() {
                    @Override
                    public void onRewardedAdOpened() {
                    }

                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        markUnlocked();
                    }

                    @Override
                    public void onRewardedAdClosed() {

                    }

                    @Override
                    public void onRewardedAdFailedToShow(int i) {
                        // A failure to show the ad unlocks anyway, so a broken ad does not block
                        // the feature.
                        markUnlocked();
                    }
                });
            }

            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                if (progressDialog.isShowing()) {
                    adInProgress = false;
                    progressDialog.dismiss();
                }
                /*
                 * ERROR_CODE_NETWORK_ERROR = 2
                 * ERROR_CODE_INTERNAL_ERROR = 0
                 * ERROR_CODE_INVALID_REQUEST = 1
                 * ERROR_CODE_NO_FILL = 3
                 *
                 * Network and internal errors show a retry dialog
                 * (the second internal error unlocks); any other error unlocks
                 */
                if (errorCode == 0 || errorCode == 2) {
                    // With the static counter, a first code 0 makes it 1 and shows the dialog, and
                    // a second code 0 makes it 2 and unlocks. Code 2 shows the dialog without
                    // counting.
                    if (errorCode == 0) {
                        errorRetryCount++;
                        if (errorRetryCount == 2) {
                            markUnlocked();
                            return;
                        }
                    }
                    // The dialog only informs the user; they retry with the unlock button.
                    final Dialog dialog = new Dialog(ScreenOffUnlockActivity.this);
                    dialog.setContentView(R.layout.rewarded_ad_network_error_dialog);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.show();

                    dialog.findViewById(R.id.ad_error_dismiss).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    markUnlocked();
                }
            }
        };

        // Loading starts here, and every later step happens in the callback above.
        rewardedAd.loadAd(new AdRequest.Builder().build(), callback);
    }

    /**
     * Picks the variant, then loads it with its placeholder. Returning false from both listener
     * methods lets Glide put the result or error drawable into animationView itself. Any
     * exception, such as the widget view having no background, falls back to the widget
     * placeholder.
     */
    private void loadGif() {
        try {
            chooseGifSource();
            Glide.with(this)
                    .asGif()
                    .load(gifUrl)
                    .placeholder(placeholderResId)
                    .listener(new RequestListener<GifDrawable>() {
                        @Override
                        public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                            onGifLoaded(resource);
                            // Plays once, so onAnimationEnd fires and the replay control appears.
                            resource.setLoopCount(1);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(animationView);
        } catch (Exception exception) {
            animationView.setImageResource(R.drawable.screen_off_gif_widget_placeholder);
        }
    }

    /**
     * The widget toggle counts as selected when its background has the same ConstantState as the
     * selected-background drawable that changeGifToWidget sets. Anything else picks the
     * notification variant.
     */
    private void chooseGifSource() {
        View widgetLayout = findViewById(R.id.widget_view);

        Drawable selectedBackground = widgetLayout.getBackground();

        Drawable.ConstantState constantState = selectedBackground.getConstantState();

        Drawable chosen = getResources().getDrawable(R.drawable.screen_off_gif_selected_background);

        if (constantState.equals(chosen.getConstantState())) {
            gifUrl = "https://media.example/animations/screen_off_widget_animation.gif";
            placeholderResId = R.drawable.screen_off_gif_widget_placeholder;
        } else {
            gifUrl = "https://media.example/animations/screen_off_notification_animation.gif";
            placeholderResId = R.drawable.screen_off_gif_notification_placeholder;
        }
    }

    /**
     * Replay reloads the GIF through loadGif rather than restarting the current drawable.
     */
    public void replayScreenOffAnimation(View view) {
        loadGif();
    }

    /**
     * The replay control is hidden while the animation plays and shown again from onAnimationEnd.
     */
    private void onGifLoaded(GifDrawable resource) {
        replayView.setVisibility(View.INVISIBLE);
        resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                replayView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * When already unlocked, the button just closes the screen. Otherwise a tap starts an ad only
     * when none is in progress, so repeated taps during loading are ignored.
     */
    public void unlockScreenOff(View view) {
        if (isUnlocked()) {
            finish();
        } else {
            if (!adInProgress) {
                adInProgress = true;
                showRewardedAd();
            }
        }
    }

    /**
     * Common end point of every unlock path: persists the flag, then shows the done state and the
     * permission dialog.
     */
    private void markUnlocked() {
        ScreenOffPrefs.setFeatureState(this, true);
        showUnlockedState();
        showPermissionDialog();
    }

    /**
     * Called only from onResume, once device admin is granted while the permission dialog is
     * showing.
     */
    private void enableFeature() {
        ScreenOffPrefs.setFeatureEnabled(this, true);
    }

    /**
     * A new dialog is created on each call and replaces the field. An outside touch does not
     * dismiss it, and its button opens ScreenOff while leaving this activity in place.
     */
    private void showPermissionDialog() {
        permissionDialog = new Dialog(this);
        permissionDialog.setContentView(R.layout.screen_off_permission_dialog);
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        permissionDialog.show();

        permissionDialog.findViewById(R.id.permission_activate)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(getBaseContext(), ScreenOff.class));
                    }
                });
    }

    private void showUnlockedState() {
        ((TextView) findViewById(R.id.screen_off_unlock_title)).setText(getResources().getString(R.string.screen_off_unlock_done_title));
        ((TextView) findViewById(R.id.screen_off_unlock_description)).setText(R.string.screen_off_unlock_done_description);
        ((TextView) findViewById(R.id.unlock_button_text)).setText(R.string.screen_off_button_unlock_done);
        findViewById(R.id.screen_off_annotation).setBackgroundResource(R.drawable.screen_off_annotation_unlocked_background);
        ((ImageView) findViewById(R.id.screen_off_annotation)).setImageResource(R.drawable.unlocked);
        findViewById(R.id.unlock_screen_off).setBackgroundResource(R.drawable.screen_off_unlock_done_button_background);
        findViewById(R.id.unlock_button_icon).setVisibility(View.GONE);
    }

    private boolean isUnlocked() {
        return ScreenOffPrefs.getFeatureState(this);
    }

    private boolean isAdminEnabled() {
        return ScreenOffPrefs.isDeviceAdminEnabled(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Returning from ScreenOff with device admin granted closes the permission dialog and sets the
     * enabled flag. The dialog check limits this to visits where the permission was asked. The GIF
     * reloads on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isAdminEnabled() && permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            enableFeature();
        }
        loadGif();
    }

    /**
     * Restarts itself with the new intent and no transition animations, so onCreate reruns and
     * re-reads the stored flags. The dialog is dismissed first so its window does not outlive the
     * finished activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        finish();
        overridePendingTransition(0,0);
        startActivity(intent);
        overridePendingTransition(0,0);
    }

    @Override
    protected void onDestroy() {
        // Dismissed with the activity so its window is not leaked; a recreated activity shows it
        // again from onCreate.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Marks the widget toggle as selected before loadGif, because chooseGifSource reads the choice
     * back from these backgrounds.
     */
    public void changeGifToWidget(View view) {
        findViewById(R.id.widget_view).setBackgroundResource(R.drawable.screen_off_gif_selected_background);
        findViewById(R.id.notification_view).setBackgroundResource(R.drawable.screen_off_gif_unselected_background);
        loadGif();
    }

    /**
     * Same as changeGifToWidget, with the notification toggle marked selected.
     */
    public void changeGifToNotification(View view) {
        findViewById(R.id.notification_view).setBackgroundResource(R.drawable.screen_off_gif_selected_background);
        findViewById(R.id.widget_view).setBackgroundResource(R.drawable.screen_off_gif_unselected_background);
        loadGif();
    }
}
