/*
 * Sets up install and attribution tracking from one shared instance. initAdjust configures the
 * Adjust SDK once, registers this object for activity lifecycle callbacks so resumes and pauses
 * reach Adjust, and passes attribution changes to VpnManager. startInstallReferrer separately asks
 * the Play install referrer service for the referrer, records in KvStore whether it was organic,
 * and posts an encoded InstallRequest when a user id exists. initSdks starts a second SDK and
 * swallows any error it throws. Activities resumed before initAdjust registers the callbacks are
 * not reported.
 */
package ads.cache;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.net.request.InstallRequest;

import java.util.WeakHashMap;

import app.support.AppContext;
import app.support.HttpCallback;
import app.support.VpnManager;
import app.support.HttpClient;
import app.support.JsonHelper;
import app.support.KvStore;
import app.support.StringUtils;
import app.support.CodecHelper;
import sdk.ZeusSdk;

public class AdjustTracker implements Application.ActivityLifecycleCallbacks, OnAttributionChangedListener {
    /**
     * Set only as the last step of initAdjust, so a repeat call returns early without building a
     * second config or registering the callbacks twice.
     */
    public boolean initialized = false;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile AdjustTracker instance;

    public static AdjustTracker getInstance() {
        if (instance == null) {
            synchronized (AdjustTracker.class) {
                if (instance == null) {
                    instance = new AdjustTracker();
                }
            }
        }
        return instance;
    }



    public void startInstallReferrer() {
        final InstallReferrerClient referrerClient;
        final Context context = AppContext.getContext();
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        // startConnection returns at once; the result arrives later in this listener.
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only OK is handled; any other response code falls through the switch with no
                // action.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        try {
                            // getInstallReferrer can throw, and the catch below swallows it so
                            // that endConnection still runs.
                            ReferrerDetails response = referrerClient.getInstallReferrer();
                            InstallRequest request = new InstallRequest();
                            request.setCommonInfo(VpnManager.buildCommonParams(null));
                            request.setM("J");
                            request.setDeepLinkUrl(response.getInstallReferrer());
                            // NETWORK is written before the user-id check, so it is recorded
                            // even when the upload is skipped.
                            if (response.getInstallReferrer().contains("organic")) {
                                KvStore.putString("NETWORK", "organic");
                            } else {
                                KvStore.putString("NETWORK", "other");
                            }
                            // With a blank user id nothing is sent; the connection is closed
                            // here because the return skips the close below.
                            if (StringUtils.isEmpty(VpnManager.getInstance().getUserId())) {
                                referrerClient.endConnection();
                                return;
                            }

                            // The click timestamp in seconds becomes a string by concatenation,
                            // for example 42 becomes "42".
                            request.setGgClickTime(response.getReferrerClickTimestampSeconds() + "");
                            WeakHashMap<String, String> headers = new WeakHashMap<>();
                            headers.put("appCode", VpnManager.getInstance().getAppCode());
                            // The request is serialized to JSON and then passed through
                            // CodecHelper.encode, so the body sent is the encoded form, not raw
                            // JSON.
                            String data = CodecHelper.encode(JsonHelper.getInstance().toJson(request));
                            HttpClient.getInstance().post("https://api.backend.example/", headers, data, new HttpCallback() {
                                @Override
                                public void onSuccess(String bizData) {
                                    // ADJUST_REPORT is set only on success; a failure leaves
                                    // whatever value was stored before.
                                    KvStore.putBoolean("ADJUST_REPORT", true);
                                }

                                @Override
                                public void onFailure(String reason) {

                                }
                            });
                        } catch (Throwable ignored) {
                        }
                        // Placed after the try/catch so the connection is closed both after a
                        // normal upload and after any exception.
                        referrerClient.endConnection();
                        break;
                }
            }

            // A disconnect is ignored and no reconnect is attempted.
            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    public void initAdjust(Application app) {
        if (initialized) {
            return;
        }
        AdjustConfig config;
        String token = "YOUR_ADJUST_APP_TOKEN";
        String env = "production";
        config = new AdjustConfig(app,token , env);
        config.setAppSecret(0L, 0L, 0L, 0L, 0L);
        // Lets the SDK keep sending while the app is in the background.
        config.setSendInBackground(true);
        config.setLogLevel(LogLevel.ERROR);
        // This instance receives attribution updates in onAttributionChanged.
        config.setOnAttributionChangedListener(this);
        // Adjust.onCreate starts the SDK with this config; the lifecycle callbacks registered next
        // forward resumes and pauses to it.
        Adjust.onCreate(config);
        app.registerActivityLifecycleCallbacks(this);
        // The ADJUST_INIT flag in KvStore makes this debug event fire once per install, carrying
        // the stored AdjustAttribution flag, which reads false if never set.
        if (!KvStore.getBoolean("ADJUST_INIT", false)) {
            VpnManager.getInstance().reportDebugEvent("debug_adjust_complete", KvStore.getBoolean("AdjustAttribution", false));
            KvStore.putBoolean("ADJUST_INIT", true);
        }
        initialized = true;
    }

    // 底层 SDK 初始化
    public void initSdks(Application app) {
        // The token comes from a string resource; setup then runs token, init, flags, start in
        // order, and a throw at any step silently skips the rest.
        try {
            String token = app.getString(R.string.common_google_play_services_app_id);
            ZeusSdk.setAppToken(token);
            ZeusSdk.initSdk(app);
            ZeusSdk.setDebugMode(true);
            ZeusSdk.setBackgroundSending(true);
            ZeusSdk.setEnabled(true);
            ZeusSdk.start();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Each activity resume counts toward the SDK's session tracking.
        Adjust.onResume();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Pairs with onResume so the SDK knows when no activity is in the foreground.
        Adjust.onPause();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }

    @Override
    public void onAttributionChanged(AdjustAttribution attribution) {
        // Attribution updates go straight to VpnManager, with no local filtering.
        VpnManager.getInstance().reportAttribution(attribution);
    }
}
