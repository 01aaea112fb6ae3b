// Stand-in for the Google Mobile Ads banner listener (play-services-ads is not served): empty
// defaults, so callers override only the events they need.
package adsdk;

public abstract class AdEventListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(GsonUtil loadAdError) {
    }

    public void onAdClicked() {
    }
}
