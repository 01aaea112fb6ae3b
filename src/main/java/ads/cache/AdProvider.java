package ads.cache;

import android.app.Application;

/**
 * One provider loads and shows banner, interstitial and app-open ads, each load or show reporting
 * through the listener.
 */
public interface AdProvider {

    /**
     * Whether an ad of any format is cached under the key.
     */
    boolean isCached(String key);

    void init(Application app, String appId, String appKey);

    void showInterstitial(AdContext context, AdListener listener);

    void showAppOpen(AdContext context, AdListener listener);

    void loadBanner(AdContext context, AdListener listener);

    void loadInterstitial(AdContext context, AdListener listener);

    void loadAppOpen(AdContext context, AdListener listener);

    void showBanner(AdContext context, AdListener listener);
}
