// Stand-in for the billing library, which no registry here serves: only the members that this app calls.
// No store is reached. The store is this process's own lists: nothing is on sale and nothing is
// bought unless a test's own call puts it there, and a purchase flow always ends without a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> productsOnSale = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    /** The product of the latest purchase flow, for a test to read. */
    public static ProductDetails lastFlowProduct;

    /** For a test's own call only. */
    public static void putProductForTest(String productId, String formattedPrice) {
        productsOnSale.put(productId, new ProductDetails(productId, formattedPrice));
    }

    /** For a test's own call only: purchaseState is 1 for purchased, 2 for pending. */
    public static void putPurchaseForTest(String productId, int purchaseState) {
        purchases.add(new Purchase(productId, purchaseState));
    }

    /** For a test's own call only: the store as it starts, empty. */
    public static void clearStoreForTest() {
        productsOnSale.clear();
        purchases.clear();
        lastFlowProduct = null;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private int connectionState = 0;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int getConnectionState() {
        return connectionState;
    }

    public void startConnection(final BillingClientStateListener listener) {
        connectionState = 1;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                connectionState = 2;
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result = resultOfQuery();
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            if (result.getResponseCode() == BillingResponseCode.OK && productsOnSale.containsKey(product.productId)) {
                found.add(productsOnSale.get(product.productId));
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result, found);
            }
        });
    }

    public void queryPurchasesAsync(String productType, final PurchasesResponseListener listener) {
        final BillingResult result = resultOfQuery();
        final List<Purchase> found = result.getResponseCode() == BillingResponseCode.OK ? new ArrayList<>(purchases) : new ArrayList<Purchase>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, found);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        lastFlowProduct = params.productDetailsParamsList.get(0).productDetails;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    private BillingResult resultOfQuery() {
        return new BillingResult(connectionState == 2 ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
