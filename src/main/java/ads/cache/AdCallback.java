package ads.cache;

import com.google.android.gms.ads.AdView;

/**
 * All methods but onAdClosed are empty defaults, so subclasses override only the events they need.
 */
public abstract class AdCallback {

    public void onAdLoaded() {
    }

    public void onAdViewReady(AdView adView) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdFailed() {
    }

    public void onAdError(String error) {
    }

    /**
     * A full-screen ad was dismissed; the caller's flow moves on as after onAdLoaded.
     */
    public void onAdClosed() {
        onAdLoaded();
    }

    /**
     * A full-screen ad is on screen. Nothing moves on here, so the next page does not open under
     * the ad.
     */
    public void onAdShown() {
    }
}
