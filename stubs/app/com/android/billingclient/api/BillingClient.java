// Stand-in for the Play billing library (com.android.billingclient), which the build cannot have.
// Only the members that MainActivity calls, under the names it calls; it answers unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class BillingClient {
    /** BILLING_UNAVAILABLE: every answer carries it, so no product is shown and nothing is bought. */
    static final int UNPAID_RESPONSE = 3;
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Answers at once on the caller's thread, unlike the library, which reports setup later.
        stateListener.onBillingSetupFinished(new BillingResult(UNPAID_RESPONSE));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        responseListener.onSkuDetailsResponse(new BillingResult(UNPAID_RESPONSE), new ArrayList<SkuDetails>());
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(UNPAID_RESPONSE);
        // The listener hears before launchBillingFlow returns, whereas the library calls it later.
        listener.onPurchasesUpdated(result, new ArrayList<Purchase>());
        return result;
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        consumeListener.onConsumeResponse(new BillingResult(UNPAID_RESPONSE), params.purchaseToken);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /** Enables pending purchases; the stand-in has none. */
        public Builder b() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Builds the client. */
        public BillingClient a() {
            return new BillingClient(listener);
        }
    }
}
