// Stand-in for the ad SDK's AdSize: g is the size the banner asks for; it carries nothing.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize g = new AdSize();
}
