/*
 * Runs an ad waterfall per placement key. A load call first checks back-off and a disabled flag,
 * then gets a list of ad sources for the key, either from a per-key cache or from an encoded HTTP
 * request. A main-thread handler then tries those sources in order. Each AdContext carries its
 * source list and a retryCount, which is the index of the source being tried: a provider failure
 * increments it and posts message 256 again, while success stores the context in cacheEntries
 * under its key. When the list runs out, the failure time and a per-key counter are recorded, and
 * later loads for that key are dropped until an exponential wait has passed; show calls hand the
 * cached context to the provider, and all state sits in static maps.
 */
package ads.cache;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.brinora.proxy.bingo.net.request.AdSourceRequest;
import com.brinora.proxy.bingo.net.response.AdSourceResponse;
import com.brinora.proxy.bingo.net.response.ParamRes;
import com.brinora.proxy.bingo.net.response.SourceInfo;
import com.brinora.proxy.bingo.net.response.VPNLocation;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.support.VpnManager;
import app.support.AppContext;
import app.support.AppLog;
import app.support.CodecHelper;
import app.support.HttpCallback;
import app.support.HttpClient;
import app.support.JsonHelper;
import app.support.KvStore;
import app.support.StringUtils;

/**
 * Manages waterfall logic and ad caching
 */
public class AdWaterfallManager {
    /**
     * Created lazily by getInstance; volatile so the double-checked lock publishes a fully built
     * instance to other threads.
     */
    public static volatile AdWaterfallManager instance;
    /**
     * Shared provider, created once by initAdLoader. Until then it is null, and pickBestSource and
     * isAdReady report that nothing is cached.
     */
    public static AdProvider adLoader;
    // cache ad entries
    public static ConcurrentHashMap<String, AdContext> cacheEntries = new ConcurrentHashMap<>();
    /**
     * Only the keys are read here. When the map is empty any placement key may be loaded;
     * otherwise the key must be present.
     */
    public static ConcurrentHashMap<String, VPNLocation> allowedKeys = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds of the last exhausted waterfall per key. checkAndLoad reads it with
     * retryCounts to compute the back-off, and onAdReady clears it.
     */
    public static ConcurrentHashMap<String, Long> lastFailTimes = new ConcurrentHashMap<>();
    /**
     * Number of consecutive exhausted waterfalls per key, used as the back-off exponent. Handler
     * message 256 increments it and a successful load removes it.
     */
    public static ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<>();
    /**
     * Decoded waterfall JSON per key, fetched and reused while the VPN is not connected. This
     * class only adds to it, so after the first response a key loads from here without a request.
     */
    public static ConcurrentHashMap<String, String> jsonCache = new ConcurrentHashMap<>();
    /**
     * Decoded waterfall JSON per key for the connected state. Handler message 263 fills it and
     * fetchWaterfall reuses it on later connected loads.
     */
    public static ConcurrentHashMap<String, String> responseCache = new ConcurrentHashMap<>();

    /**
     * The unsynchronized check skips the lock once the instance exists, and the second check
     * inside the lock stops two threads that both saw null from each creating an instance.
     */
    public static AdWaterfallManager getInstance() {
        if (instance == null) {
            synchronized (AdWaterfallManager.class) {
                if (instance == null) {
                    instance = new AdWaterfallManager();
                }
            }
        }
        return instance;
    }

    /**
     * Runs at the start of every checkAndLoad. The provider is created from the factory only once,
     * but its init is called again on each invocation.
     */
    public void initAdLoader() {
        if (adLoader == null) {
            adLoader = AdProviderFactory.create(1);
        }
        if (adLoader != null) {
            adLoader.init(AppContext.getInstance(), "", "");
        }
    }

