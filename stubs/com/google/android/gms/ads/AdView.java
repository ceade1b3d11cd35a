// Stand-in for Google Play services' AdView (written for this app, not Google's code).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** A grey box saying "Ad". There is no ad service here, so no ad is ever loaded into it. */
public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Does nothing: there is no ad service to load from. */
    public void loadAd(AdRequest request) {
    }
}
