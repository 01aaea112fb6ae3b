// Stand-in for the Google Mobile Ads load callback, AdLoadCallback (play-services-ads is not
// served): empty defaults, so callers override only the events they need.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {

    public void onAdLoaded(T ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
