/*
 * Runs the launch screen. It picks one of three paths from stored state: register the device, wait
 * for privacy consent, or go straight to SDK setup. It then waits for the app-open ad before
 * opening the home screen. Registration reads the advertising id on a pool thread, posts an
 * encoded device request, and stores the returned user id and register time. Each later step is
 * posted as a message to a main-looper handler. The one shared countdown is cancelled when a
 * dialog, consent text or ad takes over, and restarted when the user agrees or retries.
 */
package com.brinora.proxy.bingo.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ali.security.CP;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;
import com.brinora.proxy.bingo.net.request.DeviceReq;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;
import com.brinora.proxy.bingo.net.response.ParamRes;
import com.brinora.proxy.bingo.net.response.RegRes;

import java.util.List;
import java.util.WeakHashMap;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import ads.cache.AdCallback;
import ads.cache.AdWaterfallManager;
import ads.cache.AdjustTracker;

import app.support.HttpClient;

import util.Dialog;
import app.support.VpnManager;
import app.support.AppContext;
import app.support.AppLog;
import app.support.CodecHelper;
import util.DialogFactory;
import util.DialogViewHandler;
import app.support.HttpCallback;
import app.support.JsonHelper;
import app.support.KvStore;
import app.support.NodeListListener;
import app.support.StringUtils;
import app.support.ThreadPoolManager;
import util.ViewFinder;

@ContentView(R.layout.activity_open)
public class BingoOpenActivity extends BaseActivity implements NodeListListener {
    /**
     * Injected views are first read in onCreate, right after super.onCreate returns, so they must
     * be bound by then.
     */
    @ViewInject(R.id.content_layout)
    public FrameLayout contentLayout;
    @ViewInject(R.id.loading_layout)
    public FrameLayout loadingLayout;
    @ViewInject(R.id.progress_bar)
    public ProgressBar progressBar;
    @ViewInject(R.id.msg_view)
    public TextView messageView;
    @ViewInject(R.id.start_button)
    public TextView startButton;

    /**
     * The shared countdown. It is assigned in onCreate after the start path posts its first
     * message, but handler messages run only after onCreate returns, so handlers already see it
     * set.
     */
    public CountDownTimer timer = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        CP.a();
        CP.b();
        CP.g();
        super.onCreate(savedInstanceState);
        // An existing task was brought to front; do not show the splash again
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // There are three start paths. With no user id yet, fetch the advertising id and register
        // first. Once privacy is agreed, only init the SDKs. Otherwise run the take-off step behind
        // the loading layout.
        if (StringUtils.isEmpty(VpnManager.getInstance().getUserId())) {
            fetchAdvertisingId();
        } else if (VpnManager.getInstance().isAgreedPrivacy()) {
            handler.sendEmptyMessage(MSG_INIT_SDK);
        } else {
            loadingLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
            handler.sendEmptyMessage(MSG_TAKE_OFF);
        }
        // Agreeing records consent, swaps back to the content layout and starts SDK setup. It then
        // restarts the countdown that the consent path cancelled, and start() runs it again from
        // the full 15 seconds.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnManager.getInstance().agreePrivacy();
                loadingLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                handler.sendEmptyMessage(MSG_INIT_SDK);
                VpnManager.getInstance().reportDebugEvent("debug_privacy_agreed", "");

