// Stand-in for the Google Mobile Ads full-screen content callback (play-services-ads is not
// served; the code imports it under this name): empty defaults.
package adsdk;

public abstract class ClickGuard {

    public void onAdClicked() {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