    /**
     * EntryListener for all ad events
     */
    public AdListener entryListener = new AdListener() {
        // Advances the waterfall. retryCount is both the number of failed sources and the index of
        // the next one, so incrementing it before posting 256 makes the handler try
        // sources.get(retryCount) next, or finish when the list is used up. Posting rather than
        // calling directly keeps each step on the main looper.
        @Override
        public void onAdFailed(AdContext context) {
            context.retryCount++;
            Message msg = handler.obtainMessage();
            msg.what = 256;
            msg.obj = context;
            handler.sendMessage(msg);
        }

        // Stores the ready context under its key, replacing any earlier entry, so show calls and
        // pickBestSource can find it. retryCount here is the index of the source that filled,
        // reported below as waterfallLayers.
        @Override
        public void onAdReady(AdContext context) {
            if (cacheEntries == null) {
                cacheEntries = new ConcurrentHashMap<>();
            }
            cacheEntries.put(context.networkName, context);
            AppLog.log(context.networkName + " cached ");
            // A throw anywhere in the reporting, such as from a null source info, lands in the
            // catch below, which repeats the back-off reset and tag assignment so neither is
            // skipped.
            try {
                VpnManager.getInstance().reportAdEventNoCallback("ad_request_success", JsonHelper.getInstance().toJson(context.messages), context, context.sourceInfo);
                // debug event
                Map<String, Object> params = new HashMap<>();
                params.put("eCPM", context.sourceInfo.getEcpm());
                params.put("loadTime", context.loadTime);
                params.put("waterfallLayers", context.retryCount);
                params.put("vpnStatus", VpnManager.getInstance().isConnected());
                params.put("adType", context.sourceInfo.getSourceType());
                if (VpnManager.getInstance().getCurrentNode() != null) {
                    params.put("vpnCountry", VpnManager.getInstance().getCurrentNode().getCountry());
                }

                Map<String, Object> eventMap = new HashMap<>();
                eventMap.put("event", "debug_ad_load_success");
                eventMap.put("eventMsg", JsonHelper.getInstance().toJson(params));
                // The success event is sent through sendOpenEvent with the placement id, whereas
                // the failure event in the handler goes through sendTrack.
                VpnManager.getInstance().sendOpenEvent(eventMap, context.placementId);

                // reset fail info
                lastFailTimes.remove(context.networkName);
                retryCounts.remove(context.networkName);

                // The tag records the current node's IP when connected and Local otherwise.
                if (VpnManager.getInstance().isConnected()) {
                    context.adTag = VpnManager.getInstance().getCurrentNode().getIp();
                } else {
                    context.adTag = "Local";
                }
            } catch (Throwable t) {
                // reset fail info
                lastFailTimes.remove(context.networkName);
                retryCounts.remove(context.networkName);
                if (VpnManager.getInstance().isConnected()) {
                    context.adTag = VpnManager.getInstance().getCurrentNode().getIp();
                } else {
                    context.adTag = "Local";
                }
            }
        }

        // Reloads the key with a new context that carries only the key and activity, so the reload
        // has no listener, placement id or sources, and its errors reach no callback. The existing
        // cacheEntries entry is replaced only when the new load becomes ready.
        @Override
        public void onAdLoaded(AdContext context) {
            AdContext cloneCtx = new AdContext();
            cloneCtx.networkName = context.networkName;
            cloneCtx.activity = context.activity;

            boolean isFull = context.networkName.equals("Full_Ad_Video_B");
            boolean isBannerSmall = context.networkName.equals("Banner_Ad_Small");
            boolean isAppOpen = context.networkName.equals("App_Open_Ad");

            // These three placements are reloaded after a show only while connected. Every other
            // placement is reloaded unconditionally.
            if (isFull || isBannerSmall || isAppOpen) {
                if (VpnManager.getInstance().isConnected()) {
                    checkAndLoad(cloneCtx);
                }
            } else {
                checkAndLoad(cloneCtx);
            }
        }
    };

