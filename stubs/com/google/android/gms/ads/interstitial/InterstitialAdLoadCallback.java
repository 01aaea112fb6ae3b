// Stand-in for the Google Mobile Ads interstitial load callback, InterstitialAdLoadCallback
// (play-services-ads is not served): empty defaults.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
