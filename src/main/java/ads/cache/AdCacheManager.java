/*
 * Loads Google Mobile Ads banner, interstitial and app-open ads ahead of use, keeps each one in a
 * static map keyed by ctx.networkName, and shows it from that map later. Each load marks the key
 * in the shared loadingKeys set and arms a 30-second timeout under the same key. The SDK callback
 * then cancels the timeout, frees the key, tries to append a READY or FAILED message to
 * ctx.messages, and tells the AdListener and ctx.listener. Each show looks the key up, attaches
 * paid-event and click/show callbacks that report through VpnManager, and removes the ad from its
 * map at a point that differs per ad type. A load for a key has to succeed before the matching
 * show finds anything, and isCached lets callers check first.
 */
package ads.cache;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.brinora.proxy.bingo.net.request.ZeusMessageObject;
import com.brinora.proxy.bingo.net.response.SourceInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import app.support.VpnManager;
import app.support.AppLog;
import app.support.TimeoutCallback;
import app.support.TimeoutScheduler;
import app.support.StringUtils;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * 广告预加载缓存管理器
 */
public class AdCacheManager implements AdProvider {

    /**
     * Holds the lazily created shared instance that getInstance returns. It is public and can be
     * overwritten from outside.
     */
    public static AdCacheManager instance;
    /**
     * Keys with a load still in flight. There is one set for all ad types, so a banner loading
     * under a key also blocks an interstitial or app-open load under the same key until the first
     * one finishes or times out.
     */
    public static ConcurrentSkipListSet<String> loadingKeys = new ConcurrentSkipListSet<>();
    /**
     * Per-instance flag, unlike the static caches. It turns true only when MobileAds reports that
     * initialization is complete, not when init is called.
     */
    public boolean initialized = false;

    /**
     * 横幅广告缓存 - AdView 类型
     */
    public static ConcurrentHashMap<String, AdView> bannerCache = new ConcurrentHashMap<>();

    /**
     * 全屏广告缓存
     */
    public static ConcurrentHashMap<String, AppOpenAd> fullScreenCache = new ConcurrentHashMap<>();

    /**
     * 插页式广告缓存
     */
    public static ConcurrentHashMap<String, InterstitialAd> interstitialCache = new ConcurrentHashMap<>();

    /**
     * 原生广告缓存
     */
    public static ConcurrentHashMap<String, NativeAd> nativeCache = new ConcurrentHashMap<>();

    /**
     * The constructor is public, so extra instances can be made with new. They still share every
     * static cache and loadingKeys, and only the initialized flag is their own.
     */
    public AdCacheManager() {
    }

    /**
     * Double-checked creation. The first check skips the lock once an instance exists, and the
     * second check inside the lock stops two threads that both saw null from each creating one.
     */
    public static AdCacheManager getInstance() {
        if (instance == null) {
            synchronized (AdCacheManager.class) {
                if (instance == null) {
                    instance = new AdCacheManager();
                }
            }
        }
        return instance;
    }

