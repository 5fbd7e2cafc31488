/*
 * Shows the upgrade-to-pro screen and switches it between a loading state, the price offer and a
 * purchase-success view. The base class's purchase state and the billing repository's
 * product-details result are merged into one LiveData of pairs, so whichever side changes, the
 * observer sees the latest value of both. The close, skip and done buttons just finish the
 * activity, while the purchase button starts the billing flow with the product chosen by that
 * observer. setUpListeners relies on purchaseStatus, which the base onCreate creates before this
 * class's onCreate continues.
 */
package com.obvitor.pick2wake.Monetization;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.ProductDetails;
import com.obvitor.pick2wake.PickToWakeApp;
import com.obvitor.pick2wake.PickToWakeBaseActivity;
import com.obvitor.pick2wake.R;

import billing.FetchStatus;
import billingstate.ProductDetailsResult;
import state.PurchaseState;
import status.PurchaseStatus;

import java.util.List;

public class GoProActivity extends PickToWakeBaseActivity {

    TextView skipButton;
    RelativeLayout purchaseButton;
    TextView priceText;
    ImageView closeButton;

    RelativeLayout proContent;
    RelativeLayout purchaseSuccessView;
    ProgressBar loadingBar;
    /**
     * Stays null until a successful fetch is observed with a not-purchased state, so the purchase
     * click passes whatever this holds at that moment.
     */
    ProductDetails productDetails;

    RelativeLayout congratsDoneView;

    /**
     * Each emission pairs the current purchase state with the current product-details result, and
     * either half may be null if its source has not produced a value yet.
     */
    private MediatorLiveData<Pair<PurchaseState, ProductDetailsResult>> combinedState = new MediatorLiveData<>();

    private void bindViews() {
        loadingBar = findViewById(R.id.pro_page_loading);
        closeButton = findViewById(R.id.go_pro_activity_close);
        priceText = findViewById(R.id.product_price);
        purchaseButton = findViewById(R.id.activity_go_pro_cta);
        skipButton = findViewById(R.id.skip_pro_cta);
        proContent = findViewById(R.id.pro_content);
        purchaseSuccessView = findViewById(R.id.pro_purchase_success_view);
        congratsDoneView = findViewById(R.id.activity_go_pro_congrats_done);
    }

    private void setUpListeners() {

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickToWakeApp.getBillingRepository(GoProActivity.this).launchPurchaseFlow(GoProActivity.this, productDetails);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        congratsDoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Reads the purchase half from purchaseStatus's current value, which is null until the
        // base class has seen its first purchase result; the observer below then ignores the pair.
        combinedState.addSource(PickToWakeApp.getBillingRepository(this).getProductDetailsResult(), new Observer<ProductDetailsResult>() {
            @Override
            public void onChanged(ProductDetailsResult productResult) {
                combinedState.setValue(new Pair<>(purchaseStatus.getValue(), productResult));
            }
        });

        // Fetches the repository again at the moment of the change so the pair carries the newest
        // product-details value alongside the new purchase state.
        combinedState.addSource(purchaseStatus, new Observer<PurchaseState>() {
            @Override
            public void onChanged(PurchaseState purchaseState) {
                ProductDetailsResult productResult = PickToWakeApp.getBillingRepository(GoProActivity.this).getProductDetailsResult().getValue();
                combinedState.setValue(new Pair<>(purchaseState, productResult));
            }
        });


        combinedState.observe(this, new Observer<Pair<PurchaseState, ProductDetailsResult>>() {
            @Override
            public void onChanged(Pair<PurchaseState, ProductDetailsResult> stateResultPair) {
                PurchaseState purchaseState = stateResultPair.first;
                ProductDetailsResult productDetailsData = stateResultPair.second;
                // Only NOT_PURCHASED and PURCHASED change the screen; PENDING, NONE or a null
                // state leave the views exactly as they were, for example with the loading bar
                // still spinning.
                if (purchaseState != null && purchaseState.status == PurchaseStatus.NOT_PURCHASED) {
                    if (productDetailsData.status == FetchStatus.FETCH_SUCCESS) {
                        List<ProductDetails> productDetailsList = productDetailsData.productDetailsList;
                        if (productDetailsList != null && productDetailsList.size() > 0) {
                            try {
                                // Only the first product in the list is offered, so a list of
                                // three products still shows and buys only index 0.
                                GoProActivity.this.productDetails = productDetailsList.get(0);
                                // If anything here throws, the catch keeps the loading bar visible
                                // and the offer hidden, although productDetails has already been
                                // set on the line above.
                                priceText.setText(GoProActivity.this.productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                loadingBar.setVisibility(View.GONE);
                                proContent.setVisibility(View.VISIBLE);
                            } catch (Exception ignored) {

                            }
                        }
                    }
                } else if (purchaseState != null && purchaseState.status == PurchaseStatus.PURCHASED) {
                    // Reached whenever the purchase state becomes PURCHASED, even after the offer
                    // was shown, so a completed purchase replaces the offer in place.
                    purchaseSuccessView.setVisibility(View.VISIBLE);
                    proContent.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_go_pro);
        // Views must be bound before listeners are attached, because setUpListeners dereferences
        // every one of these fields.
        bindViews();
        setUpListeners();
    }
}
