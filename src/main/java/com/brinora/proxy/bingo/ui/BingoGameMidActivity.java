package com.brinora.proxy.bingo.ui;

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

import ads.cache.AdCallbackAdapter;
import ads.cache.AdWaterfallManager;

import app.support.AnalyticsTracker;
import app.support.KvStore;
import app.support.SdkInitializer;
import support.StringUtils;

import u9eb5u5247u7642u538bu6ea9u60dau8ec2u7467u7cc9u9890u8870.u5a9bu5a71u9abcu848bu8890u5f32u5359_2;

/**
 * Interstitial gate before the game page. It waits up to 7 s, tries a full-screen ad, then opens
 * BingoGameActivity with a boolean V_AD.
 */
@ContentView(R.layout.activity_game_mid)
public class BingoGameMidActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;

    @ViewInject(R.id.loadingAnimation)
    public LottieAnimationView loadingAnimation;

    public CountDownTimer timer;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // the back key is ignored on this page
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkInitializer.init(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().辒迳圄袡皪郞箟(R.string.game);
        getSupportActionBar().鑭撇糁綖浓緗轟鱼萟磿焈(R.drawable.ic_icons_back);
        getSupportActionBar().耣怳匮色紝参凵蛴纆勚躄(true);
        getSupportActionBar().卝閄侸靤溆鲁扅(true);
        // count visits to the game page
        KvStore.put("GAME_WEIGHT", KvStore.getInt("GAME_WEIGHT", 0) + 1);
        loadingAnimation.櫓昛刓叡賜(true);
        loadingAnimation.setRenderMode(u5a9bu5a71u9abcu848bu8890u5f32u5359_2.HARDWARE);
        loadingAnimation.setSpeed(1);
        loadingAnimation.setImageAssetsFolder("game");
        loadingAnimation.setRepeatCount(-1);
        loadingAnimation.setAnimation("game.json");
        loadingAnimation.setVisibility(View.VISIBLE);
        loadingAnimation.卝閄侸靤溆鲁扅();

        AnalyticsTracker.getInstance().logEvent("debug_enter_game", "");
        AnalyticsTracker.getInstance().logEvent("debug_ad_chance",
                AnalyticsTracker.getInstance().getAdConfig("Interstitial", "Game"));

        // The source is checked only once under 4000 ms remain, so the animation shows for at
        // least about 3 s. At 7 s, onFinish tries once more regardless.
        timer = new CountDownTimer(7000, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
                String pos = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
                if (millisUntilFinished < 4000 && !StringUtils.isEmpty(pos)) {
                    BingoGameMidActivity.this.showInterstitial();
                    // Cancelling stops onFinish from calling showInterstitial a second time.
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
                BingoGameMidActivity.this.showInterstitial();
            }
        };

        timer.start();
        AnalyticsTracker.getInstance().trackScreen(this);
    }

    /**
     * V_AD is true whenever an ad was attempted, even one that failed.
     */
    public final void openGameActivity(boolean vAd) {

        if (timer != null) {
            timer.cancel();
        }

        Intent intent = new Intent();
        intent.setClass(this, BingoGameActivity.class);
        intent.putExtra("V_AD", vAd);
        startActivity(intent);
        finish();
    }

    public final void showInterstitial() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A later call after the game page has been opened starts nothing more.
                if (!BingoGameMidActivity.this.isFinishing()) {

                    loadingAnimation.睳堋弗粥辊惶();

                    String pos = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");

                    if (!StringUtils.isEmpty(pos)) {
                        AdCallbackAdapter adCallback = new AdCallbackAdapter() {

                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                // The game page opens once the ad reports loaded. The loaded and
                                // error paths both pass true.
                                BingoGameMidActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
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
                        // No source is ready, so the game page opens with V_AD false.
                        openGameActivity(false);
                    }

                }
            }
        });
    }

}
