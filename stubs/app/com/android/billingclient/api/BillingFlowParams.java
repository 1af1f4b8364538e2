// Stand-in for the Play billing library (com.android.billingclient), which the build cannot have.
// Only the members that MainActivity calls, under the names it calls; it answers unpaid.
package com.android.billingclient.api;

public class BillingFlowParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The argument is ignored, so the built params carry nothing.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
