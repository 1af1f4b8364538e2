// Stand-in for the Play billing library (com.android.billingclient), which the build cannot have.
// Only the members that MainActivity calls, under the names it calls; it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    List<String> skus;
    String type;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