    /**
     * Picks, among the placements of a group that have an ad cached, the one whose waterfall has
     * advanced the least.
     */
    public String pickBestSource(String type) {
        // Without a provider nothing can be cached, so every group yields the empty string, as
        // does any type not handled below.
        if (adLoader == null) {
            return "";
        }
        // App open has a single placement, so it is returned only when the provider has it cached.
        if ("App_Open_Ad".equals(type)) {
            if (!adLoader.isCached(type)) {
                return "";
            }
            return type;
        } else if ("Full_Ad_Video".equals(type)) {
            // This group spans three placements and counts as empty only when none of them is
            // cached.
            if (!adLoader.isCached("Full_Ad_Video_B") && !adLoader.isCached("Full_Ad_Video") && !adLoader.isCached("Full_Video_Ads_All")) {
                return "";
            } else {
                // 99 marks a placement with nothing cached so it loses every comparison. The
                // comparisons apply this order: a wins ties with both, b beats c on a tie, and c
                // wins only when strictly lowest. For example, a=1, b=1, c=0 picks c, and a=99, b=2, c=2
                // picks b.
                int a = adLoader.isCached("Full_Ad_Video_B") ? cacheEntries.get("Full_Ad_Video_B").retryCount : 99;
                int b = adLoader.isCached("Full_Ad_Video") ? cacheEntries.get("Full_Ad_Video").retryCount : 99;
                int c = adLoader.isCached("Full_Video_Ads_All") ? cacheEntries.get("Full_Video_Ads_All").retryCount : 99;

                if (a <= b && a <= c) {
                    return "Full_Ad_Video_B";
                } else if (b < a && b <= c) {
                    return "Full_Ad_Video";
                } else {
                    // Returns empty rather than a placement that the 99 sentinel marks as having
                    // nothing cached.
                    return c == 99 ? "" : "Full_Video_Ads_All";
                }
            }
        } else if ("Banner_Ad_Big".equals(type)) {
            // Uses the same sentinel and tie rules as the full-screen group. For example,
            // Banner_Ad_Small=2, Banner_Ad_Big=0 and Banner_Ads_All=0 returns Banner_Ad_Big,
            // because b<a and b<=c.
            if (!adLoader.isCached("Banner_Ad_Small") && !adLoader.isCached("Banner_Ad_Big") && !adLoader.isCached("Banner_Ads_All")) {
                return "";
            } else {
                int a = adLoader.isCached("Banner_Ad_Small") ? cacheEntries.get("Banner_Ad_Small").retryCount : 99;
                int b = adLoader.isCached("Banner_Ad_Big") ? cacheEntries.get("Banner_Ad_Big").retryCount : 99;
                int c = adLoader.isCached("Banner_Ads_All") ? cacheEntries.get("Banner_Ads_All").retryCount : 99;

                if (a <= b && a <= c) {
                    return "Banner_Ad_Small";
                } else if (b < a && b <= c) {
                    return "Banner_Ad_Big";
                } else {
                    return c == 99 ? "" : "Banner_Ads_All";
                }
            }
        }
        return "";
    }

    /**
     * Builds a new context for the key, with a placement id derived from BANNER and key2, and
     * starts a load. A key rejected by allowedKeys is reported to the listener at once and nothing
     * is loaded.
     */
    public void loadBanner(Activity activity, String key, String key2, final AdCallback listener) {
        if (allowedKeys.isEmpty() || allowedKeys.containsKey(key)) {
            final AdContext context = new AdContext();
            context.placementId = VpnManager.getInstance().buildStatusKey("BANNER", key2);
            context.networkName = key;
            context.listener = listener;
            context.activity = activity;

            checkAndLoad(context);
        } else {
            if (listener != null) {
                listener.onAdError(key + " not found");
            }
        }
    }

    /**
     * Same flow as loadBanner, with an AppOpen placement id.
     */
    public void loadAppOpen(Activity activity, String key, String key2, final AdCallback listener) {
        if (allowedKeys.isEmpty() || allowedKeys.containsKey(key)) {
            final AdContext context = new AdContext();
            context.placementId = VpnManager.getInstance().buildStatusKey("AppOpen", key2);
            context.networkName = key;
            context.listener = listener;
            context.activity = activity;

            checkAndLoad(context);
        } else {
            if (listener != null) {
                listener.onAdError(key + " not found");
            }
        }
    }

    /**
     * Same flow as loadBanner, with an Interstitial placement id.
     */
    public void loadInterstitial(Activity activity, String key, String key2, final AdCallback listener) {
        if (allowedKeys.isEmpty() || allowedKeys.containsKey(key)) {
            final AdContext context = new AdContext();
            context.placementId = VpnManager.getInstance().buildStatusKey("Interstitial", key2);
            context.networkName = key;
            context.listener = listener;
            context.activity = activity;

            checkAndLoad(context);
        } else {
            if (listener != null) {
                listener.onAdError(key + " not found");
            }
        }
    }