                if (null != timer) {
                    timer.start();
                }
            }
        });

        // Waits up to 15 seconds for the app open ad, advancing the progress bar meanwhile
        timer = new CountDownTimer(15 * 1000, 150) {
            public void onTick(long millisUntilFinished) {
                try {
                    // 15000 ms at 150 ms per tick gives about 100 ticks, so the bar gains one step
                    // per tick across the wait.
                    progressBar.setProgress(progressBar.getProgress() + 1);
                } catch (Throwable e) {
                }
                // A ready ad is taken only once 3 seconds have passed (12000 ms or less
                // remaining). The splash therefore shows for at least about 20 ticks even when the
                // ad is ready at once.
                if (millisUntilFinished <= 12 * 1000
                        && AdWaterfallManager.getInstance().isAdReady("App_Open_Ad")) {
                    progressBar.setProgress(100);
                    handler.sendEmptyMessage(MSG_LOAD_AD_COMPLETE);
                    // Cancelling here keeps onFinish from also opening home while the ad is being
                    // shown.
                    cancel();
                }
            }

            public void onFinish() {
                // Reached only when no ready ad was seen in 15 seconds, so home opens without the
                // ad.
                gotoHome();
            }
        };
        timer.start();
    }

    @Override
    public void onDestroy() {
        // A splash that goes away stops its countdown and pending steps, so neither opens home
        // or a dialog after it.
        if (null != timer) {
            timer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public final void initSdk() {
        // The app-open ad requested here is the one the countdown polls through
        // isAdReady("App_Open_Ad"). SDK setup must run before that poll can ever succeed.
        VpnManager.getInstance().updateNetwork(this);
        VpnManager.getInstance().fetchBaseInfo();
        VpnManager.getInstance().setChannel("APP");
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("AppOpen", "AppOpen"));
        VpnManager.getInstance().loadAppOpenAd(this);
        VpnManager.getInstance().preloadAds(this);
    }

    public final void showAppOpenAd() {
        // Stops the countdown first, so its onFinish cannot open home while the ad is on screen.
        if (null != timer) {
            timer.cancel();
        }
        // The message can arrive after the activity has started finishing, so no ad is shown on a
        // dead activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Both callbacks open home after 100 ms, so home follows the ad whether it shows or fails.
        AdWaterfallManager.getInstance().showAppOpen(this, "App_Open_Ad", "AppOpen", new AdCallback() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                handler.sendEmptyMessageDelayed(MSG_GOT_HOME, 100);
            }

            @Override
            public void onAdError(String error) {
                super.onAdError(error);
                handler.sendEmptyMessageDelayed(MSG_GOT_HOME, 100);
            }
        });
    }

    public final void gotoHome() {
        Intent intent = new Intent();
        intent.setClass(this, BingoHomeActivity.class);
        startActivity(intent);
        // Finishing removes the splash, so Back from home does not return to it.
        finish();
    }

    /**
     * Message codes for the handler below. Each only needs to be distinct from the others.
     */
    private final static int MSG_INIT_SDK = 0x0105;
    private final static int MSG_GOT_HOME = 0x0104;
    private final static int MSG_SHOW_PRIVACY_DIALOG = 0X0103;
    private final static int MSG_TAKE_OFF = 0X0102;
    private final static int MSG_LOAD_AD_COMPLETE = 0x0106;

    /**
     * Bound to the main looper, so steps posted from the pool thread or the HTTP callback run
     * their UI work on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@androidx.annotation.NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INIT_SDK:
                    initSdk();
                    break;
                case MSG_GOT_HOME:
                    gotoHome();
                    break;
                case MSG_SHOW_PRIVACY_DIALOG:
                    if (null != timer) {
                        // Stops the countdown so a timeout cannot open home while the retry dialog
                        // waits for the user.
                        timer.cancel();
                    }
                    showPrivacyDialog();
                    break;
                case MSG_TAKE_OFF:
                    try {
                        // A missing NETWORK value defaults to organic. For organic installs the
                        // consent text stays up with the countdown stopped until the start button
                        // is pressed. For any other value, consent is recorded without asking.
                        if (KvStore.getString("NETWORK", "organic")
                                .equalsIgnoreCase("organic")) {
                            loadingLayout.setVisibility(View.VISIBLE);
                            contentLayout.setVisibility(View.GONE);
                            messageView.setText(makeLinkText(getString(R.string.intro_text), getString(R.string.privacy_policy)));
                            messageView.setMovementMethod(LinkMovementMethod.getInstance());
                            if (null != timer) {
                                timer.cancel();
                            }
                        } else {
                            VpnManager.getInstance().reportDebugEvent("debug_privacy_agreed", "");
                            VpnManager.getInstance().agreePrivacy();
                        }
                        HttpClient.setBusy(false);
                        HttpClient.clearCache();
                    } catch (Throwable e) {
                    }

                    // The attribution SDKs start only if registration was under 10 seconds ago
                    // and "prohibit" is not set.
                    if (StringUtils.elapsedSeconds(System.currentTimeMillis(), VpnManager.getInstance().getRegisterTime()) < 10
                            && !KvStore.getBoolean("prohibit", false)) {
                        AdjustTracker.getInstance().initSdks(BingoOpenActivity.this.getApplication());
                    }

                    // Unlike the SDK init above, the install referrer starts on every take-off.
                    AdjustTracker.getInstance().startInstallReferrer();

                    // SDK setup is posted on both branches. On the organic branch the start button
                    // posts it again, so initSdk can run twice.
                    sendEmptyMessage(MSG_INIT_SDK);

                    break;
                case MSG_LOAD_AD_COMPLETE:
                    // Posted by the countdown once an ad is ready after the 3-second minimum.
                    showAppOpenAd();
                    break;
            }
        }
    };

    public final void showPrivacyDialog() {
        // The dialog cannot be cancelled or dismissed by an outside touch, so its start button is
        // the only way on.
        DialogFactory.newBuilder().setLayout(R.layout.dialog_privacy)
                .setViewHandler(new DialogViewHandler() {
                    // The dialog's button retries the id fetch and registration. It reopens on
                    // each failure until registration succeeds. The countdown that the failure
                    // stopped runs again, as it did for the first attempt.
                    private void onStartClick(final Dialog dialog, View view) {
                        dialog.dismiss();
                        fetchAdvertisingId();
                        if (null != timer) {
                            timer.start();
                        }
                    }

                    @Override
                    public void bind(ViewFinder finder, final Dialog dialog) {
                        finder.findView(R.id.start_btn)
                                .setOnClickListener(v -> onStartClick(dialog, v));
                    }
                })
                .setWidth(280)
                .setCancelable(false)
                .setStyle(R.style.PrivacyDialog)
                .setDimAmount(0.3f)
                .setCanceledOnTouchOutside(false)
                .create(true).show(getSupportFragmentManager());
    }


    /**
     * Colours the link text but turns off ClickableSpan's own underline. makeLinkText adds the
     * underline separately through UnderlineSpan. Clicks go to the given listener.
     */
    public class LinkSpan extends ClickableSpan implements View.OnClickListener {
        public final View.OnClickListener listener;

        public LinkSpan(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void updateDrawState(@androidx.annotation.NonNull TextPaint ds) {
            ds.setColor(Color.parseColor("#4240D2"));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(@androidx.annotation.NonNull View widget) {
            listener.onClick(widget);
        }
    }

    /**
     * Opens the web view with TYPE set to 1. The NEW_TASK flag starts it in a new task.
     */
    private void openWebView(View view) {
        Intent intent = new Intent();
        // 第一个参数packageContext:上下文
        // 第二哥参数cls:所跳转的目标字节码对象
        intent.setClass(this, BingoWebViewActivity.class);
        intent.putExtra("TYPE", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Links the first occurrence of clickedText. For example, "Read our Privacy Policy" with
     * "Privacy Policy" gives start 9 and a span of 9 to 23. If the text is absent, indexOf returns
     * -1, setSpan throws, and the plain text is returned unstyled.
     */
    public final SpannableString makeLinkText(String fullText, String clickedText) {
        SpannableString spannableString = new SpannableString(fullText);
        try {
            int start = fullText.indexOf(clickedText);
            spannableString.setSpan(new LinkSpan(this::openWebView), start, start + clickedText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new UnderlineSpan(), start, start + clickedText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Throwable e) {
        }
        return spannableString;
    }

    public final void fetchAdvertisingId() {
        // Updated on the calling thread, before the id lookup moves to the pool thread.
        VpnManager.getInstance().updateNetwork(this);
        ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String gid = "";
                try {
                    // getAdvertisingIdInfo blocks and must not run on the main thread, which is
                    // why this runs on the pool. If it fails, gid stays empty, nothing is stored,
                    // and registration still proceeds.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppContext.getContext());
                    gid = adInfo.getId();
                    KvStore.putString("GID", gid);
                } catch (Throwable e) {
                }
                registerDevice(gid);
            }
        });
    }

    /**
     * Runs on the pool thread from fetchAdvertisingId. Its outcome reaches the UI only as a
     * handler message: take-off on success, or the retry dialog on failure.
     */
    public final void registerDevice(String gid) {
        long beginRequestTs = System.currentTimeMillis();
        DeviceReq deviceReq = new DeviceReq();
        // An id the request already carries is kept. The fetched gid only fills an empty one.
        if (StringUtils.isEmpty(deviceReq.getGoogleId())) {
            deviceReq.setGoogleId(gid);
        }
        // The secret is built from this same object's request time and request id, so it matches
        // the values serialized just below.
        deviceReq.setSecret(VpnManager.buildSecret(deviceReq.getRequestTime(), deviceReq.getRequestId()));
        String json = JsonHelper.getInstance().toJson(deviceReq);

        WeakHashMap<String, String> headers = new WeakHashMap<>();
        headers.put("appCode", VpnManager.getInstance().getAppCode());
        // The JSON body is sent encoded with CodecHelper, and the response data is decoded with
        // the same helper.
        String content = CodecHelper.encode(json);
        HttpClient.getInstance().post("https://api.backend.example/", headers, content, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                AppLog.log(response);
                ParamRes paramRes = JsonHelper.getInstance().fromJson(response, ParamRes.class);
                // A result code of 0 means success. Its data field holds the encoded RegRes
                // payload.
                if (paramRes.getResCode() == 0) {
                    String content = CodecHelper.decode(paramRes.getData());
                    AppLog.log(content);
                    RegRes regRes = JsonHelper.getInstance().fromJson(content, RegRes.class);
                    try {
                        // A missing rules or price rule is skipped. The user id and register time
                        // are still stored.
                        VpnManager.getInstance().setRuleValue(regRes.getRules().getPriceRule().getValue());
                        VpnManager.getInstance().setRuleOperator(regRes.getRules().getPriceRule().getOperator());
                    } catch (Throwable e) {
                        // ignored
                    }
                    VpnManager.getInstance().setUserId(regRes.getUserId());
                    VpnManager.getInstance().setRegisterTime(regRes.getRegisterTime());
                    // A fast reply still shows the loading state for a while. For example, a reply
                    // in 1.5 seconds is 2 or fewer elapsed seconds, so take-off posts 1 second
                    // later. A reply in 4 seconds takes off at once.
                    if (StringUtils.elapsedSeconds(System.currentTimeMillis(), beginRequestTs) <= 2) {
                        handler.sendEmptyMessageDelayed(MSG_TAKE_OFF, 1000);
                    } else {
                        handler.sendEmptyMessage(MSG_TAKE_OFF);
                    }
                } else {
                    // A non-zero result code and a transport failure both lead to the retry
                    // dialog.
                    handler.sendEmptyMessage(MSG_SHOW_PRIVACY_DIALOG);
                }
            }

            @Override
            public void onFailure(String exception) {
                handler.sendEmptyMessage(MSG_SHOW_PRIVACY_DIALOG);
            }
        });
    }

    @Override
    public void onNodesLoaded(List<NodeVpnBean> nodeList) {

    }
}
