// Stand-in for the ad SDK's AdListener: a() is the loaded callback; both callbacks do nothing.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void a() {
    }
}
