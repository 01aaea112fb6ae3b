/*
 * Shows a game landing page with a promoted-feature card, a looping tap-guide animation and a
 * banner ad. onCreate fills the card from an icon set returned by VpnManager and starts banner
 * loading, and the card's button sends the user to a feature page through openPage. Banner loading
 * either asks for a banner at once, limited to one request every 15 seconds, or polls for a banner
 * source with bannerTimer, which is cancelled when leaving for a feature page or on destroy. Every
 * exit goes through finishWithResult, which hands the page name and a type string back to the
 * caller. The AdView kept in mAdView follows this activity's pause, resume and destroy.
 */
package com.brinora.proxy.bingo.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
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
import com.google.android.gms.ads.AdView;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import ads.cache.AdCallback;
import ads.cache.AdWaterfallManager;

import app.support.StatusEvent;
import app.support.VpnManager;
import app.support.EventBus;
import app.support.StringUtils;

import com.airbnb.lottie.RenderMode;

@ContentView(R.layout.activity_game)
public class BingoGameActivity extends BaseActivity {

    /**
     * Set from the boolean V_AD extra; BingoGameMidActivity passes true when it found a
     * full-screen ad source and false when it found none.
     */
    public boolean showAd = false;

    @ViewInject(R.id.bannerContainer)
    public FrameLayout bannerContainer;

    @ViewInject(R.id.clickGuide)
    public LottieAnimationView clickGuideView;

    @ViewInject(R.id.winCount)
    public TextView winCountView;

    @ViewInject(R.id.gameIcon)
    public ImageView gameIcon;

    @ViewInject(R.id.playText)
    public TextView playText;

    @ViewInject(R.id.gameLayout)
    public RelativeLayout gameLayout;

    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;

    @ViewInject(R.id.ad_container)
    public FrameLayout adContainer;

    /**
     * Banner view handed back by the ad callback; it stays null until a banner is ready, so each
     * lifecycle hook checks it before use.
     */
    public AdView mAdView;

    /**
     * Created only when no banner source exists when loadBannerAd runs; cancelled on destroy and
     * before leaving for a feature page.
     */
    public CountDownTimer bannerTimer;