    /**
     * Reuses the context cached by onAdReady and overwrites its listener, activity, container and
     * placement id with this call's values, so show callbacks reach the caller. The source info
     * kept from loading decides the show path in dispatchLoad.
     */
    public void showBanner(Activity activity, ViewGroup container, String key, String key2, AdCallback listener) {
        if (cacheEntries.containsKey(key)) {
            AdContext context = cacheEntries.get(key);
            context.placementId = VpnManager.getInstance().buildStatusKey("BANNER", key2);
            context.container = container;
            context.networkName = key;
            context.activity = activity;
            context.listener = listener;
            dispatchLoad(context);
        } else {
            AppLog.log(key + " cache not found");
            if (listener != null) {
                listener.onAdError(key + " cache not found");
            }
        }
    }

    /**
     * Same as showBanner without a container, using an AppOpen placement id.
     */
    public void showAppOpen(Activity activity, String key, String key2, AdCallback listener) {
        if (cacheEntries.containsKey(key)) {
            AdContext context = cacheEntries.get(key);
            context.placementId = VpnManager.getInstance().buildStatusKey("AppOpen", key2);
            context.networkName = key;
            context.activity = activity;
            context.listener = listener;
            dispatchLoad(context);
        } else {
            AppLog.log(key + " cache not found");
            if (listener != null) {
                listener.onAdError(key + " cache not found");
            }
        }
    }

    /**
     * Same as showAppOpen, using an Interstitial placement id.
     */
    public void showInterstitial(Activity activity, String key, String key2, AdCallback listener) {
        if (cacheEntries.containsKey(key)) {
            AdContext context = cacheEntries.get(key);
            context.placementId = VpnManager.getInstance().buildStatusKey("Interstitial", key2);
            context.networkName = key;
            context.activity = activity;
            context.listener = listener;
            dispatchLoad(context);
        } else {
            AppLog.log(key + " cache not found");
            if (listener != null) {
                listener.onAdError(key + " cache not found");
            }
        }
    }

    /**
     * Gate for every load, including reloads from onAdLoaded: back-off first, then the AD_DISABLED
     * flag, then fetchWaterfall. A call dropped by back-off returns without calling the listener.
     */
    public final void checkAndLoad(AdContext context) {
        initAdLoader();
        // exponential back-off after a failed waterfall, capped at 32
        if (lastFailTimes.containsKey(context.networkName) && retryCounts.containsKey(context.networkName)) {
            long lastFail = lastFailTimes.get(context.networkName);
            int retries = retryCounts.get(context.networkName);
            // With retries=1 the wait is 4 seconds, retries=2 gives 8, retries=3 gives 16, and
            // from 4 on the cap holds it at 32.
            double waitSeconds = 2 * Math.pow(2, retries);
            if (waitSeconds >= 32) {
                waitSeconds = 32;
            }
            // The seconds since the last failure are compared against waitSeconds. The request is
            // dropped while they are at most the wait.
            long elapsedSec = StringUtils.elapsedSeconds(System.currentTimeMillis(), lastFail);
            if (elapsedSec <= waitSeconds) {
                return;
            }
        }

        // A stored AD_DISABLED flag blocks all loads and reports INVALID_AD_CLICK to the listener.
        boolean adPaused = KvStore.getBoolean("AD_DISABLED", false);
        if (adPaused) {
            if (context.listener != null) {
                context.listener.onAdError("INVALID_AD_CLICK");
            }
            return;
        }

        fetchWaterfall(context);
    }

    public boolean isAdReady(String type) {
        if (adLoader == null) {
            return false;
        }
        // Reports whether the provider has an ad of any format cached under the key; the format is
        // not checked.
        return adLoader.isCached(type);
    }

