/*
 * Shows a speed-test result page for the manually chosen node: a speed derived from the "PAGE"
 * extra, the node's flag, location and ping, a banner ad, and a clickable status that leads to
 * another feature screen. onCreate reads the intent extras and fills the views, measuring the ping
 * in the background when the node has none yet. It then starts the banner load, which may poll for
 * an ad source with a timer, and builds the status section from pickIconSet. The countDownTimer
 * and bannerAd fields are shared by the ad loading, the lifecycle callbacks and the exit path.
 * Back, home and level 6 all go through exitPage, which stops the timer and banner before
 * returning a result holding "PAGE" and "V_AD".
 */
package com.brinora.proxy.bingo.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import app.support.StatusEvent;
import app.support.EventBus;
import app.support.AppContext;
import app.support.FlagResolver;
import app.support.StringUtils;
import app.support.ThreadPoolManager;
import app.support.VpnManager;

import ads.cache.AdCallback;
import ads.cache.AdWaterfallManager;

import network.tool.Pinger;

import network.ping.PingResult;

import com.airbnb.lottie.RenderMode;

@ContentView(R.layout.activity_noads_seed_test)
public class BingoSeedTestActivity extends BaseActivity {

    @ViewInject(R.id.statusText)
    public TextView statusText;
    @ViewInject(R.id.pingText)
    public TextView pingText;
    @ViewInject(R.id.locationText)
    public TextView locationText;
    @ViewInject(R.id.iconImage)
    public ImageView iconImage;
    @ViewInject(R.id.scoreText)
    public TextView scoreText;

