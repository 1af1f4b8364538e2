// Stand-in for the Google Mobile Ads SDK, which the build cannot have: a plain placeholder banner
// that loads nothing. Only the members that MainActivity and the layout use.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("廣告");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.LTGRAY);
    }

    /**
     * loadAd does nothing here; the library's AdView fetches and shows an ad.
     */
    public void loadAd(AdRequest adRequest) {
    }
}
