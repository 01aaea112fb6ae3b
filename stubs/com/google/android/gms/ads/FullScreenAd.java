// Stand-in for what the Google Mobile Ads full-screen ads share (play-services-ads is not served):
// the app-open ad (appopen.AppOpenAd) and the interstitial ad (interstitial.InterstitialAd) load
// and show alike. A load answers on the main looper: an ad for a non-empty ad unit id, a load
// error otherwise ("No fill." for a unit id ending in "-nofill"). show reports shown, one paid
// event, then dismissed.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public abstract class FullScreenAd {

    private OnPaidEventListener paidListener;
    private FullScreenContentCallback contentCallback;

    /**
     * The load of each ad type: gives the callback {@code ad} or a load error, on the main looper.
     */
    protected static <T extends FullScreenAd> void answerLoad(final String adUnitId, final T ad, final AdLoadCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    callback.onAdFailedToLoad(new LoadAdError("Ad unit id is empty"));
                } else if (adUnitId.endsWith("-nofill")) {
                    callback.onAdFailedToLoad(new LoadAdError("No fill."));
                } else {
                    callback.onAdLoaded(ad);
                }
            }
        });
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (contentCallback != null) {
                    contentCallback.onAdShowedFullScreenContent();
                }
                if (paidListener != null) {
                    paidListener.onPaidEvent(new AdValue(2500, "USD"));
                }
                if (contentCallback != null) {
                    contentCallback.onAdDismissedFullScreenContent();
                }
            }
        });
    }
}
