// Stand-in for the Google Mobile Ads banner listener, AdListener (play-services-ads is not
// served): empty defaults, so callers override only the events they need.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdClicked() {
    }
}
