/*
 * Shows a loading animation for up to 7 seconds while waiting for a full-screen ad source, then
 * opens BingoGameActivity and finishes. Each visit adds one to the stored GAME_WEIGHT counter. The
 * countdown checks every 500 ms. Once less than 4 s remain and a source exists, or when the
 * countdown ends, showInterstitial runs: it either shows the ad and moves on from the ad's load or
 * error callback, or moves on at once when there is no source. openGameActivity stops the timer
 * and passes whether an ad source was used as the boolean V_AD extra.
 */
package com.brinora.proxy.bingo.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import ads.cache.AdCallback;
import ads.cache.AdWaterfallManager;

import app.support.VpnManager;
import app.support.KvStore;
import app.support.StatusBarUtils;
import app.support.StringUtils;

import com.airbnb.lottie.RenderMode;

@ContentView(R.layout.activity_game_mid)
public class BingoGameMidActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;

    @ViewInject(R.id.loadingAnimation)
    public LottieAnimationView loadingAnimation;

    /**
     * Countdown whose tick or finish ends in showInterstitial; cancelled in openGameActivity and
     * onDestroy.
     */
    public CountDownTimer timer;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // the back key is ignored on this page
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Both key-down and key-up of back are consumed, so this page is left only through
            // openGameActivity.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.init(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.game);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_icons_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // count visits to the game page
        KvStore.put("GAME_WEIGHT", KvStore.getInt("GAME_WEIGHT", 0) + 1);
        loadingAnimation.setCacheComposition(true);
        loadingAnimation.setRenderMode(RenderMode.HARDWARE);
        loadingAnimation.setSpeed(1);
        loadingAnimation.setImageAssetsFolder("game");
        loadingAnimation.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimation.setAnimation("game.json");
        loadingAnimation.setVisibility(View.VISIBLE);
        loadingAnimation.playAnimation();

        VpnManager.getInstance().reportDebugEvent("debug_enter_game", "");
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance",
                VpnManager.getInstance().buildStatusKey("Interstitial", "Game"));

        // Ticks come about every 500 ms counting down from 7000. The first tick with less than
        // 4000 ms left, about 3.5 s in, is the earliest point the ad may show, so the animation
        // plays at least that long. Example: at 3500 ms left with a source found, the ad path runs
        // and the timer stops.
        timer = new CountDownTimer(7000, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
                String pos = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
                if (millisUntilFinished < 4000 && !StringUtils.isEmpty(pos)) {
                    BingoGameMidActivity.this.showInterstitial();
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
                // Reached only when no tick found a source in time; showInterstitial checks again,
                // and if it still finds none it opens the game page with false.
                BingoGameMidActivity.this.showInterstitial();
            }
        };

        timer.start();
        VpnManager.getInstance().preloadAds(this);
    }

    @Override
    public void onDestroy() {
        // A screen destroyed before its countdown ends stops it, so the old timer opens nothing.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    public final void openGameActivity(boolean vAd) {

        if (timer != null) {
            // Cancelling here stops a later tick or onFinish from calling showInterstitial again
            // once the page is leaving.
            timer.cancel();
        }

        Intent intent = new Intent();
        intent.setClass(this, BingoGameActivity.class);
        // Home launched this page for a result: the next page answers it in this page's place.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // True when a full-screen source existed, whether the ad then loaded or failed; false when
        // none was found.
        intent.putExtra("V_AD", vAd);
        startActivity(intent);
        finish();
    }

    public final void showInterstitial() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips all work once this page is finishing, for example after openGameActivity
                // has already run.
                if (!BingoGameMidActivity.this.isFinishing()) {

                    loadingAnimation.cancelAnimation();

                    // The source is picked again here because onFinish calls this method without
                    // checking for one.
                    String pos = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");

                    if (!StringUtils.isEmpty(pos)) {
                        AdCallback adCallback = new AdCallback() {

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                BingoGameMidActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On load the game page opens through runOnUiThread; on
                                        // error it opens directly. Both paths pass true.
                                        openGameActivity(true);
                                    }
                                });
                            }

                            @Override
                            public void onAdError(String error) {
                                super.onAdError(error);
                                openGameActivity(true);
                            }

                        };

                        /* 展示全屏视频广告 */
                        AdWaterfallManager.getInstance().showInterstitial(BingoGameMidActivity.this, pos,
                                "Game", adCallback);

                    } else {
                        openGameActivity(false);
                    }

                }
            }
        });
    }

}