    /**
     * Starts one waterfall step for the given source: it stores the source on the context, sets
     * adId from the code id, and asks the provider to load by source type. A null source or empty
     * code id reports an error and ends this waterfall without posting another step.
     */
    public final void loadSourceInfo(SourceInfo sourceInfo, AdContext context) {
        if (sourceInfo == null || StringUtils.isEmpty(sourceInfo.getCodeId())) {
            if (context.listener != null) {
                context.listener.onAdError("SourceInfo is empty");
            }
            return;
        }
        try {
            context.sourceInfo = sourceInfo;
            context.adId = sourceInfo.getCodeId();
            String platform = sourceInfo.getPlatformType();
            String adType = sourceInfo.getSourceType();

            // A platform other than these two matches no case, so no load starts and no further
            // step is posted. A null platform makes the switch throw, which the catch below
            // reports.
            switch (platform) {
                case "AdmobMediation":
                case "Admob":
                    if ("SPLASH".equals(adType)) {
                        // In debug mode each format swaps the code id for a fixed id before
                        // loading.
                        if (VpnManager.getInstance().isDebugMode()) {
                            context.adId = "ca-app-pub-3940256099942544/3419835294";
                        }
                        adLoader.loadAppOpen(context, entryListener);
                    } else if ("BANNER".equals(adType)) {
                        if (VpnManager.getInstance().isDebugMode()) {
                            context.adId = "ca-app-pub-3940256099942544/6300978111";
                        }
                        adLoader.loadBanner(context, entryListener);
                    } else if ("FULL_SCREEN_VIDEO".equals(adType)) {
                        if (VpnManager.getInstance().isDebugMode()) {
                            context.adId = "ca-app-pub-3940256099942544/1033173712";
                        }
                        adLoader.loadInterstitial(context, entryListener);
                    } else if ("REWARDED_VIDEO".equals(adType)) {
                        if (VpnManager.getInstance().isDebugMode()) {
                            context.adId = "ca-app-pub-3940256099942544/5224354917";
                        }
                        // The provider loads no rewarded ads, so the waterfall moves on.
                        entryListener.onAdFailed(context);
                    }
                    break;
            }
        } catch (Throwable t) {
            if (context.listener != null) {
                context.listener.onAdError(t.getMessage());
            }
        }
    }

    /**
     * Shows a cached context using the source info set during loading. adId is taken from the code
     * id again, and the platform and type choose the provider's show call; any other type,
     * including REWARDED_VIDEO, shows nothing. A missing source info throws and is reported to the
     * listener.
     */
    public final void dispatchLoad(AdContext context) {
        try {
            SourceInfo si = context.sourceInfo;
            context.adId = si.getCodeId();
            String platform = si.getPlatformType();
            String adType = si.getSourceType();

            switch (platform) {
                case "AdmobMediation":
                case "Admob":
                    if ("SPLASH".equals(adType)) {
                        adLoader.showAppOpen(context, entryListener);
                    } else if ("FULL_SCREEN_VIDEO".equals(adType)) {
                        adLoader.showInterstitial(context, entryListener);
                    } else if ("BANNER".equals(adType)) {
                        adLoader.showBanner(context, entryListener);
                    }
                    break;
            }
        } catch (Throwable t) {
            if (context.listener != null) {
                context.listener.onAdError(t.getMessage());
            }
        }
    }

