// Stand-in for the Google Mobile Ads interstitial load callback (play-services-ads is not served):
// empty defaults.
package interstitial;

import adsdk.GsonUtil;

public abstract class LoadCallback {

    public void onAdLoaded(LoadableAd ad) {
    }

    public void onAdFailedToLoad(GsonUtil loadAdError) {
    }
}
