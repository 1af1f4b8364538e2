// Stand-in for the Play billing library (com.android.billingclient), which the build cannot have.
// Only the members that MainActivity calls, under the names it calls; it answers unpaid.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    /** The response code; 0 is OK. */
    public int a() {
        return responseCode;
    }
}
