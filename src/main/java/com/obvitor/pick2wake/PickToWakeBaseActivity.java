/*
 * Base activity that turns the billing repository's purchase result into a PurchaseState LiveData
 * for subclasses and keeps the stored ad-free preference in step with it. Purchases are refreshed
 * on every resume, so the observer set up in onCreate receives up-to-date results whenever the
 * screen returns.
 */
package com.obvitor.pick2wake;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import billing.FetchStatus;
import billingstate.PurchaseResult;
import prefs.AdFreePreferences;
import state.PurchaseState;
import status.PurchaseStatus;

import java.util.HashMap;

public class PickToWakeBaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    protected MutableLiveData<PurchaseState> purchaseStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        purchaseStatus = new MutableLiveData<>();
        new PurchaseState().status = PurchaseStatus.NONE;
        PickToWakeApp.getBillingRepository(this).getPurchaseResult().observe(this, new Observer<PurchaseResult>() {
            @Override
            public void onChanged(PurchaseResult adFreeState) {
                // The purchase flag value decides the state: 1 means PURCHASED and ad-free, 2
                // means PENDING with ads kept, and any other value leaves both unchanged.
                HashMap<String, Integer> flags = adFreeState.purchaseFlags;
                Integer adFreeValue = flags.get("p2w_ad_free");
                if (flags.containsKey("p2w_ad_free") && adFreeValue != null) {

                    if (adFreeValue == 1) {
                        PurchaseState purchaseState = new PurchaseState();
                        purchaseState.status = PurchaseStatus.PURCHASED;
                        purchaseStatus.setValue(purchaseState);
                        AdFreePreferences.setAdFree(PickToWakeBaseActivity.this, true);
                    } else if (adFreeValue == 2) {
                        PurchaseState purchaseState = new PurchaseState();
                        purchaseState.status = PurchaseStatus.PENDING;
                        purchaseStatus.setValue(purchaseState);
                        AdFreePreferences.setAdFree(PickToWakeBaseActivity.this, false);
                    }
                } else {
                    // A missing or null flag counts as not purchased only after a successful
                    // fetch; any other fetch status leaves the previous state untouched.
                    if (adFreeState.status == FetchStatus.FETCH_SUCCESS) {
                        PurchaseState purchaseState = new PurchaseState();
                        purchaseState.status = PurchaseStatus.NOT_PURCHASED;
                        purchaseStatus.setValue(purchaseState);
                        AdFreePreferences.setAdFree(PickToWakeBaseActivity.this, false);
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground so a purchase completed elsewhere reaches the
        // observer above.
        PickToWakeApp.getBillingRepository(this).refreshPurchases(this);
    }
}
