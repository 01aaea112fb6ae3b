/*
 * Shows a looping location animation while a countdown polls the ad waterfall for a full-screen
 * video source, then either shows an interstitial or goes straight on to BingoLocationActivity.
 * onCreate sets up the toolbar and animation, reports debug events, starts the timer and preloads
 * ads. A timer tick or the timer's finish calls showAdOrProceed, which stops the animation and
 * picks a source. Both ad callbacks and the no-source path end in startLocationActivity, which
 * cancels the shared timer, passes V_AD and finishes this screen.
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
import com.airbnb.lottie.RenderMode;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import app.support.VpnManager;
import app.support.StatusBarUtils;
import app.support.StringUtils;

import ads.cache.AdCallback;
import ads.cache.AdWaterfallManager;

/**
 * toolbar and locationAnimation are filled from this layout by their ViewInject annotations, and
 * onCreate uses both without null checks.
 */
@ContentView(R.layout.activity_location_mid_bingo)
public class BingoLocationMidActivity extends BaseActivity {


    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;

    @ViewInject(R.id.locatingAni)
    public LottieAnimationView locationAnimation;
    /**
     * Shared by onCreate, the tick callback, startLocationActivity and onDestroy, and each of them
     * can cancel it.
     */
    public CountDownTimer adTimer;

    // The back key is swallowed while the location screen is shown.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.init(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.Getting_Location);
        // setSupportActionBar above must run first, or getSupportActionBar returns no bar for
        // these calls.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setLogo(R.drawable.actionbar_proxy_bingo_ic);

        locationAnimation.setCacheComposition(true);
        locationAnimation.setRenderMode(RenderMode.HARDWARE);
        locationAnimation.setSpeed(1f);
        // The images that location.json refers to are read from this assets folder, so it is set
        // before setAnimation.
        locationAnimation.setImageAssetsFolder("location");
        // With infinite repeats the animation only stops when showAdOrProceed cancels it.
        locationAnimation.setRepeatCount(ValueAnimator.INFINITE);
        locationAnimation.setAnimation("location.json");
        locationAnimation.setVisibility(View.VISIBLE);
        locationAnimation.playAnimation();

        VpnManager.getInstance().reportDebugEvent("debug_enter_location","");
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance",VpnManager.getInstance().buildStatusKey("Interstitial","Location"));

        // Moves on after 7 seconds, or earlier once a full-screen ad source is ready in the last 4 seconds.
        adTimer = new CountDownTimer(7000,500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks come every 500 ms, at roughly 7000, 6500 … ms left, so the first tick that
                // can act is near 3500 ms left, about 3.5 s in.
                String nextFullVideoSource = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
                if (millisUntilFinished < 4000 && !StringUtils.isEmpty(nextFullVideoSource)) {
                    showAdOrProceed();
                    // Cancelling stops later ticks and onFinish, so the timer calls
                    // showAdOrProceed only once.
                    if(adTimer!=null){
                        adTimer.cancel();
                    }
                }
            }
            @Override
            public void onFinish() {
                showAdOrProceed();
            }
        }.start();
        // Loading starts here so that a source can become ready while the countdown runs.
        VpnManager.getInstance().preloadAds(this);
    }

    @Override
    public void onDestroy() {
        // A screen destroyed before its countdown ends stops it, so the old timer opens nothing.
        if(adTimer!=null){
            adTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * withAd becomes the V_AD extra: true on both ad callback paths, false only when no source was
     * found.
     */
    public final void startLocationActivity(final boolean withAd) {
        if(adTimer!=null){
            adTimer.cancel();
        }
        Intent intent = new Intent();
        intent.setClass(this, BingoLocationActivity.class);
        // Home launched this page for a result: the next page answers it in this page's place.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("V_AD", withAd);
        startActivity(intent);
        // Finishing removes this screen, so the next page does not return here.
        finish();
    }

    public final void showAdOrProceed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once startLocationActivity has finished the screen, a late call does nothing, so
                // the ad and the launch are not repeated.
                if(!isFinishing()){
                    locationAnimation.cancelAnimation();
                    locationAnimation.setVisibility(View.GONE);
                    // The source is picked again because it may have changed since the tick that
                    // triggered this.
                    final String nextFullVideoSource = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
                    if (!StringUtils.isEmpty(nextFullVideoSource)) {
                        AdWaterfallManager.getInstance().showInterstitial(BingoLocationMidActivity.this,nextFullVideoSource, "Location", new AdCallback() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                // Moving on happens in onAdLoaded itself; no other shown callback
                                // leads to the next page.
                                startLocationActivity(true);
                            }

                            @Override
                            public void onAdError(String error) {
                                super.onAdError(error);
                                // A failed ad still passes true, so V_AD is true whenever a source
                                // was picked.
                                startLocationActivity(true);

                            }
                        });
                    }else {
                        startLocationActivity(false);
                    }
                }

            }
        });
    }

}
