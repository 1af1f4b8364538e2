// Stand-in for the Play billing library (com.android.billingclient), which the build cannot have.
// Only the members that MainActivity calls, under the names it calls; it answers unpaid.
package com.android.billingclient.api;

public class Purchase {
    /**
     * Nothing sets these, so all three getters give null here.
     */
    private String orderId;
    private String purchaseToken;
    private String sku;

    /** The order id. */
    public String a() {
        return orderId;
    }

    /** The purchase token. */
    public String c() {
        return purchaseToken;
    }

    /** The product id. */
    public String e() {
        return sku;
    }
}
