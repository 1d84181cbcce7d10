// Stand-in for the ad SDK's AdRequest: an empty request, made by AdRequest.Builder().a().
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest a() {
            return new AdRequest();
        }
    }
}
