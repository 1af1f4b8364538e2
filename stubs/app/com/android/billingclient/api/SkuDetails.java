// Stand-in for the Play billing library (com.android.billingclient), which the build cannot have.
// Only the members that MainActivity calls, under the names it calls; it answers unpaid.
package com.android.billingclient.api;

/**
 * Nothing sets these fields, so each getter gives null, unlike the library.
 */
public class SkuDetails {
    private String description;
    private String sku;
    private String title;

    /** The description. */
    public String a() {
        return description;
    }

    /** The product id. */
    public String b() {
        return sku;
    }

    /** The title, "name (app)". */
    public String c() {
        return title;
    }
}
