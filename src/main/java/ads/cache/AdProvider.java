package ads.cache;

import android.app.Application;

/**
 * One provider serves banner, interstitial, native and rewarded formats, each load or show
 * reporting through the listener.
 */
public interface AdProvider {

    /**
     * Checked per adTag, so formats can be switched on or off separately.
     */
    boolean isEnabled(String adTag);

    void init(Application app, String code, String ks);

    void loadBanner(AdContext context, AdListener listener);

    void loadInterstitial(AdContext context, AdListener listener);

    void loadNative(AdContext context, AdListener listener);

    void showBanner(AdContext context, AdListener listener);

    void showInterstitial(AdContext context, AdListener listener);

    void showRewarded(AdContext context, AdListener listener);
}
