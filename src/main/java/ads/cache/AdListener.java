/*
 * Events an AdProvider reports for each request, each with its AdContext.
 */
package ads.cache;

public interface AdListener {
    void onAdLoaded(AdContext context);
    void onAdReady(AdContext context);
    void onAdFailed(AdContext context);
}
