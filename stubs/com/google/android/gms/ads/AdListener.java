// Stand-in for Google Play services (ads): told of ad events, of which the stand-in has none.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }
}
