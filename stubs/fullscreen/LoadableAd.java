// Stand-in for the Google Mobile Ads app-open ad (play-services-ads is not served; the code
// imports it under this name). It loads and shows as FullScreenAd describes.
package fullscreen;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class LoadableAd extends FullScreenAd {

    public abstract static class LoadCallback extends AdLoadCallback<LoadableAd> {
    }

    public static void load(Context context, String adUnitId, AdRequest request, LoadCallback callback) {
        answerLoad(adUnitId, new LoadableAd(), callback);
    }
}
