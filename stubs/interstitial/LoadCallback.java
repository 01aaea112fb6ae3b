// Stand-in for the Google Mobile Ads interstitial load callback (play-services-ads is not served):
// empty defaults.
package interstitial;

import fullscreen.FullScreenAd;

public abstract class LoadCallback extends FullScreenAd.AdLoadCallback<LoadableAd> {
}
