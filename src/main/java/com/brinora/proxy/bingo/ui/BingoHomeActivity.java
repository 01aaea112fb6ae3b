/*
 * Runs the home screen of a VPN client. It binds to the OpenVPN service and turns taps on the
 * connect button into either a connect or a disconnect. It reacts to VPN state callbacks by
 * updating the status views, sending tracking events and opening a report page. Delayed and
 * cross-context work goes through the main-looper handler as numbered messages. A connect passes
 * through VPN_GENERATE_CONFIG (257, 999) and CONNECTED (261, 265, 266) and ends on the report
 * page, while a disconnect runs 267, 268 and 269. Taps, state callbacks and handler steps share
 * the connecting flag, which blocks a second connect and the feature buttons while one is under
 * way, and full-screen and banner ads are slotted between these steps when a source is ready.
 */
package com.brinora.proxy.bingo.ui;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;
import com.brinora.proxy.bingo.base.VPNActivityLifecycleCallbacks;
import com.brinora.proxy.bingo.net.request.DeviceReq;
import com.brinora.proxy.bingo.net.request.StateObject;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;
import com.brinora.proxy.bingo.net.response.ParamRes;
import com.brinora.proxy.bingo.net.response.RegRes;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.vpp.open.core.ConfigParser;
import org.vpp.open.core.IOpenVPNService;
import org.vpp.open.core.OpenVPNService;
import org.vpp.open.core.VpnProfileHelper;
import org.vpp.open.core.VpnStateHelper;

import com.google.android.gms.tasks.Task;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import profile.VpnProfile;

import status.ConnectionLevel;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.support.StatusEvent;
import app.support.AppContext;
import app.support.FlagResolver;
import app.support.KvStore;
import app.support.HttpCallback;
import app.support.NodeListListener;
import app.support.EventBus;
import app.support.VpnManager;
import app.support.AppLog;
import app.support.DoubleClickGuard;
import app.support.HttpClient;
import util.DialogViewHandler;
import app.support.ViewPaddingUtils;
import util.DialogFactory;
import app.support.JsonHelper;
import util.Dialog;
import util.ViewFinder;
import app.support.StringUtils;
import app.support.CodecHelper;

import toast.ToastUtils;

import ads.cache.AdWaterfallManager;
import ads.cache.AdCallback;

import com.airbnb.lottie.RenderMode;

/**
 * Acts as its own listener for drawer menu picks, VPN states and byte counts, drawer motion,
 * node-list loads and view clicks. onCreate registers the state and traffic listeners, and
 * onDestroy removes the state listener.
 */