    /**
     * Wall-clock time in milliseconds of the last banner request; 0 until the first request is
     * made.
     */
    public long lastAdTime = 0L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.game);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icons_clear);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        clickGuideView.setCacheComposition(true);
        clickGuideView.setRenderMode(RenderMode.HARDWARE);
        clickGuideView.setImageAssetsFolder("click_guide");
        clickGuideView.setRepeatCount(ValueAnimator.INFINITE);
        clickGuideView.setAnimation("click_guide.json");
        clickGuideView.playAnimation();

        loadWeights();
        showAd = getIntent().getBooleanExtra("V_AD", false);

        VpnManager.getInstance().reportDebugEvent("debug_ad_chance",
                VpnManager.getInstance().buildStatusKey("BANNER", "Game"));
        loadBannerAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }

        if (bannerTimer != null) {
            // Stops the polling so a destroyed screen no longer calls loadBannerAd.
            bannerTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Every menu item is reported as handled, but only the home arrow acts; it leaves with an
        // empty type, so no status event is posted.
        if (item.getItemId() == android.R.id.home) {
            exit("");
        }

        return true;
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    public final void loadWeights() {

        try {

            // text, button text, target page and icon of the promoted feature
            int[] weights = VpnManager.getInstance().pickIconSet("GAME_WEIGHT");
            // The first two entries are string resource ids and the fourth is a drawable id, so
            // the setText(int) and setImageResource overloads load them.
            winCountView.setText(weights[0]);
            playText.setText(weights[1]);
            // Captured by the click listener below; values 1 to 6 each select a page in openPage,
            // and any other value does nothing.
            int page = weights[2];
            gameIcon.setImageResource(weights[3]);
            gameLayout.setVisibility(View.VISIBLE);

            playText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The polling timer stops first so it cannot start a banner load on a screen
                    // that is about to finish.
                    if (bannerTimer != null) {
                        bannerTimer.cancel();
                    }
                    openPage(page);
                }
            });

        } catch (Throwable ignored) {
            // Any failure, such as a missing icon set or an array with fewer than four entries,
            // hides the whole card instead of leaving it half filled.
            gameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Cases 1 to 5 start a feature page, finish this one and report a click event; case 6 instead
     * exits with "6", which posts a status event and returns "6" as the V_AD result. Example: page
     * 3 opens BingoSecurityMidActivity.
     */
    public final void openPage(int page) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (page) {
            case 1: {
                intent.setClass(this, BingoSpeedTestMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_speedtest_click", "Game");
            }
            break;
            case 2: {
                intent.setClass(this, BingoLocationMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_location_click", "Game");
            }
            break;
            case 3: {
                intent.setClass(this, BingoSecurityMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_security_click", "Game");
            }
            break;
            case 4: {
                intent.setClass(this, BingoGameMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_game_click", "Game");
            }
            break;
            case 5: {
                intent.setClass(this, BingoNodeListActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_changeserver_click", "Game");
            }
            break;
            case 6: {
                exit(String.valueOf(page));
                VpnManager.getInstance().reportDebugEvent("debug_feature_connect_click", "Game");
            }
            break;
            default:
                break;
        }
    }

    /**
     * A non-empty source name from pickBestSource means a banner can be requested now; an empty
     * one starts a poll that runs this method again once a source appears.
     */
    public final void loadBannerAd() {

        String pos = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
        if (!StringUtils.isEmpty(pos)) {
            // A call made less than 15 seconds after the last request, as measured by
            // elapsedSeconds on now and lastAdTime, does nothing and does not poll either.
            long now = System.currentTimeMillis();
            // throttle banner reloads
            if (StringUtils.elapsedSeconds(now, lastAdTime) >= 15L) {

                AdCallback adCallback = new AdCallback() {

                    @Override
                    public void onAdViewReady(AdView bannerView) {
                        super.onAdViewReady(bannerView);
                        // Kept so that onPause, onResume and onDestroy can pass those calls on to
                        // the banner.
                        mAdView = bannerView;
                    }

                    @Override
                    public void onAdError(String error) {
                        super.onAdError(error);
                        // A failed banner hides the ad container.
                        adContainer.setVisibility(View.GONE);
                    }

                };

                AdWaterfallManager.getInstance().showBanner(this, bannerContainer,
                        pos, "Game", adCallback);
                // Stamped right after showBanner is called, before the banner succeeds or fails,
                // so a failed request still counts toward the 15 second limit.
                lastAdTime = System.currentTimeMillis();
            }
        } else {

            Map<String, Object> timerParams = new HashMap<>();
            timerParams.put("sessionId", VpnManager.getInstance().buildStatusKey("BANNER", "Game"));

            // poll until a banner source becomes available
            bannerTimer = new CountDownTimer(30000L, 500L) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Checks every 500 ms for up to 30 s, about 60 ticks. When a source appears,
                    // the outer method runs again, now taking the request path, and polling stops.
                    // If none appears within 30 s, onFinish does nothing and no banner is shown.
                    String pos = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
                    if (!StringUtils.isEmpty(pos)) {
                        BingoGameActivity.this.loadBannerAd();
                        if (bannerTimer != null) {
                            bannerTimer.cancel();
                        }
                    }
                }

                @Override
                public void onFinish() {

                }
            };
            bannerTimer.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the same way as the home arrow, with an empty type.
        exit("");
    }

    public final void exit(String type) {
        finishWithResult(type);
    }

    public final void finishWithResult(String type) {
        // Only a non-empty type posts a StatusEvent with code 66 on the EventBus, and among the
        // callers here only openPage case 6 passes one.
        if (!StringUtils.isEmpty(type)) {
            StatusEvent event = new StatusEvent();
            event.setCode(66);
            EventBus.getInstance().post(event);
        }

        Intent intent = new Intent();
        // The caller receives the page name and the type string; V_AD here is a String, while the
        // V_AD extra this page reads at start is a boolean.
        intent.putExtra("PAGE", "Game");
        intent.putExtra("V_AD", type);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
