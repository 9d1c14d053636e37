/*
 * Stand-in for Play Billing's BillingClient: a store that answers unpaid. It connects and lists no
 * purchases; only a test's own call to addTestPurchase puts one there.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingClient {
    private static final Map<String, List<Purchase>> ownedPurchases = new ConcurrentHashMap<>();

    public static final class BillingResponseCode {
        public static final int OK = 0;
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: records a purchase of the given product type ("inapp" or "subs"). */
    public static void addTestPurchase(String productType, Purchase purchase) {
        ownedPurchases.computeIfAbsent(productType, type -> new CopyOnWriteArrayList<>()).add(purchase);
    }

    /** For tests only: forgets every purchase. */
    public static void clearTestPurchases() {
        ownedPurchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = ownedPurchases.get(params.productType);
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""),
                owned == null ? new ArrayList<>() : new ArrayList<>(owned));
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

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
