/*
 * Shows a looping speed animation for up to seven seconds while a background download probe
 * measures throughput, then opens BingoSeedTestActivity with the speed as "PAGE" and an ad flag as
 * "V_AD". The probe's listener writes each report into the static sLastReport, and
 * showAdAndProceed reads it on the UI thread. The countdown decides when showAdAndProceed runs: at
 * an early tick once an interstitial source is available, or when the countdown ends.
 * showAdAndProceed stops the animation, turns the last report into a speed, shows an interstitial
 * when a source is picked, and hands over to openSeedTestActivity, which cancels the timer and
 * finishes this screen.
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
import fr.bmartel.speedtest.inter.ISpeedTestListener;
import com.airbnb.lottie.RenderMode;
import fr.bmartel.speedtest.SpeedTestSocket;
import fr.bmartel.speedtest.SpeedTestReport;
import app.support.VpnManager;
import app.support.KvStore;
import app.support.StatusBarUtils;
import app.support.StringUtils;
import app.support.ThreadPoolManager;
import fr.bmartel.speedtest.model.SpeedTestError;
import app.support.HttpClient;

@ContentView(R.layout.activity_speed_test_mid)
public class BingoSpeedTestMidActivity extends BaseActivity {
    /**
     * Static, so it keeps the last report from the preloader. It is null until the
     * preloader calls back, and showAdAndProceed reads its speed from here.
     */
    public static SpeedTestReport sLastReport;
    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;
    @ViewInject(R.id.animation_view)
    public LottieAnimationView animationView;
    /**
     * Set in onCreate and cancelled by onTick, openSeedTestActivity and onDestroy, so no further
     * tick or finish reaches showAdAndProceed once the screen has moved on.
     */
    public CountDownTimer timer;

    // The back key is swallowed while this screen is shown.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes both the press and the release of the back key, so neither
            // BaseActivity nor the framework sees them; other keys pass through unchanged.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * This value is sent as "PAGE" when the preloader has not reported. Otherwise showAdAndProceed
     * replaces it with 4 + speed / 1,000,000.
     */
    public double downloadSpeed = 4d;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.init(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.speed_test_title);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_up_speed);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        animationView.setCacheComposition(true);
        animationView.setRenderMode(RenderMode.HARDWARE);
        // Counts visits to this screen across launches: each onCreate reads the stored count (0 if
        // absent) and writes it back plus one, so 3 becomes 4.
        KvStore.putInt("SPEED_WEIGHT", KvStore.getInt("SPEED_WEIGHT", 0) + 1);
        VpnManager.getInstance().reportDebugEvent("debug_enter_speedtest", "");
        animationView.setSpeed(2f);
        // Lottie loads the images referenced by speed.json from the "speed" assets folder.
        animationView.setImageAssetsFolder("speed");
        // Repeats until showAdAndProceed stops and hides it.
        animationView.setRepeatCount(ValueAnimator.INFINITE);
        animationView.setAnimation("speed.json");
        animationView.playAnimation();
        // A report left by an earlier visit must not stand for this one.
        setLastReport(null);
        // The probe's callbacks only write sLastReport. showAdAndProceed may run before any report
        // arrives, and in that case it keeps the default speed of 4.
        SpeedTestSocket preloader = new SpeedTestSocket();
        preloader.setDownloadSetupTime(3000);
        preloader.addSpeedTestListener(new ISpeedTestListener() {
            @Override
            public void onProgress(float percent, SpeedTestReport report) {
                // Each progress report replaces the previous one, so showAdAndProceed gets the
                // latest partial rate even if the download has not finished when the countdown
                // ends.
                setLastReport(report);
            }
            @Override
            public void onCompletion(SpeedTestReport report) {
                setLastReport(report);
            }
            // Errors are ignored. sLastReport keeps whatever report arrived last, and if none
            // arrived the speed stays at 4.
            @Override
            public void onError(SpeedTestError speedTestError, String errorMessage) {}
        });
        // The preload runs on the pool executor, away from the main thread. Its callbacks only
        // store the report in the static field.
        ThreadPoolManager.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
               preloader.startDownload(HttpClient.resolve("https://www.google.com/images/branding/googlelogo/1x/googlelogo_color_272x92dp.png"));
            }
        });
        // Moves on early once an interstitial is available and less than 4 s remain.
        timer = new CountDownTimer(7 * 1000L, 500L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Checked on every 500 ms tick. A non-empty name counts as an available source,
                // the same test that showAdAndProceed uses.
                String source = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
                // Ticks come at about 7000, 6500, 6000 ms remaining and so on, so the earliest
                // exit is the tick with under 4000 ms left, roughly 3.5 s in. Without a source,
                // the screen waits for onFinish at 7 s.
                if (millisUntilFinished < 4000L && !StringUtils.isEmpty(source)) {
                    onCountdownDone(BingoSpeedTestMidActivity.this);
                    if (timer != null) {
                        // Cancelling after proceeding stops later ticks and onFinish, so the timer
                        // does not trigger showAdAndProceed a second time.
                        timer.cancel();
                    }
                }
            }

            @Override
            public void onFinish() {
                // Reached only when no early exit happened. The screen proceeds whether or not an
                // ad source exists.
                onCountdownDone(BingoSpeedTestMidActivity.this);
            }
        }.start();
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

    /**
     * Static entry point that lets the timer's anonymous class call showAdAndProceed on the given
     * instance.
     */
    public static void onCountdownDone(BingoSpeedTestMidActivity activity) {
        activity.showAdAndProceed();
    }

    /**
     * Cancels the timer so no late tick or onFinish calls back into a finishing screen. It then
     * opens BingoSeedTestActivity with the speed and ad flag and finishes this screen, which
     * removes it from the back stack.
     */
    public final void openSeedTestActivity(double downloadSpeed, boolean vAd) {
        if (timer != null) {
            timer.cancel();
        }
        Intent intent = new Intent();
        intent.setClass(this, BingoSeedTestActivity.class);
        // Home launched this page for a result: the next page answers it in this page's place.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra("V_AD", vAd);
        intent.putExtra("PAGE", downloadSpeed);
        startActivity(intent);
        finish();
    }

    public static void openSeedTest(BingoSpeedTestMidActivity activity, double downloadSpeed, boolean vAd) {
        activity.openSeedTestActivity(downloadSpeed, vAd);
    }

    /**
     * This static setter and the getters below give the anonymous classes in showAdAndProceed
     * access to instance state; setDownloadSpeed returns the value it stored.
     */
    public static double setDownloadSpeed(BingoSpeedTestMidActivity activity, double downloadSpeed) {
        activity.downloadSpeed = downloadSpeed;
        return downloadSpeed;
    }

    /**
     * Writes the field shared by every instance. It is called with null in onCreate and with each
     * report from the probe's callbacks.
     */
    public static SpeedTestReport setLastReport(SpeedTestReport lastReport) {
        sLastReport = lastReport;
        return sLastReport;
    }

    public static double getDownloadSpeed(BingoSpeedTestMidActivity activity) {
        return activity.downloadSpeed;
    }

    public static CountDownTimer getTimer(BingoSpeedTestMidActivity activity) {
        return activity.timer;
    }

    public static LottieAnimationView getAnimationView(BingoSpeedTestMidActivity activity) {
        return activity.animationView;
    }

    public static SpeedTestReport getLastReport() {
        return sLastReport;
    }

    public final void showAdAndProceed() {
        // Activity.runOnUiThread runs the block at once when called from the UI thread, as it is
        // from the countdown's callbacks, and otherwise posts it there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The animation repeats without end, so it is stopped and hidden here.
                    getAnimationView(BingoSpeedTestMidActivity.this).cancelAnimation();
                    getAnimationView(BingoSpeedTestMidActivity.this).setVisibility(View.GONE);
                    if (getLastReport() != null) {
                        // Converts bits per second to megabits and adds 4. For example, a rate of
                        // 12,500,000 bit/s gives 4 + 12.5 = 16.5.
                        setDownloadSpeed(BingoSpeedTestMidActivity.this, (4d + (getLastReport().getTransferRateBit().doubleValue() / 1_000_000)));
                    }
                    String source = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
                    if (!StringUtils.isEmpty(source)) {
                        // Both the loaded and the error callback move on with V_AD true, so V_AD
                        // is true whenever a source was picked, whatever the ad's outcome.
                        AdWaterfallManager.getInstance().showInterstitial(BingoSpeedTestMidActivity.this, source, "SpeedTest", new AdCallback() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                openSeedTest(BingoSpeedTestMidActivity.this, getDownloadSpeed(BingoSpeedTestMidActivity.this), true);
                            }
                            @Override
                            public void onAdError(String errorId) {
                                super.onAdError(errorId);
                                openSeedTest(BingoSpeedTestMidActivity.this, getDownloadSpeed(BingoSpeedTestMidActivity.this), true);
                            }
                        });
                    } else {
                        // No source was picked, so the screen proceeds at once with V_AD false.
                        openSeedTest(BingoSpeedTestMidActivity.this, getDownloadSpeed(BingoSpeedTestMidActivity.this), false);
                    }
                } catch (Throwable throwable) {
                    // Any throwable in the steps above still leaves the screen, using the speed
                    // stored so far and V_AD false, so a failure does not strand the user on the
                    // animation.
                    openSeedTest(BingoSpeedTestMidActivity.this, getDownloadSpeed(BingoSpeedTestMidActivity.this), false);
                }
            }
        });
    }
}
