/*
 * Stand-in for Play Billing's BillingClient: a store that answers unpaid. It connects, lists no
 * products and no purchases, and every billing flow ends cancelled, unpaid. Only a test's own
 * calls (addTestProduct, addTestPurchase, sendTestPurchaseUpdate) put anything there.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    private static final Map<String, List<Purchase>> ownedPurchases = new ConcurrentHashMap<>();
    private static final List<ProductDetails> products = new CopyOnWriteArrayList<>();
    private static volatile PurchasesUpdatedListener lastListener;
    private static volatile BillingClientStateListener lastStateListener;
    private static volatile int setupResponse = BillingResponseCode.OK;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: records a purchase of the given product type ("inapp" or "subs"). */
    public static void addTestPurchase(String productType, Purchase purchase) {
        ownedPurchases.computeIfAbsent(productType, type -> new CopyOnWriteArrayList<>()).add(purchase);
    }

    /** For tests only: forgets every product and purchase, and connects again. */
    public static void clearTestPurchases() {
        ownedPurchases.clear();
        products.clear();
        setupResponse = BillingResponseCode.OK;
    }

    /** For tests only: the response code the next connections finish with. */
    public static void setTestSetupResponse(int responseCode) {
        setupResponse = responseCode;
    }

    /** For tests only: the store drops the newest client's connection. */
    public static void disconnectForTest() {
        lastStateListener.onBillingServiceDisconnected();
    }

    /** For tests only: a product the store lists. */
    public static void addTestProduct(ProductDetails productDetails) {
        products.add(productDetails);
    }

    /** For tests only: the store completes a purchase and tells the newest client's listener. */
    public static void sendTestPurchaseUpdate(String productType, Purchase purchase) {
        addTestPurchase(productType, purchase);
        List<Purchase> update = new ArrayList<>();
        update.add(purchase);
        lastListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), update);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The listener is called before this returns, on the calling thread, whereas Play Billing
     * answers asynchronously on the main thread.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        lastStateListener = stateListener;
        stateListener.onBillingSetupFinished(new BillingResult(setupResponse,
                setupResponse == BillingResponseCode.OK ? "" : "Billing service unavailable"));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = ownedPurchases.get(params.productType);
        // This answers OK even before startConnection or after a failed setup, where Play Billing
        // reports an error code instead.
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""),
                owned == null ? new ArrayList<>() : new ArrayList<>(owned));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            for (ProductDetails details : products) {
                if (details.getProductId().equals(product.productId) && details.productType.equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found));
    }

    /** The flow opens and ends without a payment: the listener hears USER_CANCELED. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The listener hears this before launchBillingFlow returns, and the activity and params
        // are ignored.
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid"), null);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        // This answers OK at once for any token, even a null one, and leaves every stored purchase
        // as it was.
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * A missing listener or a skipped enablePendingPurchases is accepted here, while Play
         * Billing's build throws IllegalArgumentException for either.
         */
        public BillingClient build() {
            lastListener = listener;
            return new BillingClient(listener);
        }
    }
}
