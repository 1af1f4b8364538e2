// Stand-in for the Play billing library (com.android.billingclient), which the build cannot have.
// Only the members that MainActivity calls, under the names it calls; it answers unpaid.
package com.android.billingclient.api;

public class ConsumeParams {
    String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        /** Sets the purchase token. */
        public Builder b(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Unlike the library, build checks no token.
         */
        public ConsumeParams build() {
            return params;
        }
    }
}
