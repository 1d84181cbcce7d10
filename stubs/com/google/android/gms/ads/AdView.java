// Stand-in for the ad SDK's banner AdView: an empty view group that layouts can hold, so it takes
// no room. a() resumes, b() pauses and c() destroys it; with no ad network here it loads and shows
// nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest request) {
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
