// Stand-in for Google Mobile Ads' AdListener: the callback a loaded ad would call.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }
}