    /**
     * 展示缓存的插页式广告
     */
    @Override
    public void showInterstitial(AdContext ctx, AdListener listener) {
        // 1. 获取 key
        final String key = ctx.networkName;
        // showInterstitial shows the cached interstitial for ctx.networkName. On a miss it
        // reports "Cache not found" to ctx.listener and still calls listener.onAdLoaded, so the
        // caller's flow moves on either way.
        final AdCallback listener2 = ctx.listener;

        // 2. 广告源不存在缓存则回调错误并返回
        if (!interstitialCache.containsKey(key)) {
            if (listener2 != null) {
                listener2.onAdError("Cache not found");
            }

            if (listener != null) {
                listener.onAdLoaded(ctx);
            }

            return;
        }

        // 3. 从缓存取出广告
        final SourceInfo sourceInfo = ctx.sourceInfo;
        InterstitialAd ad = interstitialCache.get(key);

        // Called by the SDK when the shown ad earns revenue. onAdImpression receives every
        // AdValue, while the ad_show event is reported with the ctx and sourceInfo captured when
        // show was called.
        ad.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(@NonNull AdValue adValue) {
                AppLog.log(key + " onPaidEvent ");
                VpnManager.getInstance().onAdImpression(adValue);

                if (adValue != null) {
                    VpnManager.getInstance().reportAdEvent("ad_show", ctx, sourceInfo, adValue);
                }
            }
        });

        ad.setFullScreenContentCallback(new FullScreenContentCallback() {

            // Kept per callback object, and a new object is made for each show. So only the first
            // click of each showing is logged, reported as ad_click and checked, and unlike
            // showAppOpen ctx.listener hears of no click here.
            boolean clicked = false;

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (!clicked) {
                    AppLog.log(key + " onAdClicked ");
                    VpnManager.getInstance().reportAdEvent("ad_click", ctx, sourceInfo, null);
                    VpnManager.getInstance().checkInvalidTraffic();
                }

                clicked = true;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                AppLog.log(key + " onAdDismissedFullScreenContent ");

                if (listener2 != null) {
                    // By now the ad has already left interstitialCache in
                    // onAdShowedFullScreenContent, so dismissal only notifies ctx.listener.
                    listener2.onAdClosed();
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                AppLog.log(key + " onAdShowedFullScreenContent ");

                if (listener2 != null) {
                    listener2.onAdShown();
                }

                // The interstitial leaves the cache as soon as it is shown. From then on
                // isCached(key) is false even while the ad is still on screen, and a new load for
                // the key may start.
                getInterstitialCache().remove(key);

                if (listener != null) {
                    listener.onAdLoaded(ctx);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                AppLog.log(key + " onAdFailedToShowFullScreenContent ");

                if (listener2 != null) {
                    listener2.onAdError(adError.getMessage());
                }

                // A failed show drops the ad from the cache but does not call listener.onAdLoaded,
                // so the caller only hears of it through ctx.listener.onAdError.
                getInterstitialCache().remove(key);
            }
        });

        // Both callbacks are set before show, so they are in place when the SDK fires its first
        // event. Setting them replaces any callbacks from an earlier show of the same ad object.
        ad.show(ctx.activity);
    }

    /**
     * 展示缓存的全屏广告
     */
    @Override
    public void showAppOpen(AdContext ctx, AdListener listener) {
        // 1. 获取 key
        final String key = ctx.networkName;
        // showAppOpen shows the cached app-open ad. A miss behaves as in showInterstitial.
        final AdCallback listener2 = ctx.listener;

        // 2. 广告源不存在缓存则回调错误并返回
        if (!fullScreenCache.containsKey(key)) {
            if (listener2 != null) {
                listener2.onAdError("Cache not found");
            }

            if (listener != null) {
                listener.onAdLoaded(ctx);
            }

            return;
        }

        // 3. 从缓存取出广告
        final SourceInfo sourceInfo = ctx.sourceInfo;
        AppOpenAd ad = fullScreenCache.get(key);

        // Same paid-event reporting as for interstitials, tied to this show's ctx and sourceInfo.
        ad.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(@NonNull AdValue adValue) {
                AppLog.log(key + " onPaidEvent ");
                VpnManager.getInstance().onAdImpression(adValue);

                if (adValue != null) {
                    VpnManager.getInstance().reportAdEvent("ad_show", ctx, sourceInfo, adValue);
                }
            }
        });

        ad.setFullScreenContentCallback(new FullScreenContentCallback() {

            // Per-show flag, so only the first click is logged, reported as ad_click and checked.
            boolean clicked = false;

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                if (!clicked) {
                    AppLog.log(key + " onAdClicked ");
                    VpnManager.getInstance().reportAdEvent("ad_click", ctx, sourceInfo, null);
                    VpnManager.getInstance().checkInvalidTraffic();
                }

                if (listener2 != null) {
                    // ctx.listener hears every click, while the logging and checkInvalidTraffic
                    // happen only on the first.
                    listener2.onAdClicked();
                }

                clicked = true;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                AppLog.log(key + " onAdDismissedFullScreenContent ");

                if (listener2 != null) {
                    listener2.onAdClosed();
                }

                // The app-open ad stays cached until it is dismissed, so isCached(key) stays true
                // while it is on screen.
                getFullScreenCache().remove(key);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                AppLog.log(key + " onAdShowedFullScreenContent ");

                if (listener2 != null) {
                    listener2.onAdShown();
                }

                if (listener != null) {
                    // listener.onAdLoaded runs once the ad is on screen, while the ad is still in
                    // fullScreenCache until it is dismissed.
                    listener.onAdLoaded(ctx);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                AppLog.log(key + " onAdFailedToShowFullScreenContent ");

                if (listener2 != null) {
                    listener2.onAdError(adError.getMessage());
                }

                // On a failed show the ad is dropped so the next loadAppOpen for the key loads
                // afresh, and listener is not called.
                getFullScreenCache().remove(key);
            }
        });

        ad.show(ctx.activity);
    }

    /**
     * 初始化 MobileAds 基础设施
     */
    @Override
    public void init(Application application, String appId, String appKey) {
        // Guards repeat calls only after completion. A second call made before the completion
        // callback has fired starts MobileAds.initialize again.
        if (!initialized) {
            try {
                // Any Throwable from initialize is dropped. initialized then stays false, so a
                // later init call tries again.
                MobileAds.initialize(application, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        // 初始化完成回调
                        initialized = true;
                    }
                });
            } catch (Throwable th) {
            }
        }
    }

    /**
     * 加载插页式广告并缓存
     */
    @Override
    public void loadInterstitial(AdContext ctx, AdListener listener) {

        // 1. 获取回调
        final AdCallback listener2 = ctx.listener;

        // 2. 获取 key
        final String key = ctx.networkName;

        // 3. 广告源存在缓存直接返回
        if (interstitialCache.containsKey(key)) {
            // loadInterstitial loads an interstitial into interstitialCache. An ad already cached
            // for the key counts as success and reports onAdOpened without loading again.
            AppLog.log(key + " already cached");
            if (listener2 != null) {
                listener2.onAdOpened();
            }

            return;
        }

        // 4. 正在加载则直接返回
        if (loadingKeys.contains(key)) {
            // The in-flight key may belong to a load of any ad type, since loadingKeys is shared.
            // This request is refused with an error to ctx.listener and is not queued.
            AppLog.log(key + " is loading");
            if (listener2 != null) {
                listener2.onAdError(key + " is loading");
            }

            return;
        }

        // 5. 标记为加载中
        loadingKeys.add(key);

        // 6. 注册加载超时
        TimeoutScheduler.getInstance().schedule(key, 30000, new TimeoutCallback() {
            // Fires after 30000 ms (30 s) unless onAdLoaded or onAdFailedToLoad cancels it first
            // under the same key. It tells only ctx.listener, not listener, and frees the key. The
            // SDK request is not stopped, so a result that arrives late is still cached by
            // onAdLoaded.
            @Override
            public void onTimeout() {
                AppLog.log(key + " timeout ");
                if (listener2 != null) {
                    listener2.onAdError(key + " timeout ");
                }

                loadingKeys.remove(key);
            }
        });

        // Start of this load. Every elapsed value below is measured from it.
        final long startTime = System.currentTimeMillis();

        // A plain request with no extras. The ad unit comes from ctx.adId and the load is tied to
        // ctx.activity.
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(ctx.activity, ctx.adId, adRequest, new InterstitialAdLoadCallback() {

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);

                long loadTime = StringUtils.elapsed(System.currentTimeMillis(), startTime);

                AppLog.log(key + " onAdLoaded loadTime=" + loadTime);

                // The timeout is cancelled before anything else so it cannot report a timeout for
                // a load that has already succeeded.
                TimeoutScheduler.getInstance().cancel(key);

                // Freeing the key here lets a later load for it pass the in-flight check; the
                // cached-ad check still stops it while the ad is unused.
                loadingKeys.remove(key);

                // The map is null only if setInterstitialCache(null) was called. An empty map is
                // put back so the put below cannot fail on null.
                if (getInterstitialCache() == null) {
                    setInterstitialCache(new ConcurrentHashMap<>());
                }

                // The ad is stored before the listeners are told, so an onAdReady handler already
                // finds it through isCached(key).
                getInterstitialCache().put(key, interstitialAd);

                try {
                    // If any step here throws, for example when ctx.sourceInfo or ctx.messages is
                    // null, no message is added and the catch block carries out the remaining
                    // steps instead.
                    ZeusMessageObject messageObject = new ZeusMessageObject();
                    messageObject.setbPrice(ctx.sourceInfo.getEcpm());
                    messageObject.setAdId(ctx.sourceInfo.getId());
                    // Success is reported as STATE_READY, with the elapsed milliseconds as the
                    // message. Failures use STATE_FAILED with the error text.
                    messageObject.setrType(AdState.STATE_READY);
                    messageObject.setCodeId(ctx.sourceInfo.getCodeId());
                    // elapsed is computed again here rather than reusing loadTime, so the logged,
                    // reported and accumulated times can differ by a few milliseconds.
                    messageObject.setrMsg(String.valueOf(StringUtils.elapsed(System.currentTimeMillis(), startTime)));
                    ctx.messages.add(messageObject);
                } catch (Throwable th) {
                    // Same steps as the normal path below: add the time, then call
                    // listener.onAdReady, then ctx.listener.onAdOpened.
                    ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);

                    if (listener != null) {
                        listener.onAdReady(ctx);
                    }

                    if (listener2 == null) {
                        return;
                    }

                    listener2.onAdOpened();

                    return;
                }

                // Adds to ctx.loadTime rather than replacing it, so a context passed through
                // several loads keeps a running total.
                ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);

                // listener is told before ctx.listener, and either may be null on its own.
                if (listener != null) {
                    listener.onAdReady(ctx);
                }

                if (listener2 == null) {
                    return;
                }

                listener2.onAdOpened();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);

                // The failure path frees the key and cancels the timeout just as success does, but
                // it caches nothing.
                AppLog.log(key + " onAdFailedToLoad " + adError.getMessage());

                TimeoutScheduler.getInstance().cancel(key);

                loadingKeys.remove(key);

                try {
                    ZeusMessageObject messageObject = new ZeusMessageObject();
                    messageObject.setbPrice(ctx.sourceInfo.getEcpm());
                    messageObject.setAdId(ctx.sourceInfo.getId());
                    messageObject.setrType(AdState.STATE_FAILED);
                    messageObject.setCodeId(ctx.sourceInfo.getCodeId());
                    messageObject.setrMsg(adError.getMessage());
                    ctx.messages.add(messageObject);
                } catch (Throwable th) {
                    ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);
                    // Raises ctx.retryCount to the size of ctx.sources. For example, with 3
                    // sources and a "Frequency cap reached" message, retryCount becomes 3 whatever
                    // it was before.
                    if (adError.getMessage().contains("Frequency cap reached")) {
                        ctx.retryCount = ctx.sources.size();
                    }
                    if (adError.getMessage().contains("Error building request URL") && adError.getMessage().contains("Too many recently failed requests")) {
                        ctx.retryCount = ctx.sources.size();
                    }

                    // Every failure message is passed to handleDnsError, which decides for itself
                    // what to act on.
                    VpnManager.getInstance().handleDnsError(adError.getMessage());

                    if (listener != null) {
                        listener.onAdFailed(ctx);
                    }

                    return;
                }

                ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);
                // Same retryCount rule as in the catch block. The second test needs both phrases
                // in one message, so a message with only "Too many recently failed requests"
                // leaves retryCount unchanged.
                if (adError.getMessage().contains("Frequency cap reached")) {
                    ctx.retryCount = ctx.sources.size();
                }
                if (adError.getMessage().contains("Error building request URL") && adError.getMessage().contains("Too many recently failed requests")) {
                    ctx.retryCount = ctx.sources.size();
                }

                VpnManager.getInstance().handleDnsError(adError.getMessage());

                // Only listener hears of a load failure. ctx.listener gets no error from this
                // callback.
                if (listener != null) {
                    listener.onAdFailed(ctx);
                }

            }

        });


    }

    /**
     * 加载全屏广告并缓存
     */
    @Override
    public void loadAppOpen(AdContext ctx, AdListener listener) {
        // 1. 获取回调
        final AdCallback listener2 = ctx.listener;

        // 2. 获取 key
        final String key = ctx.networkName;

        // 3. 广告源存在缓存直接返回
        if (fullScreenCache.containsKey(key)) {
            // loadAppOpen loads an app-open ad into fullScreenCache. An ad already cached for the
            // key is reported through onAdOpened without reloading.
            AppLog.log(key + " already cached");
            // A cached app-open ad is reported as opened, and it stays in fullScreenCache until a
            // show dismisses it or fails.
            if (listener2 != null) {
                listener2.onAdOpened();
            }

            return;
        }

        // 4. 正在加载则直接返回
        if (loadingKeys.contains(key)) {
            // Refused because the key is in flight for some ad type. No second load starts.
            AppLog.log(key + " is loading");
            if (listener2 != null) {
                listener2.onAdError(key + " is loading");
            }

            return;
        }

        // 5. 标记为加载中
        loadingKeys.add(key);

        // 6. 注册加载超时
        TimeoutScheduler.getInstance().schedule(key, 30000, new TimeoutCallback() {
            @Override
            public void onTimeout() {
                AppLog.log(key + " timeout ");
                if (listener2 != null) {
                    listener2.onAdError(key + " timeout ");
                }

                // Frees the key after 30 s. A late SDK result will still be cached by onAdLoaded.
                loadingKeys.remove(key);
            }
        });

        final long startTime = System.currentTimeMillis();

        AdRequest adRequest = new AdRequest.Builder().build();

        // Same load flow as loadInterstitial, but the result goes into fullScreenCache.
        AppOpenAd.load(ctx.activity, ctx.adId, adRequest, new AppOpenAd.AppOpenAdLoadCallback() {

            @Override
            public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                super.onAdLoaded(appOpenAd);

                long loadTime = StringUtils.elapsed(System.currentTimeMillis(), startTime);

                AppLog.log(key + " onAdLoaded loadTime=" + loadTime);

                // Cancel first so the timeout cannot report after success.
                TimeoutScheduler.getInstance().cancel(key);

                loadingKeys.remove(key);

                if (getFullScreenCache() == null) {
                    setFullScreenCache(new ConcurrentHashMap<>());
                }

                // Stored before the listeners run, so their handlers find the ad through
                // isCached(key).
                getFullScreenCache().put(key, appOpenAd);

                try {
                    ZeusMessageObject messageObject = new ZeusMessageObject();
                    messageObject.setbPrice(ctx.sourceInfo.getEcpm());
                    messageObject.setAdId(ctx.sourceInfo.getId());
                    messageObject.setrType(AdState.STATE_READY);
                    messageObject.setCodeId(ctx.sourceInfo.getCodeId());
                    messageObject.setrMsg(String.valueOf(StringUtils.elapsed(System.currentTimeMillis(), startTime)));
                    ctx.messages.add(messageObject);
                } catch (Throwable th) {
                    // Same steps as the normal path when the message cannot be built.
                    ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);

                    if (listener != null) {
                        listener.onAdReady(ctx);
                    }

                    if (listener2 == null) {
                        return;
                    }

                    listener2.onAdOpened();

                    return;
                }

                // Accumulates into ctx.loadTime, as in loadInterstitial.
                ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);

                if (listener != null) {
                    listener.onAdReady(ctx);
                }

                if (listener2 == null) {
                    return;
                }

                listener2.onAdOpened();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);

                AppLog.log(key + " onAdFailedToLoad " + adError.getMessage());

                // The timeout is cancelled and the key freed before reporting, so a retry started
                // from listener.onAdFailed is not refused as loading.
                TimeoutScheduler.getInstance().cancel(key);

                loadingKeys.remove(key);

                try {
                    ZeusMessageObject messageObject = new ZeusMessageObject();
                    messageObject.setbPrice(ctx.sourceInfo.getEcpm());
                    messageObject.setAdId(ctx.sourceInfo.getId());
                    messageObject.setrType(AdState.STATE_FAILED);
                    messageObject.setCodeId(ctx.sourceInfo.getCodeId());
                    messageObject.setrMsg(adError.getMessage());
                    ctx.messages.add(messageObject);
                } catch (Throwable th) {
                    // Mirrors the normal failure path below when the message cannot be built.
                    ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);
                    if (adError.getMessage().contains("Frequency cap reached")) {
                        ctx.retryCount = ctx.sources.size();
                    }
                    if (adError.getMessage().contains("Error building request URL") && adError.getMessage().contains("Too many recently failed requests")) {
                        ctx.retryCount = ctx.sources.size();
                    }

                    VpnManager.getInstance().handleDnsError(adError.getMessage());

                    if (listener != null) {
                        listener.onAdFailed(ctx);
                    }

                    return;
                }

                ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);
                // Raises ctx.retryCount to ctx.sources.size() for a frequency-cap error or for the
                // combined request-URL error.
                if (adError.getMessage().contains("Frequency cap reached")) {
                    ctx.retryCount = ctx.sources.size();
                }
                if (adError.getMessage().contains("Error building request URL") && adError.getMessage().contains("Too many recently failed requests")) {
                    ctx.retryCount = ctx.sources.size();
                }

                // handleDnsError receives the raw SDK message.
                VpnManager.getInstance().handleDnsError(adError.getMessage());

                if (listener != null) {
                    listener.onAdFailed(ctx);
                }
            }

        });

    }

    /**
     * 加载横幅广告并缓存
     */
    @Override
    public void loadBanner(AdContext ctx, AdListener listener) {
        // 1. 获取回调
        final AdCallback listener2 = ctx.listener;

        // 2. 获取 key
        final String key = ctx.networkName;

        // 3. 广告源存在缓存直接返回
        if (bannerCache.containsKey(key)) {
            // loadBanner loads a banner AdView into bannerCache and uses the same cached and
            // loading checks.
            AppLog.log(key + " already cached");
            if (listener2 != null) {
                listener2.onAdOpened();
            }

            return;
        }

        // 4. 正在加载则直接返回
        if (loadingKeys.contains(key)) {
            // Unlike the interstitial and app-open loads, an in-flight key here returns silently,
            // with no error to ctx.listener.
            AppLog.log(key + " is loading");

            return;
        }

        // 5. 标记为加载中
        loadingKeys.add(key);

        // 6. 注册加载超时
        TimeoutScheduler.getInstance().schedule(key, 30000, new TimeoutCallback() {
            @Override
            public void onTimeout() {
                AppLog.log(key + " timeout ");
                if (listener2 != null) {
                    listener2.onAdError(key + " timeout ");
                }

                // After a timeout the AdView already built keeps loading, and if it later succeeds
                // it is still stored in bannerCache.
                loadingKeys.remove(key);
            }
        });

        final long startTime = System.currentTimeMillis();

        // The view is built on ctx.activity and waits in bannerCache until showBanner attaches
        // it.
        Activity activity = ctx.activity;

        // A new AdView for each load, so every cached banner is its own view object.
        AdView adView = new AdView(activity);
        // Fixed standard banner size, whatever container it is later shown in.
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(ctx.adId);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The request starts here. The listener set on the next line receives the result through
        // the SDK's callbacks.
        adView.loadAd(adRequest);
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                AppLog.log(key + " onAdFailedToLoad " + loadAdError.getMessage());

                // The failure path caches nothing and frees the key so another load can start.
                TimeoutScheduler.getInstance().cancel(key);

                loadingKeys.remove(key);

                try {
                    ZeusMessageObject messageObject = new ZeusMessageObject();
                    messageObject.setbPrice(ctx.sourceInfo.getEcpm());
                    messageObject.setAdId(ctx.sourceInfo.getId());
                    messageObject.setrType(AdState.STATE_FAILED);
                    messageObject.setCodeId(ctx.sourceInfo.getCodeId());
                    messageObject.setrMsg(loadAdError.getMessage());
                    ctx.messages.add(messageObject);
                } catch (Throwable th) {
                    ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);
                    if (loadAdError.getMessage().contains("Frequency cap reached")) {
                        ctx.retryCount = ctx.sources.size();
                    }
                    if (loadAdError.getMessage().contains("Error building request URL") && loadAdError.getMessage().contains("Too many recently failed requests")) {
                        ctx.retryCount = ctx.sources.size();
                    }

                    VpnManager.getInstance().handleDnsError(loadAdError.getMessage());

                    if (listener != null) {
                        listener.onAdFailed(ctx);
                    }

                    return;
                }

                // Accumulates load time and applies the same retryCount rules as the full-screen
                // loads.
                ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);
                if (loadAdError.getMessage().contains("Frequency cap reached")) {
                    ctx.retryCount = ctx.sources.size();
                }
                if (loadAdError.getMessage().contains("Error building request URL") && loadAdError.getMessage().contains("Too many recently failed requests")) {
                    ctx.retryCount = ctx.sources.size();
                }

                VpnManager.getInstance().handleDnsError(loadAdError.getMessage());

                if (listener != null) {
                    // Only listener hears of a failed banner load, not ctx.listener.
                    listener.onAdFailed(ctx);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Logged time for this load, measured from startTime.
                long loadTime = StringUtils.elapsed(System.currentTimeMillis(), startTime);
                AppLog.log(key + " onAdLoaded loadTime=" + loadTime);

                TimeoutScheduler.getInstance().cancel(key);

                // Unlike the full-screen loads, the banner is cached after the message block, in
                // whichever branch runs.
                loadingKeys.remove(key);

                // If this throws, the catch block still caches the view and notifies both
                // listeners.
                try {
                    ZeusMessageObject messageObject = new ZeusMessageObject();
                    messageObject.setbPrice(ctx.sourceInfo.getEcpm());
                    messageObject.setAdId(ctx.sourceInfo.getId());
                    messageObject.setrType(AdState.STATE_READY);
                    messageObject.setCodeId(ctx.sourceInfo.getCodeId());
                    messageObject.setrMsg(String.valueOf(StringUtils.elapsed(System.currentTimeMillis(), startTime)));
                    ctx.messages.add(messageObject);
                } catch (Throwable th) {
                    ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);

                    // The view is put in bannerCache before listener.onAdReady runs, so that
                    // callback already finds it through isCached(key) and showBanner.
                    if (getBannerCache() == null) {
                        setBannerCache(new ConcurrentHashMap<>());
                    }

                    getBannerCache().put(key, adView);

                    if (listener != null) {
                        listener.onAdReady(ctx);
                    }

                    if (listener2 == null) {
                        return;
                    }

                    listener2.onAdOpened();

                    return;
                }

                // Same order as the catch path: add time, cache the view, then listener.onAdReady,
                // then ctx.listener.onAdOpened.
                ctx.loadTime += StringUtils.elapsed(System.currentTimeMillis(), startTime);

                if (getBannerCache() == null) {
                    setBannerCache(new ConcurrentHashMap<>());
                }

                // The AdView is stored under key until showBanner takes it out.
                getBannerCache().put(key, adView);

                if (listener != null) {
                    listener.onAdReady(ctx);
                }

                if (listener2 == null) {
                    return;
                }

                // ctx.listener is told last, after listener.onAdReady.
                listener2.onAdOpened();
            }
        });
    }

    /**
     * 展示缓存的横幅广告
     */
    @Override
    public void showBanner(final AdContext ctx, final AdListener listener) {
        // 1. 获取 key
        final String key = ctx.networkName;
        // showBanner shows the cached banner: it moves the AdView into ctx.container, drops it
        // from the cache and hands it to ctx.listener. A miss reports "cache not found" and does
        // not call listener.
        final AdCallback listener2 = ctx.listener;

        // 2. 广告源不存在缓存直接返回
        if (!bannerCache.containsKey(key)) {
            if (listener2 != null) {
                listener2.onAdError("cache not found");
            }

            return;
        }

        // 3. 从缓存取出广告视图
        final SourceInfo sourceInfo = ctx.sourceInfo;
        // The view is read here and removed from the cache only after it has been placed in the
        // container.
        AdView adView = bannerCache.get(key);

        // listener.onAdLoaded is called from the paid-event callback, so it runs on each paid
        // event and not when the view is attached. If no paid event arrives, listener is never
        // called from here.
        adView.setOnPaidEventListener(new OnPaidEventListener() {
            @Override
            public void onPaidEvent(@NonNull AdValue adValue) {
                AppLog.log(key + " onPaidEvent ");
                VpnManager.getInstance().onAdImpression(adValue);

                if (adValue != null) {
                    VpnManager.getInstance().reportAdEvent("ad_show", ctx, sourceInfo, adValue);
                }

                if (listener != null) {
                    listener.onAdLoaded(ctx);
                }
            }
        });

        // Replaces the AdListener set in loadBanner, so that listener's load callbacks stop firing
        // for this view.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {

            // Per-show flag that separates the first click, which is reported to VpnManager, from
            // later ones, which are only passed to ctx.listener.
            boolean clicked = false;

            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // First click: clicked is false, so it is logged, reported as ad_click, passed to
                // ctx.listener and checked. The test after the try then sees clicked still false,
                // sets it and returns without a second onAdClicked.
                try {
                    if (!clicked) {
                        AppLog.log(key + " onAdClicked ");
                        VpnManager.getInstance().reportAdEvent("ad_click", ctx, sourceInfo, null);

                        if (listener2 != null) {
                            listener2.onAdClicked();
                        }

                        VpnManager.getInstance().checkInvalidTraffic();
                    }
                } catch (Throwable th) {
                    // If any step of the first-click reporting throws, the click still reaches
                    // ctx.listener and is marked as clicked. A throw after onAdClicked had already
                    // run means ctx.listener hears this click twice.
                    if (listener2 != null) {
                        listener2.onAdClicked();

                        clicked = true;
                        return;
                    }

                    clicked = true;
                    return;
                }

                // The first click was passed on above; later clicks are passed on here.
                if (listener2 == null || !clicked) {
                    clicked = true;
                    return;
                }

                // Second and later clicks skip the try body and arrive here with clicked true, so
                // ctx.listener gets exactly one onAdClicked per click.
                listener2.onAdClicked();
                clicked = true;
            }

        });

        // With no container the view is not attached anywhere, but it still leaves the cache and
        // is handed to ctx.listener.
        if (ctx.container != null) {
            // An Android view can have only one parent, and adding a view that already has one
            // throws. So it is first detached from any earlier container.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }

            // Clears whatever the container held, such as a previous banner, so the new one is its
            // only child.
            ctx.container.removeAllViews();
            ctx.container.addView(adView);
        }

        // The banner leaves the cache as soon as it is placed, so isCached(key) is false while it
        // is on screen and a new load for the key may run.
        bannerCache.remove(key);

        if (listener2 == null) {
            return;
        }

        // ctx.listener receives the same AdView that now sits in ctx.container.
        listener2.onAdViewReady(adView);
    }

    /**
     * 检测当前 key 是否已有缓存
     */
    @Override
    public boolean isCached(String key) {
        // True if any of the four caches holds the key. Since every cache is keyed by the same
        // networkName, this cannot tell which ad type is cached.
        if (fullScreenCache.containsKey(key)) {
            return true;
        } else if (bannerCache.containsKey(key)) {
            return true;
        } else if (interstitialCache.containsKey(key)) {
            return true;
        } else if (nativeCache.containsKey(key)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取全屏广告缓存
     */
    public static ConcurrentHashMap<String, AppOpenAd> getFullScreenCache() {
        // Returns the live static map, not a copy, so changes made by callers affect show and load
        // directly.
        return fullScreenCache;
    }

    /**
     * 获取横幅广告缓存
     */
    public static ConcurrentHashMap<String, AdView> getBannerCache() {
        // Returns the live banner map used by loadBanner and showBanner.
        return bannerCache;
    }

    /*
     * 更新横幅广告缓存
     */
    public static ConcurrentHashMap<String, AdView> setBannerCache(ConcurrentHashMap<String, AdView> bannerCache) {
        // Replaces the shared banner map for all instances and returns the new map. Ads held in
        // the old map are no longer found.
        return AdCacheManager.bannerCache = bannerCache;
    }

    /**
     * 更新插页式广告缓存
     */
    public static ConcurrentHashMap<String, InterstitialAd> setInterstitialCache(ConcurrentHashMap<String, InterstitialAd> interstitialCache) {
        // Replaces the shared interstitial map and returns it. Passing null is later undone by the
        // null check in loadInterstitial's onAdLoaded.
        return AdCacheManager.interstitialCache = interstitialCache;
    }

    /**
     * 获取插页式广告缓存
     */
    public static ConcurrentHashMap<String, InterstitialAd> getInterstitialCache() {
        // Returns the live interstitial map that the show callbacks remove from.
        return interstitialCache;
    }

    /**
     * 更新全屏广告缓存
     */
    public static ConcurrentHashMap<String, AppOpenAd> setFullScreenCache(ConcurrentHashMap<String, AppOpenAd> fullScreenCache) {
        // Replaces the shared app-open map and returns the map just set.
        return AdCacheManager.fullScreenCache = fullScreenCache;
    }

    /**
     * Returns the live in-flight set. Adding or removing keys here changes which loads are
     * refused.
     */
    public static ConcurrentSkipListSet<String> getLoadingKeys() {
        return loadingKeys;
    }

    /**
     * Sets the flag on the given instance and returns the new value. Setting it to false lets init
     * call MobileAds.initialize again.
     */
    public static boolean setInitialized(AdCacheManager adCacheManager, boolean initialized) {
        return adCacheManager.initialized = initialized;
    }

}
