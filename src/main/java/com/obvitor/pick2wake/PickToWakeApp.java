/*
 * Application entry point that initializes ads, owns the single shared billing repository and
 * tracks whether any activity is still started. getBillingRepository hands that repository out and
 * rebuilds it around a new client whenever the current client is missing or no longer connected.
 * Lifecycle callbacks count started activities so the session is reported as backgrounded and
 * reset only when the last one stops for a reason other than a configuration change.
 */
package com.obvitor.pick2wake;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import billing.BillingRepository;
import session.SessionManager;

public class PickToWakeApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped, so it stays above
     * zero while any activity is visible.
     */
    private int startedActivityCount = 0;
    private boolean changingConfigurations = false;

    private static BillingRepository billingRepository;

    @Override
    public void onCreate() {
        super.onCreate();
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });

        billingRepository = new BillingRepository(buildBillingClient(getApplicationContext()));
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Callers may get a different repository instance than on an earlier call, because a closed or
     * disconnected client causes a replacement.
     */
    public static BillingRepository getBillingRepository(Context context) {
        if (billingRepository == null ||
                billingRepository.billingClient == null || isDisconnectedState(billingRepository.billingClient.getConnectionState())) {
            billingRepository = new BillingRepository(buildBillingClient(context));
        }
        return billingRepository;
    }

    private static BillingClient.Builder buildBillingClient(Context context) {
        Context appContext = context.getApplicationContext();
        // Returns a builder rather than a built client, leaving construction to the repository,
        // and always uses the application context so no activity is retained.
        return BillingClient.newBuilder(appContext).enablePendingPurchases();
    }


    // Connection states 3 (closed) and 0 (disconnected) need a fresh client
    private static boolean isDisconnectedState(int i) {
        switch (i) {
            case 3:
            case 0:
                return true;
            default:
                return false;
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // During rotation the stopping activity reports a configuration change, so a 1-to-0 count
        // caused by recreation does not end the session.
        changingConfigurations = activity.isChangingConfigurations();
        startedActivityCount--;
        // With two started activities the count goes 2, then 1, then 0, and only the final stop
        // triggers backgrounding and then reset, in that order.
        if (startedActivityCount == 0 && !changingConfigurations) {
            SessionManager.getInstance().onAppBackgrounded();
            SessionManager.getInstance().reset();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
