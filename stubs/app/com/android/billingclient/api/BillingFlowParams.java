// Stand-in for the Play billing library (com.android.billingclient), which the build cannot have.
// Only the members that MainActivity calls, under the names it calls; it answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
