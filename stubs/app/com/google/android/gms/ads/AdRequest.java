// Stand-in for the Google Mobile Ads SDK, which the build cannot have: a plain placeholder banner
// that loads nothing. Only the members that MainActivity and the layout use.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
