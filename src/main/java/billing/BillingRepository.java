/*
 * Wraps a Play Billing client for a single in-app product and turns its asynchronous answers into
 * two LiveData streams that screens observe. The constructor connects at once. Setup triggers a
 * details query, and that query's callback starts a purchases query. refreshPurchases and finished
 * purchase flows feed the same publishPurchases path. Every store answer is reduced to a
 * FetchStatus by its response code, so an observer reads the outcome and the data from one object.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import billingstate.ProductDetailsResult;
import billingstate.PurchaseResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Talks to the store for the one in-app product, "p2w_ad_free". Once connected it fetches the
 * product's details first and the user's purchases after them, so a product result is always
 * there before the first purchase result.
 */
public class BillingRepository implements PurchasesUpdatedListener, BillingClientStateListener {

    private static final String AD_FREE_PRODUCT_ID = "p2w_ad_free";

    /**
     * Public and replaceable. The repository itself only uses this client: it connects it, queries
     * through it and launches flows on it.
     */
    public BillingClient billingClient;

    private final MutableLiveData<ProductDetailsResult> productDetailsResult = new MutableLiveData<>();
    private final MutableLiveData<PurchaseResult> purchaseResult = new MutableLiveData<>();

    public BillingRepository(BillingClient.Builder builder) {
        // The listener must be set before build, or completed purchase flows would never reach
        // onPurchasesUpdated. startConnection then leads to onBillingSetupFinished.
        billingClient = builder.setListener(this).build();
        billingClient.startConnection(this);
    }

    /**
     * Each new answer replaces the previous value, so a late observer gets only the latest result.
     */
    public LiveData<ProductDetailsResult> getProductDetailsResult() {
        return productDetailsResult;
    }

    public LiveData<PurchaseResult> getPurchaseResult() {
        return purchaseResult;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // A failed setup makes both queries fail too, and that is reported as a failed fetch.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(AD_FREE_PRODUCT_ID)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(product))
                .build();
        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList) {
                ProductDetailsResult details = new ProductDetailsResult();
                details.status = toFetchStatus(result);
                // The list is stored as the store returned it, so on a failed fetch an observer
                // should check status before reading it.
                details.productDetailsList = productDetailsList;
                productDetailsResult.setValue(details);
                // Runs whether or not the details fetch succeeded, so a purchase result is always
                // published after setup.
                queryPurchases();
            }
        });
    }

    // A later getBillingRepository call sees the disconnected state and builds a new repository.
    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * Only purchases are queried again; the product details stay as first fetched.
     */
    public void refreshPurchases(Context context) {
        queryPurchases();
    }

    /**
     * Nothing is published here. The outcome returns through onPurchasesUpdated, so a cancelled
     * flow publishes FETCH_FAILED with empty flags.
     */
    public void launchPurchaseFlow(Activity activity, ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams))
                .build();
        billingClient.launchBillingFlow(activity, flowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        publishPurchases(billingResult, purchases);
    }

    private void queryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                publishPurchases(result, purchases);
            }
        });
    }

    /**
     * A fresh map is built each time, so a product no longer in the answer drops out rather than
     * keeping its old flag. A null list yields an empty map. If two purchases name the same
     * product, the later one's state wins. For example, one purchase of "p2w_ad_free" in state 1
     * gives {"p2w_ad_free": 1}.
     */
    private void publishPurchases(BillingResult billingResult, List<Purchase> purchases) {
        PurchaseResult result = new PurchaseResult();
        result.status = toFetchStatus(billingResult);
        result.purchaseFlags = new HashMap<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                for (String productId : purchase.getProducts()) {
                    result.purchaseFlags.put(productId, purchase.getPurchaseState());
                }
            }
        }
        purchaseResult.setValue(result);
    }

    /**
     * Only OK counts as success. USER_CANCELED or SERVICE_DISCONNECTED, for instance, both become
     * FETCH_FAILED.
     */
    private static FetchStatus toFetchStatus(BillingResult billingResult) {
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                ? FetchStatus.FETCH_SUCCESS : FetchStatus.FETCH_FAILED;
    }
}