    /**
     * Fills context.sources and starts the waterfall at index 0. The connected and disconnected
     * states use separate caches, so a list fetched in one state is not reused in the other.
     */
    public final void fetchWaterfall(final AdContext context) {
        if (VpnManager.getInstance().isConnected()) {
            // check exist response cache
            if (responseCache.containsKey(context.networkName)) {
                // A cached list skips the request. Sources are appended to whatever the context
                // holds; the load methods and onAdLoaded pass newly created contexts.
                String json = responseCache.get(context.networkName);
                AdSourceResponse adSourceResponse = JsonHelper.getInstance().fromJson(json, AdSourceResponse.class);
                if (adSourceResponse != null) {
                    if (adSourceResponse.getSourceInfoList() != null && adSourceResponse.getSourceInfoList().size() > 0) {
                        context.sources.addAll(adSourceResponse.getSourceInfoList());
                        context.extras = adSourceResponse.getTarget();
                        // Index 0 makes the handler try the first source.
                        context.retryCount = 0;
                        Message msg = handler.obtainMessage();
                        msg.what = 256;
                        msg.obj = context;
                        handler.sendMessage(msg);
                    } else {
                        if (context.listener != null) {
                            context.listener.onAdError("SourceInfoList is empty");
                        }
                    }
                } else {
                    if (context.listener != null) {
                        context.listener.onAdError("AdSouceResponse is empty");
                    }
                }
            } else {
                // A connected cache miss defers the request by one second through message 263,
                // which stores its result in responseCache.
                Message msg = handler.obtainMessage();
                msg.what = 263;
                msg.obj = context;
                handler.sendMessageDelayed(msg, 1000);
            }
        } else {
            // check json cache
            if (jsonCache.containsKey(context.networkName)) {
                String json = jsonCache.get(context.networkName);
                AdSourceResponse adSourceResponse = JsonHelper.getInstance().fromJson(json, AdSourceResponse.class);
                if (adSourceResponse != null) {
                    if (adSourceResponse.getSourceInfoList() != null && adSourceResponse.getSourceInfoList().size() > 0) {
                        context.sources.addAll(adSourceResponse.getSourceInfoList());
                        context.extras = adSourceResponse.getTarget();
                        context.retryCount = 0;
                        Message msg = handler.obtainMessage();
                        msg.what = 256;
                        msg.obj = context;
                        handler.sendMessage(msg);
                    } else {
                        if (context.listener != null) {
                            context.listener.onAdError("SourceInfoList is empty");
                        }
                    }
                } else {
                    if (context.listener != null) {
                        context.listener.onAdError("AdSouceResponse is empty");
                    }
                }
            } else {
                // A disconnected cache miss sends the request at once. The body is the encoded
                // JSON request naming the key, and the reply's data field is decoded before
                // parsing.
                AdSourceRequest request = new AdSourceRequest();
                request.setAdLocationCode(context.networkName);
                WeakHashMap<String, String> headers = new WeakHashMap<>();
                headers.put("appCode", VpnManager.getInstance().getAppCode());
                String json = JsonHelper.getInstance().toJson(request);

                HttpClient.getInstance().post("https://adserver.example/", headers, CodecHelper.encode(json), new HttpCallback() {
                    @Override
                    public void onSuccess(String response) {
                        ParamRes res = JsonHelper.getInstance().fromJson(response, ParamRes.class);
                        String strJson = CodecHelper.decode(res.getData());
                        // The decoded text is cached before it is checked, so a reply with no
                        // sources is cached too, and later loads for this key report the same
                        // error without a new request.
                        jsonCache.put(context.networkName, strJson);
                        AdSourceResponse adSourceResponse = JsonHelper.getInstance().fromJson(strJson, AdSourceResponse.class);
                        if (adSourceResponse != null) {
                            if (adSourceResponse.getSourceInfoList() != null && adSourceResponse.getSourceInfoList().size() > 0) {
                                context.sources.addAll(adSourceResponse.getSourceInfoList());
                                context.extras = adSourceResponse.getTarget();
                                context.retryCount = 0;
                                Message msg = handler.obtainMessage();
                                msg.what = 256;
                                msg.obj = context;
                                handler.sendMessage(msg);
                            } else {
                                if (context.listener != null) {
                                    context.listener.onAdError("SourceInfoList is empty");
                                }
                            }
                        } else {
                            if (context.listener != null) {
                                context.listener.onAdError("AdSouceResponse is empty");
                            }
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        if (context.listener != null) {
                            context.listener.onAdError("Server not found");
                        }
                    }
                });
            }
        }
    }

    /**
     * Bound to the main looper, so each waterfall step, each provider load started from it and
     * each failure record happens on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // One waterfall step: try the source at index retryCount, or end the waterfall as
                // failed once the index reaches the list size. For example, with three sources,
                // retryCount is 3 after three failures and the else branch runs.
                case 256: {
                    AdContext context = (AdContext) msg.obj;
                    int size = context.sources.size();
                    if (size > context.retryCount) {
                        SourceInfo sourceInfo = context.sources.get(context.retryCount);
                        loadSourceInfo(sourceInfo, context);
                    } else {
                        if (context.listener != null) {
                            context.listener.onAdError(context.networkName + " waterfall request failed");
                        }

                        // report failed request
                        VpnManager.getInstance().reportAdEventNoCallback("ad_request_fail", JsonHelper.getInstance().toJson(context.messages), context, context.sourceInfo);
                        // The debug event can throw, for example when no source info was ever set.
                        // The catch still records the failure time and count, so back-off applies
                        // either way.
                        try {
                            // debug event
                            Map<String, Object> params = new HashMap<>();
                            params.put("vpnStatus", VpnManager.getInstance().isConnected());
                            params.put("loadTime", context.loadTime);
                            params.put("adType", context.sourceInfo.getSourceType());
                            if (VpnManager.getInstance().getCurrentNode() != null) {
                                params.put("vpnCountry", VpnManager.getInstance().getCurrentNode().getCountry());
                            }
                            params.put("error", JsonHelper.getInstance().toJson(context.messages));

                            Map<String, Object> eventMap = new HashMap<>();
                            eventMap.put("event", "debug_ad_load_fail");
                            eventMap.put("eventMsg", JsonHelper.getInstance().toJson(params));
                            VpnManager.getInstance().sendTrack(eventMap);

                            // retry logic
                            lastFailTimes.put(context.networkName, System.currentTimeMillis());
                            // The first exhausted waterfall stores 1 and each later one adds 1,
                            // which gives back-off waits of 4, 8, 16 and then 32 seconds in
                            // checkAndLoad.
                            if (retryCounts.containsKey(context.networkName)) {
                                int count = retryCounts.get(context.networkName);
                                retryCounts.put(context.networkName, count + 1);
                            } else {
                                retryCounts.put(context.networkName, 1);
                            }
                        } catch (Throwable ignored) {
                            lastFailTimes.put(context.networkName, System.currentTimeMillis());
                            if (retryCounts.containsKey(context.networkName)) {
                                int count = retryCounts.get(context.networkName);
                                retryCounts.put(context.networkName, count + 1);
                            } else {
                                retryCounts.put(context.networkName, 1);
                            }
                        }
                    }
                    break;
                }
                // Deferred request for a connected cache miss. Parsing matches the disconnected
                // request in fetchWaterfall, but the result goes to responseCache.
                case 263: {
                    final AdContext context = (AdContext) msg.obj;
                    AdSourceRequest request = new AdSourceRequest();
                    request.setAdLocationCode(context.networkName);
                    WeakHashMap<String, String> headers = new WeakHashMap<>();
                    headers.put("appCode", VpnManager.getInstance().getAppCode());
                    String json = JsonHelper.getInstance().toJson(request);

                    HttpClient.getInstance().post("https://adserver.example/", headers, CodecHelper.encode(json), new HttpCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ParamRes res = JsonHelper.getInstance().fromJson(response, ParamRes.class);
                            String strJson = CodecHelper.decode(res.getData());
                            // Stored before the empty checks, so later connected loads for this
                            // key reuse the text whether or not it lists any sources.
                            responseCache.put(context.networkName, strJson);
                            AdSourceResponse adSourceResponse = JsonHelper.getInstance().fromJson(strJson, AdSourceResponse.class);
                            if (adSourceResponse != null) {
                                if (adSourceResponse.getSourceInfoList() != null && adSourceResponse.getSourceInfoList().size() > 0) {
                                    context.sources.addAll(adSourceResponse.getSourceInfoList());
                                    context.extras = adSourceResponse.getTarget();
                                    context.retryCount = 0;
                                    Message msg = handler.obtainMessage();
                                    msg.what = 256;
                                    msg.obj = context;
                                    handler.sendMessage(msg);
                                } else {
                                    if (context.listener != null) {
                                        context.listener.onAdError("SourceInfoList is empty");
                                    }
                                }
                            } else {
                                if (context.listener != null) {
                                    context.listener.onAdError("AdSouceResponse is empty");
                                }
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            if (context.listener != null) {
                                context.listener.onAdError("Server not found");
                            }
                        }
                    });
                    break;
                }
            }
        }
    };
}
