// Stand-in for the Google Mobile Ads interstitial ad, InterstitialAd (play-services-ads is not
// served). It loads and shows as com.google.android.gms.ads.FullScreenAd describes.
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class InterstitialAd extends FullScreenAd {

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        answerLoad(adUnitId, new InterstitialAd(), callback);
    }
}
