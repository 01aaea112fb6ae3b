/*
 * Plays a looping loading animation, then moves on to BingoSecurityActivity, showing a full-screen
 * ad first if the ad waterfall has one. onCreate starts a countdown that checks for an ad source
 * every half second. A ready source in the last four seconds, or the end of the countdown,
 * triggers hideAnimationAndShowAd. Every ad decision it reaches ends in openSecurityActivity,
 * which stops the timer and finishes this screen.
 */
package com.brinora.proxy.bingo.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import ads.cache.AdCallback;
import ads.cache.AdWaterfallManager;
import com.airbnb.lottie.RenderMode;
import app.support.KvStore;
import app.support.StatusBarUtils;
import app.support.StringUtils;
import app.support.VpnManager;

@ContentView(R.layout.activity_security_mid)
public class BingoSecurityMidActivity extends BaseActivity {

    /**
     * Kept in a field so the tick callback, openSecurityActivity and onDestroy can all cancel the
     * same countdown.
     */
    public CountDownTimer adTimer;

    @ViewInject(R.id.loadingAnimation)
    public LottieAnimationView loadingAnimation;

    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Consuming Back keeps the user on this screen until the countdown or ad moves on; every
        // other key gets default handling.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.dispatchKeyEvent(keyEvent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StatusBarUtils.init(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_security);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.vpn_skin_blue)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        //动画
        loadingAnimation.setCacheComposition(true);
        loadingAnimation.setRenderMode(RenderMode.HARDWARE);
        loadingAnimation.setSpeed(1.f);
        loadingAnimation.setImageAssetsFolder("security");
        loadingAnimation.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimation.setAnimation("security.json");
        loadingAnimation.setVisibility(View.VISIBLE);
        loadingAnimation.playAnimation();

        VpnManager.getInstance().reportDebugEvent("debug_enter_security", "");
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("Interstitial", "Security"));

        // Seven seconds, ticking every 500 ms. Ticks near 6500, 6000 … 4000 ms remaining ignore a
        // ready ad; the first that can act is near 3500, so an ad appears no sooner than about 3.5
        // s in.
        adTimer = new CountDownTimer(7000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                final String adSource = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
                if (millisUntilFinished < 4000 && !StringUtils.isEmpty(adSource)) {
                    hideAnimationAndShowAd();
                    // Stopping the timer here keeps later ticks and onFinish from calling
                    // hideAnimationAndShowAd a second time.
                    if (adTimer != null) {
                        adTimer.cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
                // Reached only if no tick found a source. hideAnimationAndShowAd checks once more
                // and opens the next page either way.
                hideAnimationAndShowAd();
            }
        }.start();

        // Adds one per visit to a stored counter, starting from 0 when the key is absent.
        KvStore.putInt("SECURITY_WEIGHT", KvStore.getInt("SECURITY_WEIGHT", 0) + 1);
        VpnManager.getInstance().preloadAds(this);
    }

    @Override
    public void onDestroy() {
        // A screen destroyed before its countdown ends stops it, so the old timer opens nothing.
        if (adTimer != null) {
            adTimer.cancel();
        }
        super.onDestroy();
    }

    public final void openSecurityActivity(boolean vad) {
        // Cancelled so a countdown still running cannot call hideAnimationAndShowAd after the
        // handoff.
        if (adTimer != null) {
            adTimer.cancel();
        }
        Intent intent = new Intent();
        intent.setClass(this, BingoSecurityActivity.class);
        // Home launched this page for a result: the next page answers it in this page's place.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        // True whenever an ad source was found and an interstitial was requested, whether it
        // loaded or failed.
        intent.putExtra("V_AD", vad);
        startActivity(intent);
        finish();
    }

    public final void hideAnimationAndShowAd() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The posted work can run after finish() was called; returning skips touching
                // views or showing an ad on a closing screen.
                if (isFinishing()) {
                    return;
                }

                loadingAnimation.cancelAnimation();
                loadingAnimation.setVisibility(View.GONE);

                // Looked up again rather than passed from the tick, so onFinish and tick calls
                // share one check; an empty result means no ad is ready.
                final String adSource = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
                if (!StringUtils.isEmpty(adSource)) {
                    AdWaterfallManager.getInstance().showInterstitial(BingoSecurityMidActivity.this, adSource, "Security", new AdCallback() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            // Load and error both continue to the next page with V_AD true.
                            openSecurityActivity(true);
                        }

                        @Override
                        public void onAdError(String error) {
                            super.onAdError(error);
                            openSecurityActivity(true);
                        }
                    });
                } else {
                    // No source at all, so the next page gets V_AD false.
                    openSecurityActivity(false);
                }
            }
        });

    }
}