    @ViewInject(R.id.adContainer)
    public FrameLayout adContainer;
    /**
     * Holds the banner-source polling timer from loadBannerAd; it is cancelled on destroy, on exit
     * and when the status text is clicked, so its ticks cannot call loadBannerAd once the page is
     * leaving.
     */
    public CountDownTimer countDownTimer;
    public boolean showAd = false;
    /**
     * Time in milliseconds of the last banner request, checked in loadBannerAd against the
     * 15-second gap; it stays 0 until a first request is made.
     */
    public long lastAdTime = 0L;
    /**
     * Set only from the ad callback once the view is ready, so it is null until then, which is why
     * every lifecycle method checks it first.
     */
    public AdView bannerAd;
    @ViewInject(R.id.flagImage)
    public ImageView flagImage;
    @ViewInject(R.id.pageText)
    public TextView pageText;
    @ViewInject(R.id.speedText)
    public TextView speedText;
    @ViewInject(R.id.guideAnimation)
    public LottieAnimationView guideAnimation;
    @ViewInject(R.id.contentLayout)
    public RelativeLayout contentLayout;
    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_24);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Map<String, Object> event = new HashMap<>();
        event.put("event", "debug_enter_speedtest");
        event.put("eventMsg", "");
        VpnManager.getInstance().sendTrack(event);

        guideAnimation.setCacheComposition(true);
        guideAnimation.setRenderMode(RenderMode.HARDWARE);
        guideAnimation.setImageAssetsFolder("click_guide");
        guideAnimation.setRepeatCount(ValueAnimator.INFINITE);
        guideAnimation.setAnimation("click_guide.json");
        guideAnimation.playAnimation();

        // When the caller sends no "PAGE" extra, the value defaults to 4.
        double page = getIntent().getDoubleExtra("PAGE", 4);
        // Truncates rather than rounds to one decimal, so 4.37 becomes 4.3.
        page = BigDecimal.valueOf(page).setScale(1, BigDecimal.ROUND_DOWN).doubleValue();
        // randomFactor gives a value in [0.8, 0.95), so a page of 4.3 yields a speed from 3.44 up
        // to just under 4.085, which the next line truncates, for example 3.44 to 3.4.
        double speed = randomFactor() * page;
        speed = BigDecimal.valueOf(speed).setScale(1, BigDecimal.ROUND_DOWN).doubleValue();
        speedText.setText(speed + " " + getString(R.string.mb));
        pageText.setText(page + " " + getString(R.string.mb));

        NodeVpnBean node = VpnManager.getInstance().getManualNode();
        if(node!=null){
            int flag = FlagResolver.getFlagResId(node.getCountry());
            if (flag > 0) {
                Glide.with(AppContext.getInstance()).load(flag).into(flagImage);
            }
            locationText.setText(node.getCountry() + "-" + node.getCity());
            // A ping of exactly zero is taken to mean none has been measured for this node yet.
            if (node.getPingFloat() == 0) {
                // no ping measured yet: measure it in the background
                ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Any failure while pinging is swallowed, and the ping text is then left
                        // as it was.
                        try {
                            PingResult pingResult = Pinger.create(node.getIp()).timeout(1000).exec();
                            // The view and the node are updated back on the main thread, because
                            // Android views may only be changed from it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Storing the latency on the node lets later visits take the
                                    // else branch instead of pinging again.
                                    node.setPing(pingResult.getLatency());
                                    pingText.setText(pingResult.getLatency() + " " + getString(R.string.ms));
                                }
                            });
                        } catch (Throwable ignored) {

                        }
                    }
                });
            } else {
                pingText.setText(node.getPing());
            }
        }
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("BANNER", "SpeedTest"));
        loadBannerAd();
        // The flag is read after the banner load has already been started.
        showAd = getIntent().getBooleanExtra("V_AD", false);
        loadSpeedInfo();
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up arrow exits the same way as the back key, with an empty action; the
        // method returns true for every item.
        if (item.getItemId() == android.R.id.home) {
            exitPage("");
        }
        return true;
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    /**
     * An empty action, as from back or home, skips the report. Level 6 passes "6", which reports event
     * type 66 and returns it under "V_AD".
     */
    public final void finishWithResult(String vadAction) {
        // a non-empty action is reported before the page returns
        if (!StringUtils.isEmpty(vadAction)) {
            StatusEvent event = new StatusEvent();
            event.setCode(66);
            EventBus.getInstance().post(event);
        }
        // The result always carries "PAGE" as "SpeedTest" and the action under "V_AD", even when
        // the action is empty.
        Intent result = new Intent();
        result.putExtra("PAGE", "SpeedTest");
        result.putExtra("V_AD", vadAction);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The timer is cancelled and the banner destroyed before finishing, so neither outlives the
     * exit.
     */
    public final void exitPage(String vadAction) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        finishWithResult(vadAction);
    }

    @Override
    public void onBackPressed() {
        exitPage("");
    }


    /**
     * pickIconSet must return at least four ints: the score text resource, the status text
     * resource, the feature level and the icon drawable. setText with an int treats it as a string
     * resource id, so a bad id or a short array throws, and the catch then hides the whole content
     * layout.
     */
    public final void loadSpeedInfo() {
        try {
            int[] info = VpnManager.getInstance().pickIconSet("SPEED_WEIGHT");
            scoreText.setText(info[0]);
            statusText.setText(info[1]);
            // Copied into a local so the click listener can capture it.
            int level = info[2];
            iconImage.setImageResource(info[3]);

            contentLayout.setVisibility(View.VISIBLE);
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The polling timer is stopped before leaving for another screen.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    openFeature(level);
                }
            });
        } catch (Throwable ignore) {
            contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * With no banner source available, a timer keeps checking for one; once a source exists, a
     * banner is requested unless the last request was less than 15 seconds ago.
     */
    public final void loadBannerAd() {
        String placementId = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
        if (StringUtils.isEmpty(placementId)) {
            // no banner source yet: keep checking for one for 30 seconds
            countDownTimer = new CountDownTimer(1000 * 30, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String placementId = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
                    if (!StringUtils.isEmpty(placementId)) {
                        // This call now takes the else branch and does not replace countDownTimer,
                        // so the cancel below stops this same timer.
                        loadBannerAd();
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                    }
                }

                @Override
                public void onFinish() {

                }
            };
            countDownTimer.start();
        } else {
            long diff = StringUtils.elapsedSeconds(System.currentTimeMillis(), lastAdTime);
            // throttle repeated banner loads
            if (diff >= 15) {
                AdWaterfallManager.getInstance().showBanner(this, adContainer, placementId, "SpeedTest", new AdCallback() {
                    @Override
                    public void onAdViewReady(AdView ad) {
                        super.onAdViewReady(ad);
                        bannerAd = ad;
                    }
                });
                // The time is only recorded when a request is actually made, so calls that were
                // throttled do not push the next allowed request further back.
                lastAdTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Math.random lies in [0, 1), so the result lies in [0.8, 0.95).
     */
    public static double randomFactor() {
        return 0.8 + Math.random() * 0.15;
    }


    /**
     * Levels 1 to 5 open a feature screen in a new task and finish this page without setting a
     * result. Level 6 exits through exitPage with the action "6". Any other level does nothing.
     */
    public final void openFeature(int level) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (level) {
            case 1:
                intent.setClass(this, BingoSpeedTestMidActivity.class);
                startActivity(intent);
                // The debug event below is still reported after finish, because finish only
                // schedules the close.
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_speedtest_click", "SpeedTest");
                break;
            case 2:
                intent.setClass(this, BingoLocationMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_location_click", "SpeedTest");
                break;
            case 3:
                intent.setClass(this, BingoSecurityMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_security_click", "SpeedTest");
                break;
            case 4:
                intent.setClass(this, BingoGameMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_game_click", "SpeedTest");
                break;
            case 5:
                intent.setClass(this, BingoNodeListActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_changeserver_click", "SpeedTest");
                break;
            case 6:
                // The connect event is reported after exitPage has already called finish.
                exitPage(String.valueOf(level));
                VpnManager.getInstance().reportDebugEvent("debug_feature_connect_click", "SpeedTest");
                break;
        }

    }
}
