// Stand-in for the Google Mobile Ads interstitial ad (play-services-ads is not served; the code
// imports it under this name). It loads and shows as fullscreen.FullScreenAd describes.
package interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import fullscreen.FullScreenAd;

public class LoadableAd extends FullScreenAd {

    public static void load(Context context, String adUnitId, AdRequest request, LoadCallback callback) {
        answerLoad(adUnitId, new LoadableAd(), callback);
    }
}
