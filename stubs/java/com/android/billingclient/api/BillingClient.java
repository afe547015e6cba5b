// Stand-in for the Play Billing client API: answers unpaid (products listed with prices, nothing owned, a purchase ends USER_CANCELED) unless a test sets a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static String testPurchaseType;
    private static Purchase testPurchase;

    /** Test hook: the store then owns this purchase of the given ProductType (null clears). */
    public static void setTestPurchase(String productType, Purchase purchase) {
        testPurchaseType = productType;
        testPurchase = purchase;
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * Accepts a null listener and no enablePendingPurchases call; the library's build() throws
         * IllegalArgumentException for each.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, code == BillingResponseCode.OK ? "" : "Stand-in response " + code);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Always connects with OK and never calls onBillingServiceDisconnected; a real connection
        // can fail or drop.
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    /**
     * These calls never check ready; the library answers SERVICE_DISCONNECTED until the connection
     * is set up.
     */
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported supported; the library gives FEATURE_NOT_SUPPORTED where the
        // store lacks one.
        return result(BillingResponseCode.OK);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        // Every requested id is listed, even unknown ones, which the library leaves out.
        for (QueryProductDetailsParams.Product p : params.products)
            list.add(new ProductDetails(p.productId, p.productType));
        main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase bought = testPurchase != null && testPurchase.getProducts().contains(productId) ? testPurchase : null;
        main.post(() -> listener.onPurchasesUpdated(result(bought != null ? BillingResponseCode.OK : BillingResponseCode.USER_CANCELED),
                bought != null ? Collections.singletonList(bought) : null));
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> owned = new ArrayList<>();
        if (testPurchase != null && params.productType.equals(testPurchaseType)) owned.add(testPurchase);
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK), owned));
    }

    private static boolean owns(String token) {
        return testPurchase != null && testPurchase.getPurchaseToken().equals(token);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        boolean owned = owns(params.purchaseToken);
        if (owned) testPurchase.acknowledged = true;
        main.post(() -> l.onAcknowledgePurchaseResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED)));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean owned = owns(params.purchaseToken);
        if (owned) testPurchase = null;
        main.post(() -> l.onConsumeResponse(result(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken));
    }
}
