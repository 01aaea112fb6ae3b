// Stand-in for the Google Mobile Ads app-open ad, AppOpenAd (play-services-ads is not served). It
// loads and shows as com.google.android.gms.ads.FullScreenAd describes.
package com.google.android.gms.ads.appopen;

import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class AppOpenAd extends FullScreenAd {

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        answerLoad(adUnitId, new AppOpenAd(), callback);
    }
}