public class BingoHomeActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        VpnStateHelper.StateListener,
        VpnStateHelper.TrafficListener,
        DrawerLayout.DrawerListener,
        NodeListListener, View.OnClickListener {
    /**
     * Built lazily by getLoadingDialog and then reused; it is shown while a disconnect waits for
     * its interstitial.
     */
    public Dialog loadingDialog = null;
    /**
     * Remote service handle. It is null until onServiceConnected fires, some time after the bind
     * in onCreate, and again after the service disconnects; the stop steps skip stopVpn while it
     * is null.
     */
    public IOpenVPNService vpnService;
    public ReviewManager ratingManager;
    /**
     * updateState appends the reported states here, and message 266 clears the list once a
     * connection reaches the report step.
     */
    public List<StateObject> stateHistory = new ArrayList<>();
    /**
     * Latest in-plus-out byte sum from onByteCountChanged. It is formatted into the disconnect and
     * failure tracking, and saved as LAST_TOTAL_TRAFFIC when a running session reports NOPROCESS.
     */
    public long totalTraffic = 0;

    /**
     * Banner readiness poll started by loadBannerAd. It is cancelled in onPause and replaced when
     * a new poll starts.
     */
    public CountDownTimer bannerTimer;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public FrameLayout adContainer;
    public FrameLayout connectContainer;

    public LottieAnimationView stateAnim, speedAnim, locationAnim, securityAnim, gameAnim;
    public Toolbar toolbar;
    public ImageView connectedIcon, nodeListIcon, progressIcon, countryFlag, speedIcon, locationIcon, securityIcon, gameIcon;
    public TextView serverText, statusText;
    public RelativeLayout nodeListButton, speedTestButton, locationButton, securityButton, gameButton;
    /**
     * Wall-clock millis of the last banner request; it stays 0 until the first banner is
     * requested.
     */
    public long lastAdTime;
    public boolean menuActionPending = false;
    /**
     * Set true when a config is generated and after each connected report step; cleared when the
     * user refuses VPN permission.
     */
    public AtomicBoolean vpnAuthorizing = new AtomicBoolean(false);
    /**
     * Shared busy flag. While it is true, the connect button ignores taps, the feature buttons
     * show a toast instead of opening, and onNodesLoaded does not start another connect.
     */
    public AtomicBoolean connecting = new AtomicBoolean(false);
    public AdView bannerAd;
    public ReviewInfo reviewInfo;
    /**
     * True once a report page has been launched, so a later message 266 does not launch a second
     * one on top.
     */
    public AtomicBoolean reportLaunched = new AtomicBoolean(false);

    /**
     * Binding callback that publishes the service handle. The handle becomes usable asynchronously
     * after bindService returns, not during the call.
     */
    public final ServiceConnection vpnConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw binder into the IOpenVPNService interface, so stopVpn
            // calls go through the AIDL stub and can throw RemoteException.
            vpnService = IOpenVPNService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnService = null;
        }
    };
    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the activity result API requires. Every page opened from here returns through
     * onResultReceived.
     */
    public ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onResultReceived(result));
    /**
     * Main-looper handler that runs the numbered flow steps. Because it runs on the main thread,
     * state callbacks, timers and ad callbacks can post to it and still touch the views.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 999:
                    loadBannerAd();
                    break;
                case 258:
                    showRatingDialog();

                    break;
                case 259:
                    showAlertDialog();

                    break;
                case 257:
                    // Connecting phase: the static status icon is hidden and the looping
                    // connecting animation takes its place.
                    progressIcon.setVisibility(View.GONE);
                    playConnectingAnimation();

                    break;
                case 263:
                    connectToServer();
                    break;
                case 265:
                    // Connected step. If a full-screen source is picked, 266 is posted 100 ms
                    // after the ad callback reports loaded or error; with no source, 266 is posted
                    // 100 ms later directly.
                    String adFull = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
                    VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("Interstitial", "Home"));
                    if (!StringUtils.isEmpty(adFull)) {
                        AdWaterfallManager.getInstance().showInterstitial(BingoHomeActivity.this, adFull, "Home",
                                new AdCallback() {
                                    @Override
                                    public void onAdLoaded() {
                                        super.onAdLoaded();
                                        sendEmptyMessageDelayed(266, 100);
                                    }

                                    @Override
                                    public void onAdError(String error) {
                                        super.onAdError(error);
                                        sendEmptyMessageDelayed(266, 100);
                                    }
                                });
                    } else {
                        sendEmptyMessageDelayed(266, 100);
                    }
                    // Runs right after the ad request, so the connected views and the second menu
                    // icon appear before the report page opens.
                    showConnectedState();
                    toolbar.setNavigationIcon(R.mipmap.menu_ds);
                    break;
                case 266:
                    try {
                        // reportLaunched lets only the first 266 launch the report; it stays true until
                        // onResume, onCreate or a returned result clears it. connecting is cleared
                        // only on that first pass, while the history is cleared every time.
                        if (!reportLaunched.get()) {
                            try {
                                Intent reportIntent = new Intent(BingoHomeActivity.this, BingoReportActivity.class);
                                reportIntent.putExtra("NODE", VpnManager.getInstance().getCurrentNode());
                                reportIntent.putExtra("STATE", "CONNECTED");
                                resultLauncher.launch(reportIntent);
                            } catch (Throwable e) {
                                /** ignore */
                            } finally {
                                // This runs in the finally block, so the tracker is updated and
                                // reportLaunched is set even when launching the report throws.
                                VpnManager.getInstance().startDuration();
                                reportLaunched.set(true);
                            }
                            connecting.set(false);
                        }
                    } catch (Throwable e) {
                        /** ignore */
                    }
                    vpnAuthorizing.set(true);
                    stateHistory.clear();
                    break;
                case 267:
                    // First disconnect step, mirroring 265. It shows an interstitial if a source
                    // is ready, then posts 268 100 ms after the ad callback, or 100 ms later
                    // directly when there is no source.
                    VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("Interstitial", "Home"));
                    String adKey = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
                    if (!StringUtils.isEmpty(adKey)) {
                        AdWaterfallManager.getInstance().showInterstitial(BingoHomeActivity.this, adKey, "Home",
                                new AdCallback() {
                                    @Override
                                    public void onAdLoaded() {
                                        super.onAdLoaded();
                                        sendEmptyMessageDelayed(268, 100);
                                    }

                                    @Override
                                    public void onAdError(String error) {
                                        super.onAdError(error);
                                        sendEmptyMessageDelayed(268, 100);
                                    }
                                });
                    } else {
                        sendEmptyMessageDelayed(268, 100);
                    }
                    break;
                case 268:
                    // Second disconnect step. The tracking, the connecting reset and the 269 post
                    // sit in the finally block, so they still run when stopVpn throws
                    // RemoteException; all of it sits inside the service null check.
                    VpnProfileHelper.hideProgress(BingoHomeActivity.this);
                    if (vpnService != null) {
                        try {
                            vpnService.stopVpn(false);
                        } catch (RemoteException e) {
                            VpnStateHelper.logError(e);
                        } finally {
                            Map<String, Object> disconnectInfo = new HashMap<>();
                            disconnectInfo.put("totalData", StringUtils.formatTraffic(totalTraffic));
                            // serverIp falls back to an empty string when no current node is set,
                            // and duration is the stored DURATION value, 0 if nothing was stored.
                            if (VpnManager.getInstance().getCurrentNode() != null) {
                                disconnectInfo.put("serverIp", VpnManager.getInstance().getCurrentNode().getIp());
                            }
                            if (VpnManager.getInstance().getCurrentNode() == null) {
                                disconnectInfo.put("serverIp", "");
                            }
                            disconnectInfo.put("duration", KvStore.getLong("DURATION", 0L));
                            disconnectInfo.put("type", "UserOperation");
                            Map<String, Object> params = new HashMap<>();
                            params.put("event", "debug_vpn_disconnected");
                            params.put("eventMsg", JsonHelper.getInstance().toJson(disconnectInfo));
                            VpnManager.getInstance().sendTrack(params);
                            connecting.set(false);
                            sendEmptyMessageDelayed(269, 250);
                        }
                    }
                    break;
                case 269:
                    // Third disconnect step, 250 ms after 268. The report names the manually
                    // chosen node if one is set, else the current node. Setting reportLaunched
                    // stops a late 266 from opening a connected report, and the duration timer
                    // stops.
                    Intent reportIntent = new Intent(BingoHomeActivity.this, BingoReportActivity.class);
                    if (VpnManager.getInstance().getManualNode() != null) {
                        reportIntent.putExtra("NODE", VpnManager.getInstance().getManualNode());
                    } else {
                        reportIntent.putExtra("NODE", VpnManager.getInstance().getCurrentNode());
                    }
                    reportIntent.putExtra("STATE", "DISCONNECTED");
                    resultLauncher.launch(reportIntent);
                    reportLaunched.set(true);
                    VpnManager.getInstance().stopTimer();
                    break;
                case 270:
                    // Used after CONNECTRETRY to drop the failing tunnel; unlike 268, it tracks
                    // nothing and opens no page.
                    VpnProfileHelper.hideProgress(BingoHomeActivity.this);
                    if (vpnService != null) {
                        try {
                            vpnService.stopVpn(false);
                        } catch (RemoteException e) {
                            VpnStateHelper.logError(e);
                        }
                    }
                    break;
                case 256:
                    try {
                        // Header refresh. It shows the fastest placeholder when the best node is
                        // marked selected, otherwise the current node's flag with its country and
                        // city. A null best or current node throws inside the try, which also
                        // skips the status part below.
                        if (VpnManager.getInstance().getBestNode().isSelect()) {
                            connectedIcon.setVisibility(View.VISIBLE);
                            countryFlag.setVisibility(View.GONE);
                            serverText.setText(R.string.bingo_placeholder_fastest);
                        } else {
                            connectedIcon.setVisibility(View.GONE);
                            NodeVpnBean connectedNode = VpnManager.getInstance().getCurrentNode();
                            int flagResId = FlagResolver.getFlagResId(connectedNode.getCountry());
                            // A flag resource id of 0 or less means no flag is found, and the flag
                            // view keeps its previous image and visibility.
                            if (flagResId > 0) {
                                Glide.with(AppContext.getContext()).load(flagResId).into(countryFlag);
                                countryFlag.setVisibility(View.VISIBLE);
                            }
                            serverText.setText(connectedNode.getCountry() + " " + connectedNode.getCity());
                        }
                        AppLog.d(" ConnectState ---->" + VpnManager.getInstance().isConnected());
                        // The status line follows the shared connected flag in VpnManager:
                        // connected shows the connected look and text, otherwise the disconnected
                        // icon and text.
                        if (VpnManager.getInstance().isConnected()) {
                            showConnectedState();
                            statusText.setText(getString(R.string.bingo_main_tutorial_status_conn));
                        } else {
                            progressIcon.setVisibility(View.VISIBLE);
                            progressIcon.setImageResource(R.mipmap.status_ds);
                            statusText.setText(getString(R.string.bingo_main_tutorial_status_disconn));
                        }
                    } catch (Throwable e) {
                        /** ignore */
                    }
                    break;
                case 261:
                    // After CONNECTED, this polls every 250 ms for up to 10 s, about 40 checks,
                    // for the Full_Ad_Video_B source. It posts 265 on the first ready tick and
                    // cancels itself; otherwise it posts 265 when the countdown ends.
                    CountDownTimer timer = new CountDownTimer(10000, 250) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (AdWaterfallManager.getInstance().isAdReady("Full_Ad_Video_B")) {
                                sendEmptyMessage(265);
                                cancel();
                            }
                        }

                        @Override
                        public void onFinish() {
                            sendEmptyMessage(265);
                        }
                    };
                    timer.start();
                    // Tracks the connect with the node IP as the message, or with an empty message
                    // when there is no current node.
                    if (VpnManager.getInstance().getCurrentNode() != null) {
                        Map<String, Object> map1 = new HashMap<>();
                        map1.put("event", "debug_vpn_connected");
                        map1.put("eventMsg", VpnManager.getInstance().getCurrentNode().getIp());
                        VpnManager.getInstance().sendTrack(map1);
                    } else {
                        Map<String, Object> map1011 = new HashMap<>();
                        map1011.put("event", "debug_vpn_connected");
                        map1011.put("eventMsg", "");
                        VpnManager.getInstance().sendTrack(map1011);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles StatusEvent codes from the event bus. Code 66 requests a connect through
     * ConnectRunnable, 44 stops a connected tunnel and tracks it as a VPN_No_Network failure, and
     * 88 refetches the server config. Other codes are ignored, and any exception is swallowed.
     */
    private void onVpnEvent(StatusEvent event) {
        try {
            if (event.getCode() == 66) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // subscribeVpnEvents delivers events on the main looper, so runOnUiThread
                        // runs this at once rather than queuing it.
                        new ConnectRunnable(BingoHomeActivity.this).run();
                    }
                });

            } else if (event.getCode() == 44) {
                // A tunnel is stopped only when it is marked connected, and the failure is tracked
                // only when the service is bound.
                if (VpnManager.getInstance().isConnected()) {
                    VpnProfileHelper.hideProgress(this);
                    if (vpnService != null) {
                        try {
                            vpnService.stopVpn(false);
                        } catch (RemoteException e) {
                            VpnStateHelper.logError(e);
                        } finally {
                            Map<String, Object> failInfo = new HashMap<>();
                            failInfo.put("totalData", StringUtils.formatTraffic(totalTraffic));
                            if (VpnManager.getInstance().getCurrentNode() != null) {
                                failInfo.put("serverIp", VpnManager.getInstance().getCurrentNode().getIp());
                            } else {
                                failInfo.put("serverIp", "");
                            }
                            failInfo.put("type", "VPN_No_Network");
                            Map<String, Object> map2 = new HashMap<>();
                            map2.put("event", "debug_vpn_connect_fail");
                            map2.put("eventMsg", JsonHelper.getInstance().toJson(failInfo));
                            VpnManager.getInstance().sendTrack(map2);
                        }
                    }
                }
            } else if (event.getCode() == 88) {
                fetchServerConfig();
            }
        } catch (Throwable throwable) {
            /** ignore */
        }
    }

    /**
     * The start-up order matters. The service bind starts first so the handle can arrive, and the
     * layout is set before initViews looks up views. The toolbar, drawer and animations are
     * configured only after that lookup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if it is not running; the handle arrives later
        // through vpnConnection.
        bindService(intent, vpnConnection, Context.BIND_AUTO_CREATE);
        int layoutId;
        // Example: a stored 3 picks the large layout and 2 the small one; 1, which is also the
        // default, and any other value use the normal layout.
        int size = KvStore.getInt("SCREEN_SIZE", 1);
        if (size == 3) {
            layoutId = R.layout.act_home_lg;
        } else if (size == 2) {
            layoutId = R.layout.act_home_sm;
        } else {
            layoutId = R.layout.act_home;
        }
        setContentView(layoutId);
        initViews();
        toolbar.setTitle(R.string.bingo_app_name);
        // The toggle ties the drawer to the toolbar's navigation button. Both the toggle and this
        // activity listen to the drawer, and syncState aligns the icon with the drawer before the
        // custom menu icon replaces it.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, 0, 0);
        drawerLayout.addDrawerListener(toggle);
        drawerLayout.addDrawerListener(this);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        toolbar.setNavigationIcon(R.mipmap.menu_def);
        setupNavSwitch();
        // Composition caching and hardware rendering are set after initViews has already chosen
        // the animation files for these views.
        stateAnim.setCacheComposition(true);
        stateAnim.setRenderMode(RenderMode.HARDWARE);
        locationAnim.setCacheComposition(true);
        locationAnim.setRenderMode(RenderMode.HARDWARE);
        speedAnim.setCacheComposition(true);
        speedAnim.setRenderMode(RenderMode.HARDWARE);
        securityAnim.setCacheComposition(true);
        securityAnim.setRenderMode(RenderMode.HARDWARE);
        gameAnim.setCacheComposition(true);
        gameAnim.setRenderMode(RenderMode.HARDWARE);
        // Until message 256 runs, the header shows the fastest placeholder whenever a best node
        // exists.
        if (VpnManager.getInstance().getBestNode() != null) {
            connectedIcon.setVisibility(View.VISIBLE);
            countryFlag.setVisibility(View.GONE);
            serverText.setText(R.string.bingo_placeholder_fastest);

        }
        // The review manager must exist before message 258 shows the rating dialog, which requests
        // a review flow from it.
        ratingManager = ReviewManagerFactory.create(this);
        reportLaunched.set(false);
        // From here on, updateState and onByteCountChanged receive callbacks for this activity.
        VpnStateHelper.register(BingoHomeActivity.this);
        VpnStateHelper.registerTraffic(BingoHomeActivity.this);
        VpnStateHelper.refresh(this);
        // With an empty node list, this activity is passed as the listener, so a successful fetch
        // reaches onNodesLoaded and may start a connect.
        if (VpnManager.getInstance().getNodeList().size() == 0) {
            VpnManager.getInstance().refreshNodeList(this);
            Map<String, Object> params = new HashMap<>();
            params.put("event", "debug_vpn_query_server_list_failed");
            params.put("eventMsg", "Server list is not ready");
            VpnManager.getInstance().sendTrack(params);
        }
        // On the first launch the app connects right away and stores FIRST_IN as false. Later
        // launches load the banner after 500 ms instead; onResume also posts that banner request.
        if (KvStore.getBoolean("FIRST_IN", true)) {
            connectToServer();
            KvStore.putBoolean("FIRST_IN", false);
        } else {
            handler.sendEmptyMessageDelayed(999, 500);
        }
        // The activity starts in the idle look; when the VPN is up, message 256 from onResume
        // restores the connected look.
        resetIdleViews();
        subscribeVpnEvents();

        if (VpnManager.getInstance().getNodeList().size() == 0) {
            VpnManager.getInstance().refreshNodeList(this);
        }
        VpnManager.getInstance().preloadAds(this);
    }

    /**
     * Unregisters the state listener and unbinds the service, swallowing any exception. The banner
     * is destroyed if one was shown, and BANNER_SHOW_TIME is reset to 0 in both cases.
     */
    @Override
    public void onDestroy() {
        try {
            VpnStateHelper.unregister(BingoHomeActivity.this);
            unbindService(vpnConnection);
            super.onDestroy();
        } catch (Throwable e) {
            /** ignore */
        }
        if (bannerAd != null) {
            bannerAd.destroy();
            KvStore.put("BANNER_SHOW_TIME", 0);
        } else {
            KvStore.put("BANNER_SHOW_TIME", 0);
        }
    }

    /**
     * Looks up the views by id and routes their clicks to this activity, so it must run after
     * setContentView. The four feature animations loop without end and load their images from a
     * folder named like their animation file.
     */
    public final void initViews() {
        drawerLayout = findViewById(R.id.drawerLayout);
        toolbar = findViewById(R.id.toolbar);
        navigationView = findViewById(R.id.navigationView);
        countryFlag = findViewById(R.id.img_country_flag);
        connectedIcon = findViewById(R.id.img_connected);
        nodeListButton = findViewById(R.id.btn_server_list);
        nodeListIcon = findViewById(R.id.img_server_list);
        progressIcon = findViewById(R.id.img_progress);
        connectContainer = findViewById(R.id.connect_container);
        serverText = findViewById(R.id.txt_server_name);
        statusText = findViewById(R.id.txt_connect_status);
        speedTestButton = findViewById(R.id.btn_speed_test);
        locationButton = findViewById(R.id.btn_location);
        securityButton = findViewById(R.id.btn_security);
        gameButton = findViewById(R.id.btn_game);
        stateAnim = findViewById(R.id.lottie_connect_animation);
        locationAnim = findViewById(R.id.lottie_location);
        speedAnim = findViewById(R.id.lottie_speed);
        securityAnim = findViewById(R.id.lottie_security);
        gameAnim = findViewById(R.id.lottie_game);
        speedIcon = findViewById(R.id.img_speed_inner);
        locationIcon = findViewById(R.id.img_location_inner);
        securityIcon = findViewById(R.id.img_security_inner);
        gameIcon = findViewById(R.id.img_game_inner);
        adContainer = findViewById(R.id.ad_container);
        nodeListButton.setOnClickListener(this);
        connectContainer.setOnClickListener(this);
        speedTestButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        securityButton.setOnClickListener(this);
        gameButton.setOnClickListener(this);
        speedAnim.setImageAssetsFolder("btn_speed");
        speedAnim.setRepeatCount(ValueAnimator.INFINITE);
        speedAnim.setAnimation("btn_speed.json");
        securityAnim.setImageAssetsFolder("btn_security");
        securityAnim.setRepeatCount(ValueAnimator.INFINITE);
        securityAnim.setAnimation("btn_security.json");
        locationAnim.setImageAssetsFolder("btn_location");
        locationAnim.setRepeatCount(ValueAnimator.INFINITE);
        locationAnim.setAnimation("btn_location.json");
        gameAnim.setImageAssetsFolder("btn_game");
        gameAnim.setRepeatCount(ValueAnimator.INFINITE);
        gameAnim.setAnimation("btn_game.json");
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_rating) {
            menuActionPending = true;
            handler.sendEmptyMessage(258);
        } else if (id == R.id.nav_about) {
            menuActionPending = true;
            Intent intent = new Intent(this, BingoAboutUsActivity.class);
            resultLauncher.launch(intent);
        }
        drawerLayout.closeDrawers();
        return true;
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        // ignore
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        // ignore
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        toolbar.setNavigationIcon(R.mipmap.menu_def);
        if (menuActionPending) {
            menuActionPending = false;
        }
    }

    /**
     * Shows the rate dialog and tracks debug_rate_show. A rating above 4.0 opens the store page
     * for Organic users (Organic is the default when NETWORK is not stored) or the in-app review
     * for other networks. Lower ratings and the close button just dismiss the dialog, which back
     * presses and outside taps cannot close.
     */
    public final void showRatingDialog() {
        // The review request is subscribed before the dialog shows, so reviewInfo may already
        // be set when a non-organic user rates. If it is not ready, showRatingFor does nothing.
        ratingManager.requestReviewFlow().addOnCompleteListener(result -> onRatingResult(result));
        DialogFactory.newBuilder()
                .setLayout(R.layout.dlg_rate)
                .setViewHandler(new DialogViewHandler() {
                    @Override
                    public void bind(ViewFinder finder, Dialog dialog) {
                        ImageView close = (ImageView) finder.findView(R.id.btn_rate_close);
                        ViewPaddingUtils.setPadding(close, 20, 20, 20, 20);
                        AppCompatRatingBar ratingbar = (AppCompatRatingBar) finder.findView(R.id.rating_bar);
                        ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                            @Override
                            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                                // Example: 5.0 passes and 4.0 does not. The Organic
                                // debug_rate_5star event is tracked after the store attempt,
                                // whether or not a page opened.
                                if (rating > 4.0f) {
                                    String network = KvStore.getString("NETWORK", "Organic");
                                    if ("Organic".equalsIgnoreCase(network)) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            intent.setData(Uri.parse("market://details?id=com.brinora.proxy.bingo"));
                                            intent.setPackage("com.android.vending");
                                            startActivity(intent);
                                        } catch (Throwable e) {
                                            // no store app, fall back to the web page
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.brinora.proxy.bingo"));
                                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                startActivity(intent);
                                            } catch (Throwable e2) {
                                                //
                                            }
                                        }
                                        Map<String, Object> params1 = new HashMap<>();
                                        params1.put("event", "debug_rate_5star");
                                        params1.put("eventMsg", "Organic");
                                        VpnManager.getInstance().sendTrack(params1);
                                    } else {
                                        showRatingFor(network);
                                    }
                                    menuActionPending = false;
                                    dialog.dismiss();
                                } else {
                                    menuActionPending = false;
                                    dialog.dismiss();
                                }
                            }
                        });
                        close.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                menuActionPending = false;
                                dialog.dismiss();
                            }
                        });
                    }
                })
                .setWidth(328)
                .setHeight(177)
                .setCancelable(false)
                .setStyle(R.style.PrivacyDialog)
                .create(true)
                .show(getSupportFragmentManager());
        Map<String, Object> params = new HashMap<>();
        params.put("event", "debug_rate_show");
        params.put("eventMsg", "");
        VpnManager.getInstance().sendTrack(params);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // ignore
    }

    /**
     * Completion of the review request from showRatingDialog. Success stores reviewInfo for
     * showRatingFor, and failure tracks the exception text under debug_rate_5star.
     */
    private void onRatingResult(Task result) {
        if (result.isSuccessful()) {
            reviewInfo = (ReviewInfo) result.getResult();
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put("event", "debug_rate_5star");
            params.put("eventMsg", result.getException().toString());
            VpnManager.getInstance().sendTrack(params);
        }
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // reportLaunched is cleared so that the next report page can open. The banner reload waits 500 ms,
        // while the header and status refresh (256) runs immediately.
        super.onResume();
        // The foreground flag is set and 262 posted only when a connected VPN is returned to and
        // the flag was not already set.
        if (VpnManager.getInstance().isConnected()) {
            if (!VpnManager.getInstance().isInForeground()) {
                VpnManager.getInstance().setForeground(true);
                handler.sendEmptyMessage(262);
            }
        }
        if (bannerAd != null) {
            bannerAd.resume();
        }
        reportLaunched.set(false);
        handler.sendEmptyMessageDelayed(999, 500);
        handler.sendEmptyMessage(256);
    }

    /**
     * Idle look: the badge icons and the state animation are hidden, and the feature animations
     * loop. It is used at start-up and when the VPN stops or permission is refused.
     */
    public final void resetIdleViews() {
        nodeListIcon.setVisibility(View.GONE);
        speedIcon.setVisibility(View.GONE);
        locationIcon.setVisibility(View.GONE);
        securityIcon.setVisibility(View.GONE);
        gameIcon.setVisibility(View.GONE);

        stateAnim.cancelAnimation();
        stateAnim.setVisibility(View.GONE);
        speedAnim.playAnimation();
        locationAnim.playAnimation();
        securityAnim.playAnimation();
        gameAnim.playAnimation();
    }

    /**
     * OK-only alert shown for message 259.
     */
    public final void showAlertDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(BingoHomeActivity.this);
        alert.setMessage(R.string.bingo_speed_test_vpn_popup);
        alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Connecting look used by message 257, which VPN_GENERATE_CONFIG and TCP_CONNECT post. The
     * asset folder is set before the animation file so that its images resolve.
     */
    public final void playConnectingAnimation() {
        stateAnim.setSpeed(1.0f);
        stateAnim.setImageAssetsFolder("connecting");
        stateAnim.setRepeatCount(ValueAnimator.INFINITE);
        stateAnim.setAnimation("connecting.json");
        stateAnim.setVisibility(View.VISIBLE);
        stateAnim.playAnimation();
    }

    /**
     * Subscribes to StatusEvent on the looper of the calling thread. It is called from onCreate,
     * so onVpnEvent runs on the main thread, and the subscription is handed to addDisposable.
     */
    public final void subscribeVpnEvents() {
        addDisposable(EventBus.getInstance().observe(StatusEvent.class)
                .observeOn(AndroidSchedulers.from(Looper.myLooper()))
                .subscribe(event -> onVpnEvent(event)));
    }

    /**
     * Connected look: badges appear on the feature buttons, and the connected animation loops in
     * place of the connecting one.
     */
    public final void showConnectedState() {
        nodeListIcon.setVisibility(View.VISIBLE);
        speedIcon.setVisibility(View.VISIBLE);
        locationIcon.setVisibility(View.VISIBLE);
        securityIcon.setVisibility(View.VISIBLE);
        gameIcon.setVisibility(View.VISIBLE);
        speedAnim.playAnimation();
        locationAnim.playAnimation();
        securityAnim.playAnimation();
        gameAnim.playAnimation();
        stateAnim.setSpeed(1.0f);
        stateAnim.setImageAssetsFolder("connected");
        stateAnim.setRepeatCount(ValueAnimator.INFINITE);
        stateAnim.setAnimation("connected.json");
        stateAnim.setVisibility(View.VISIBLE);
        stateAnim.playAnimation();
        progressIcon.setVisibility(View.GONE);
    }

    /**
     * DoubleClickGuard drops a tap that follows the previous one too quickly; trigger reaches
     * handleClick without this check.
     */
    @Override
    public void onClick(View v) {
        if (DoubleClickGuard.isFastClick()) {
            return;
        }
        handleClick(v);
    }

    /**
     * Connects as the connect button does while disconnected (level, total limit and connecting
     * checks included). ConnectRunnable runs it for event 66, a connect asked for on another page.
     * It skips the double-click guard, which would drop it right after the tap that posted 66, and
     * does nothing while connected, so it never starts a disconnect.
     */
    public final void trigger() {
        if (!VpnManager.getInstance().isConnected()) {
            handleClick(connectContainer);
        }
    }

    /**
     * The button actions behind the double-click guard.
     */
    public final void handleClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.connect_container) {
            // Level 0 posts 262 and stops here, before the limit and busy checks.
            if (VpnManager.getInstance().getUserLevel() == 0) {
                handler.sendEmptyMessage(262);
                return;
            }
            // Over the total traffic limit, the report page opens in NOPROCESS state and the
            // failure is tracked; connecting is left as it was.
            if (VpnManager.getInstance().isOverloadTrafficLimit()) {
                try {
                    Intent intent = new Intent(this, BingoReportActivity.class);
                    if (VpnManager.getInstance().getManualNode() != null) {
                        intent.putExtra("NODE", VpnManager.getInstance().getManualNode());
                    } else {
                        intent.putExtra("NODE", VpnManager.getInstance().getCurrentNode());
                    }
                    intent.putExtra("STATE", "NOPROCESS");
                    resultLauncher.launch(intent);
                } catch (Throwable e) {
                    //
                }
                Map<String, Object> params = new HashMap<>();
                params.put("event", "debug_vpn_connect_fail");
                params.put("eventMsg", "LimitedByTotalLimit");
                VpnManager.getInstance().sendTrack(params);
                return;
            }
            AppLog.d("isWorking ----> " + connecting.get());
            // A tap during a connect or disconnect that is already running ends here.
            if (connecting.get()) {
                return;
            }
            // Set before either branch so that repeated taps are dropped. It is cleared on
            // NOPROCESS, on permission cancel, in the 266 and 268 steps, and when connectToServer
            // has no node or fails.
            connecting.set(true);
            // While connected, this tap disconnects. Ads are preloaded, the waiting dialog shows,
            // and a 10 s countdown with 250 ms ticks waits for Full_Ad_Video_B. The first ready
            // tick, or the end of the countdown, dismisses the dialog and posts 267.
            if (VpnManager.getInstance().isConnected()) {
                VpnManager.getInstance().preloadAds(this);
                getLoadingDialog().show(getSupportFragmentManager());
                CountDownTimer timer = new CountDownTimer(10000, 250) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (AdWaterfallManager.getInstance().isAdReady("Full_Ad_Video_B")) {
                            try {
                                getLoadingDialog().dismiss();
                            } catch (Throwable e) {
                                //
                            }
                            cancel();
                            handler.sendEmptyMessage(267);
                        }
                    }

                    @Override
                    public void onFinish() {
                        try {
                            getLoadingDialog().dismiss();
                        } catch (Throwable e) {
                            //
                        }
                        handler.sendEmptyMessage(267);
                    }
                };
                timer.start();
            } else {
                // While not connected, this connects to the current node; connectToServer clears
                // connecting again if it cannot start.
                connectToServer();
            }
        } else if (viewId == R.id.btn_server_list) {
            // The feature buttons open their page only while nothing is busy, and opening a page
            // hides that button's badge; otherwise a toast is shown.
            if (!connecting.get()) {
                nodeListIcon.setVisibility(View.GONE);
                Intent intent = new Intent(this, BingoNodeListActivity.class);
                resultLauncher.launch(intent);

            } else {
                ToastUtils.show(R.string.bingo_server_list_message);

            }
        } else if (viewId == R.id.btn_speed_test) {
            if (!connecting.get()) {
                Intent intent = new Intent(this, BingoSpeedTestMidActivity.class);
                resultLauncher.launch(intent);

                speedIcon.setVisibility(View.GONE);

            } else {
                ToastUtils.show(R.string.bingo_server_list_message);

            }
        } else if (viewId == R.id.btn_location) {
            if (!connecting.get()) {
                Intent intent = new Intent(this, BingoLocationMidActivity.class);
                resultLauncher.launch(intent);

                locationIcon.setVisibility(View.GONE);

            } else {
                ToastUtils.show(R.string.bingo_server_list_message);

            }
        } else if (viewId == R.id.btn_security) {
            if (!connecting.get()) {
                Intent intent = new Intent(this, BingoSecurityMidActivity.class);
                resultLauncher.launch(intent);

                securityIcon.setVisibility(View.GONE);

            } else {
                ToastUtils.show(R.string.bingo_server_list_message);

            }
        } else if (viewId == R.id.btn_game) {
            if (!connecting.get()) {
                Intent intent = new Intent(this, BingoGameMidActivity.class);
                resultLauncher.launch(intent);

                gameIcon.setVisibility(View.GONE);
            } else {
                ToastUtils.show(R.string.bingo_server_list_message);

            }
        }
    }

    /**
     * Routes on the PAGE extra of a returned result. After ResultPage, 262 is posted if connected,
     * and PAGE_ABOUT clears menuActionPending. A result without data is ignored entirely.
     */
    private void onResultReceived(ActivityResult result) {
        if (result.getData() != null) {
            String page = result.getData().getStringExtra("PAGE");
            AppLog.d("registerForActivityResult --> page = " + page);
            // These result pages prompt for a rating only when RATING_BAR is on and the VPN is
            // connected. RATING_BAR is then stored as false.
            if ("ServerList".equals(page) || "Location".equals(page) || "SpeedTest".equals(page)) {
                if (VpnManager.getInstance().isRatingBarEnabled()) {
                    if (VpnManager.getInstance().isConnected()) {
                        handler.sendEmptyMessage(258);
                        KvStore.putBoolean("RATING_BAR", false);

                    }
                }

            } else if ("ResultPage".equals(page)) {
                if (VpnManager.getInstance().isConnected()) {
                    handler.sendEmptyMessage(262);
                }

            } else if ("PAGE_ABOUT".equals(page)) {
                menuActionPending = false;
            }
            // reportLaunched is cleared only for results that carry data. A plain back press leaves it for
            // onResume to clear.
            reportLaunched.set(false);
        }
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionLevel level, Intent intent) {
        AppLog.d("updateState --> state = " + state + " ,level = " + level.toString() + " ,logmessage = " + logmessage);
        // This block reads the connected flag as it stood before this state, because the final
        // else below clears it for NOPROCESS. Example: a running session that reports NOPROCESS
        // with 5000 bytes stops the timer and saves 5000; a total of 0 leaves the stored value
        // alone.
        if (VpnManager.getInstance().isConnected() && "NOPROCESS".equals(state)) {
            VpnManager.getInstance().stopTimer();
            if (totalTraffic != 0) {
                KvStore.putLong("LAST_TOTAL_TRAFFIC", totalTraffic);
            }
        }

        // The agreed event is tracked once; after VPN_AGREED is stored, later configs skip it. The
        // connect is then marked busy, the connecting animation and a banner request are posted,
        // and the target IP is tracked.
        if ("VPN_GENERATE_CONFIG".equals(state)) {
            if (!KvStore.getBoolean("VPN_AGREED", false)) {
                Map<String, Object> map1 = new HashMap<>();
                map1.put("event", "debug_vpn_agreed");
                map1.put("eventMsg", "");
                VpnManager.getInstance().sendTrack(map1);
                KvStore.putBoolean("VPN_AGREED", true);
            }
            connecting.set(true);
            vpnAuthorizing.set(true);
            handler.sendEmptyMessage(257);
            handler.sendEmptyMessage(999);
            Map<String, Object> params = new HashMap<>();
            params.put("event", "debug_vpn_connect");
            params.put("eventMsg", VpnManager.getInstance().getCurrentNode().getIp());
            VpnManager.getInstance().sendTrack(params);
        } else if ("USER_VPN_PERMISSION_CANCELLED".equals(state)) {
            vpnAuthorizing.set(false);
            connecting.set(false);
            handler.sendEmptyMessageDelayed(999, 200);
            if (!KvStore.getBoolean("VPN_DISAGREED", false)) {
                Map<String, Object> disagreed1 = new HashMap<>();
                disagreed1.put("event", "debug_vpn_disagreed");
                disagreed1.put("eventMsg", "");
                VpnManager.getInstance().sendTrack(disagreed1);
                KvStore.putBoolean("VPN_DISAGREED", true);
            }
        } else if ("CONNECTED".equals(state)) {
            VpnManager.getInstance().setConnected(true);
            VpnManager.getInstance().preloadAds(this);
            handler.sendEmptyMessage(261);

        } else if ("CONNECTRETRY".equals(state)) {
            try {
                Map<String, Object> connectFail = new HashMap<>();
                connectFail.put("event", "debug_vpn_connect_fail");
                connectFail.put("eventMsg", VpnManager.getInstance().getCurrentNode().getIp());
                VpnManager.getInstance().sendTrack(connectFail);
            } catch (Throwable e) {
                /** ignore */
            }
            handler.sendEmptyMessageDelayed(270, 20);
            try {
                VpnManager.getInstance().addErrorIp(VpnManager.getInstance().getCurrentNode().getIp());
            } catch (Throwable e) {
                /** ignore */
            }
            VpnManager.getInstance().refreshNodeList(new NodeListListener() {
                @Override
                public void onNodesLoaded(List<NodeVpnBean> bms) {
                    if (bms == null || bms.size() == 0) {
                        return;
                    }
                    handler.sendEmptyMessageDelayed(263, 20);
                }
            });

        } else if ("TCP_CONNECT".equals(state)) {
            handler.sendEmptyMessage(257);

        } else if ("AUTH_FAILED".equals(state)) {
            VpnManager.getInstance().setConnected(false);
        } else {
            VpnManager.getInstance().setConnected(false);
        }

        StateObject stateObj = new StateObject();
        stateObj.setState(state);
        stateObj.setLevel(level.toString());
        stateObj.setLogmessage(logmessage);
        stateObj.setTime(StringUtils.currentTime());
        stateHistory.add(stateObj);
        // NOPROCESS frees the connect button here, outside the handler, so a tap can be accepted
        // before the posted view update runs.
        if ("NOPROCESS".equals(state)) {
            connecting.set(false);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // NOPROCESS and a refused permission restore the idle screen and the default menu
                // icon; other states set the in-progress status text.
                if ("NOPROCESS".equals(state) || "USER_VPN_PERMISSION_CANCELLED".equals(state)) {
                    progressIcon.setVisibility(View.VISIBLE);
                    progressIcon.setImageResource(R.mipmap.status_ds);
                    statusText.setText(getString(R.string.bingo_main_tutorial_status_disconn));
                    toolbar.setNavigationIcon(R.mipmap.menu_def);
                    resetIdleViews();
                } else {
                    statusText.setText(getString(R.string.bingo_main_tutorial_status_conn_progress));
                }
            }
        });
    }

    /**
     * Binds a switch to the notification-allowed setting in both directions. The switch is the
     * action view of the first item in the submenu of the first menu item. If the menu is not
     * shaped this way, the lookup or cast throws and the switch is left unbound.
     */
    public final void setupNavSwitch() {
        try {
            Menu menu = navigationView.getMenu();
            MenuItem autoItem = menu.getItem(0).getSubMenu().getItem(0);
            Switch autoConnect = (Switch) autoItem.getActionView();
            autoConnect.setChecked(VpnManager.getInstance().isNotificationAllowed());
            autoConnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean checked) {
                    VpnManager.getInstance().setNotificationAllowed(checked);
                }
            });
        } catch (Throwable e) {
            //
        }
    }

    /**
     * Back closes an open drawer; otherwise the task moves to the background without finishing, so
     * the activity and its service binding stay alive.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onByteCountChanged(long in, long out, long diffIn, long diffOut) {
        totalTraffic = in + out;
    }

    @Override
    public void onLog(String msg) {
        // ignore
    }

    @Override
    public void onNodesLoaded(List<NodeVpnBean> bms) {
        // Any non-empty list triggers a connection attempt, including the fetch started from
        // onCreate, unless one is already under way (onCreate may start two fetches).
        if (bms.size() != 0 && !connecting.get()) {
            connectToServer();
        }
    }

    /**
     * Registers the device. The request carries a secret built from its own request time and id,
     * and is serialized to JSON, encoded with CodecHelper and posted with the appCode header. A
     * response with resCode 0 is decoded and parsed into RegRes; other codes and failures change
     * nothing.
     */
    public final void fetchServerConfig() {
        DeviceReq deviceReq = new DeviceReq();
        deviceReq.setSecret(VpnManager.buildSecret(deviceReq.getRequestTime(), deviceReq.getRequestId()));
        String deviceInfoJson = JsonHelper.getInstance().toJson(deviceReq);
        WeakHashMap<String, String> headers = new WeakHashMap<>();
        String appCode = VpnManager.getInstance().getAppCode();
        headers.put("appCode", appCode);
        String reqString = CodecHelper.encode(deviceInfoJson);
        HttpClient.getInstance().post("https://app.service.example/", headers, reqString, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                ParamRes result = JsonHelper.getInstance().fromJson(response, ParamRes.class);
                if (result.getResCode() == 0) {
                    String decrypt = CodecHelper.decode(result.getData());
                    RegRes regRes = JsonHelper.getInstance().fromJson(decrypt, RegRes.class);
                    try {
                        // A response without rules or a price rule throws here and the throw is
                        // ignored, so the user id and register time below are still stored.
                        VpnManager.getInstance().setRuleValue(regRes.getRules().getPriceRule().getValue());
                        VpnManager.getInstance().setRuleOperator(regRes.getRules().getPriceRule().getOperator());
                    } catch (Throwable ignore) {
                    }

                   VpnManager.getInstance().setUserId(regRes.getUserId());
                   VpnManager.getInstance().setRegisterTime(regRes.getRegisterTime());
                }
            }

            @Override
            public void onFailure(String error) {
                //
            }
        });
    }

    /**
     * Launches the in-app review only once the earlier request has produced reviewInfo, and tracks
     * the network after that flow completes.
     */
    public void showRatingFor(String network) {
        if (reviewInfo != null) {
            ratingManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(result -> reportRate5Star(network, result));
        }
    }

    /**
     * Tracks debug_rate_5star with the network name as the message; it needs no activity state.
     */
    public static void reportRate5Star(String network, Task result) {
        Map<String, Object> params = new HashMap<>();
        params.put("event", "debug_rate_5star");
        params.put("eventMsg", network);
        VpnManager.getInstance().sendTrack(params);
    }

    /**
     * Turns node details into a running VPN. The config text from FlagResolver.buildConfig is
     * parsed into a profile, and the name and credentials are set on it. The helper then stores
     * and starts the profile, and BingoLaunchVPN opens with the UUID of the profile that
     * createProfile returns. A parse or start error is rethrown as IllegalStateException.
     */
    public final void connectVpn(String conf, String name, String port, String username, String password) {
        String cert = conf;
        // nodes without a certificate use the bundled one
        if (StringUtils.isEmpty(cert)) {
            cert = "-----BEGIN CERTIFICATE-----\n" +
                    "MIIDGjCCAgKgAwIBAgIJAKm4y+NGBiK4MA0GCSqGSIb3DQEBCwUAMA0xCzAJBgNV\n" +
                    "BAMMAmxzMCAXDTIxMTIxMDEzNDkwMFoYDzIxMjExMTE2MTM0OTAwWjANMQswCQYD\n" +
                    "VQQDDAJsczCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBANFoTnoy1QPz\n" +
                    "7G36zeI5M8f6k/ovKqzHUA1VY3PPfu+iMZX9pSLyhriKRWw6mB34K9iw6Q7suM7k\n" +
                    "e7GYdcBfTaj+Za8qHJLNPbwWvgpEX03XmFbv4QajHKUFtv0k8vWzdHDmk8ehoWy3\n" +
                    "r9UoGrMZxUUE563IcwwnoU9O06QQAmlHfIleRy5gVfnCRBQ7VZ23IVYxwr3pa+iA\n" +
                    "yO2a9c2IqvKptKZZ07MQUMQifNjRMOo0BU4JLKspB9F4chMfKGmwhVj0Ed8c4HAA\n" +
                    "zP80KZ+KDGwlONcLtC4yC7pYVsSiauqufLDhbkSj+r/eGZ7B1eHQ1DrjOGEPozaH\n" +
                    "m/LtxmAv40cCAwEAAaN7MHkwHQYDVR0OBBYEFMRhIaTPtNmiYtWPq6r3ySMo0U0y\n" +
                    "MD0GA1UdIwQ2MDSAFMRhIaTPtNmiYtWPq6r3ySMo0U0yoRGkDzANMQswCQYDVQQD\n" +
                    "DAJsc4IJAKm4y+NGBiK4MAwGA1UdEwQFMAMBAf8wCwYDVR0PBAQDAgEGMA0GCSqG\n" +
                    "SIb3DQEBCwUAA4IBAQBjl3vWkfQz4XzbaUGnwi5iBbGC2nMrNEUVXdjW7vriVOeb\n" +
                    "CO5uqSRK4VddaqOtCeEenKIXHteKYX7UkvwshT0F4Ub5SOBYgjS5FoVsRnxyJB53\n" +
                    "lGYDf8Hama6y0Md+rsHPUO1/5O5ofGLiNpSIHpKrIPnfARSIa5haRSf5w90nI5Mn\n" +
                    "8GpfDERg3ku2whcRvMi/ZPV9W399dVT0GeTFYsjbZ6CKW6aYE3eKODf5on3cb8j6\n" +
                    "/VqwW0WhmgboTHFYHDWtf8vTx50nJ7Q7z7HUCBRSH4fAMva02rqazJQx33MAXmFq\n" +
                    "KYp1jxWlpXQGV+PY63XczD6NbdHoFCJLR6bvUW/l\n" +
                    "-----END CERTIFICATE-----";
        }
        String config = FlagResolver.buildConfig(cert, name, port, username, password);
        // ConfigParser reads lines, so the text is wrapped as a UTF-8 byte stream inside a
        // BufferedReader.
        InputStream stream = new ByteArrayInputStream(config.getBytes(Charset.forName("UTF-8")));
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader br = new BufferedReader(isr);
        ConfigParser cp = new ConfigParser();
        try {
            cp.parse(br);
            VpnProfile profile = cp.getProfile();
            // The flag makes the profile's app list a disallow list rather than an allow list.
            profile.mAllowedAppsVpnAreDisallowed = true;
            // Called from connectToServer, the name is the node IP, and these credentials replace
            // whatever the parsed config held.
            profile.mName = name;
            profile.mUsername = username;
            profile.mPassword = password;
            VpnProfileHelper profileHelper = VpnProfileHelper.getInstance(this);
            profileHelper.setProfile(profile);
            profileHelper.attach(this);
            VpnProfileHelper.startVpn(this, profile);
            VpnProfile result = profileHelper.createProfile(name);
            Intent intent = new Intent(getApplicationContext(), BingoLaunchVPN.class);
            intent.putExtra(BingoLaunchVPN.EXTRA_KEY, result.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        } catch (Exception e) {
            File tempFile = new File(config);
            if (tempFile.exists()) {
                tempFile.delete();
            }
            // The caller reports the failure and frees the connect button; no state follows.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shows the Banner_Ad_Big banner on the home page, or polls until a source is ready. A stored
     * screen size below 1 hides banners; the first such call tracks deheight and stores
     * SMALL_REPORT as false, so that event is sent once. If another activity is in front, the call
     * returns without loading; a null current activity passes.
     */
    public final void loadBannerAd() {
        int screenSize = KvStore.getInt("SCREEN_SIZE", 1);
        if (screenSize < 1) {
            if (KvStore.getBoolean("SMALL_REPORT", true)) {
                Map<String, Object> params = new HashMap<>();
                params.put("event", "debug_home_banner_hide_user");
                params.put("eventMsg", KvStore.getInt("deheight", 0));
                VpnManager.getInstance().sendTrack(params);
                KvStore.putBoolean("SMALL_REPORT", false);
            }
            return;
        }
        // Example: a lastAdTime 3 s ago gives 3 and the call does nothing, while one 6 s ago gives
        // 6 and a new banner is requested.
        long timeDiff1 = StringUtils.elapsedSeconds(System.currentTimeMillis(), lastAdTime);
        if (VPNActivityLifecycleCallbacks.getInstance().getCurrent() != null) {
            String current = VPNActivityLifecycleCallbacks.getInstance().getCurrent().getLocalClassName();
            if (!current.contains(BingoHomeActivity.class.getSimpleName())) {
                return;
            }
        }
        // lastAdTime starts at 0, so the first call always passes this gap check. Later banners
        // need a gap of at least 5 seconds.
        if (timeDiff1 >= 5) {
            VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("BANNER", "Home"));
            String adBig = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
            if (!StringUtils.isEmpty(adBig)) {
                AdWaterfallManager.getInstance().showBanner(this, adContainer,
                        adBig,
                        "Home",
                        new AdCallback() {
                            @Override
                            public void onAdViewReady(AdView adView) {
                                super.onAdViewReady(adView);
                                // The shown view is kept so that onPause, onResume and onDestroy
                                // can reach it.
                                bannerAd = adView;
                            }
                        });
                // The gap counts from the request, not from the moment the ad view arrives.
                lastAdTime = System.currentTimeMillis();
            } else {
                // With no banner source ready, this polls every 500 ms for up to 30 s (about 60
                // checks). It sends 999 to retry as soon as a source appears, and stops quietly
                // when time runs out. A poll still running from an earlier call stops first.
                if (bannerTimer != null) {
                    bannerTimer.cancel();
                }
                bannerTimer = new CountDownTimer(30000, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String adKey = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
                        if (!StringUtils.isEmpty(adKey)) {
                            handler.sendEmptyMessage(999);
                            if (bannerTimer != null) {
                                bannerTimer.cancel();
                            }
                        }
                    }

                    @Override
                    public void onFinish() {
                        /** ignore */
                    }
                };
                bannerTimer.start();
            }
        }
    }

    /**
     * Connects to VpnManager's current node. With a node, connecting is set, the VPN starts, the
     * node is stored as the manual node, and 256 refreshes the header. Without a node, an empty
     * list is refetched with this activity as the listener so onNodesLoaded can retry, connecting
     * is cleared and a failure toast shows. A throw from connectVpn also clears connecting and
     * shows the toast, and the manual node is left unchanged.
     */
    public final void connectToServer() {
        try {
            NodeVpnBean node = VpnManager.getInstance().getCurrentNode();
            if (node != null) {
                connecting.set(true);
                connectVpn(node.getCert(), node.getIp(), node.getPort(), node.getUser(), node.getPwd());
                VpnManager.getInstance().setManualNode(node);
                handler.sendEmptyMessage(256);
            } else {
                if (VpnManager.getInstance().getNodeList().size() == 0) {
                    VpnManager.getInstance().refreshNodeList(this);
                }
                connecting.set(false);
                ToastUtils.show(R.string.bingo_server_connect_failed);
            }
        } catch (Throwable e) {
            connecting.set(false);
            ToastUtils.show(R.string.bingo_server_connect_failed);
        }
    }

    /**
     * Creates the waiting dialog once, not cancelable and with a 0.8 dim; later calls return the
     * same instance.
     */
    public Dialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = DialogFactory.newBuilder()
                    .setLayout(R.layout.dlg_progress_wait)
                    .setViewHandler(new DialogViewHandler() {
                        @Override
                        public void bind(ViewFinder finder, Dialog dialog) {
                            //
                        }
                    })
                    .setWidth(320)
                    .setHeight(320)
                    .setCancelable(false)
                    .setStyle(R.style.PrivacyDialog)
                    .setDimAmount(0.8f).create(false);
        }
        return loadingDialog;
    }
}
