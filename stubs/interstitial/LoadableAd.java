// Stand-in for the Google Mobile Ads interstitial ad (play-services-ads is not served; the code
// imports it under this name). A load answers on the main looper: an ad for a non-empty ad unit
// id, a load error otherwise ("No fill." for a unit id ending in "-nofill"). show reports shown,
// one paid event, then dismissed.
package interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import adsdk.AdRequest;
import adsdk.AdValue;
import adsdk.ClickGuard;
import adsdk.GsonUtil;
import adsdk.OnPaidEventListener;

public class LoadableAd {

    private OnPaidEventListener paidListener;
    private ClickGuard contentCallback;

    public static void load(Context context, final String adUnitId, AdRequest request, final LoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    callback.onAdFailedToLoad(new GsonUtil("Ad unit id is empty"));
                } else if (adUnitId.endsWith("-nofill")) {
                    callback.onAdFailedToLoad(new GsonUtil("No fill."));
                } else {
                    callback.onAdLoaded(new LoadableAd());
                }
            }
        });
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        paidListener = listener;
    }

    public void setFullScreenContentCallback(ClickGuard callback) {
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
