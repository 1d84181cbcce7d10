// Stand-in for the ad SDK's InterstitialAd: with no ad network here every load fails, and the
// listener hears so. a() (show) has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    /** The ad SDK's network error code. */
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR);
    }

    public void a() {
    }
}
