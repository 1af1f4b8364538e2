// Stand-in for the Play billing library (com.android.billingclient), which the build cannot have.
// Only the members that MainActivity calls, under the names it calls; it answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Both setters drop their arguments, unlike the library, which keeps them.
         */
        public Builder setSkusList(List<String> skus) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
