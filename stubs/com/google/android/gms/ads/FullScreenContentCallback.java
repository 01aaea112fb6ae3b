// Stand-in for the Google Mobile Ads full-screen content callback, FullScreenContentCallback
// (play-services-ads is not served): empty defaults.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
