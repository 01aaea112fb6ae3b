/*
 * Shows the result page after a VPN session, filling a status panel, message texts, server
 * location and a connected-time readout from VpnManager state and the NodeVpnBean passed in the
 * "NODE" extra. onCreate picks the connected or disconnected layout, starts four looping guide
 * animations and requests a banner ad. If no banner source is ready yet, a CountDownTimer polls
 * for one every 500 ms for up to 30 seconds. A tap on any of the four feature panels first tries
 * an interstitial, then handleFeatureClick opens another screen or returns to the caller. Back,
 * the home button and a disconnected connect tap all leave through finishWithResult, which returns
 * RESULT_OK with "PAGE" and "V_AD" extras.
 */
package com.brinora.proxy.bingo.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import app.support.VpnManager;
import app.support.DoubleClickGuard;
import app.support.EventBus;
import app.support.AppContext;
import app.support.FlagResolver;
import app.support.StatusBarUtils;
import app.support.StringUtils;
import app.support.StatusEvent;

import ads.cache.AdWaterfallManager;
import ads.cache.AdCallback;

@ContentView(R.layout.bingo_report)
public class BingoReportActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)

    public Toolbar toolbar;

    //1.status
    @ViewInject(R.id.result_panel)

    public LinearLayout resultPanel;
    @ViewInject(R.id.result_icon)

    public ImageView resultIcon;
    /**
     * 标题
     **/
    @ViewInject(R.id.title_text)

    public TextView titleText;
    /**
     * 副标题
     **/
    @ViewInject(R.id.subtitle_text)

    public TextView subtitleText;
    /**
     * status
     **/
    @ViewInject(R.id.status_text)

    public TextView statusText;

    //2.content
    @ViewInject(R.id.icon_image)

    public ImageView iconImage;
    @ViewInject(R.id.message_text)

    public TextView messageText;
    @ViewInject(R.id.detail_text)

    public TextView detailText;

    //3.location
    @ViewInject(R.id.flag_image)

    public ImageView flagImage;
    @ViewInject(R.id.location_text)

    public TextView locationText;

    //4.timer
    @ViewInject(R.id.timer_text)

    public TextView timerText;
    /**
     * Millisecond timestamp of the last banner request. It stays 0 until loadBannerAd makes its
     * first request and is updated right after each showBanner call.
     */
    public long lastBannerTime = 0;

    @ViewInject(R.id.secondary_layout)
    public RelativeLayout secondaryLayout;

    @ViewInject(R.id.extra_icon)
    public ImageView extraIcon;
    @ViewInject(R.id.reward_text)

    public TextView rewardText;

    @ViewInject(R.id.action_text)
    public TextView actionText;

    @ViewInject(R.id.promo_layout)
    public RelativeLayout promoLayout;
    @ViewInject(R.id.hint_icon)

    public ImageView hintIcon;

    /**
     * The server this page describes. onCreate finishes the activity when the extra is missing, so
     * the rest of onCreate reads it without a null check.
     */
    public NodeVpnBean node;

    @ViewInject(R.id.note_text)
    public TextView noteText;

    @ViewInject(R.id.summary_text)
    public TextView summaryText;

    @ViewInject(R.id.banner_container)
    public FrameLayout bannerContainer;
    /**
     * Assigned from the showBanner callback once a banner view exists. It is null until then,
     * which is why onPause, onResume and onDestroy check it first.
     */
    public AdView adView;

    /**
     * Created only when loadBannerAd finds no banner source. It is cancelled when a source
     * appears, on any feature tap, and in onDestroy.
     */
    public CountDownTimer bannerTimer;

    /**
     * Bound to the main looper so the ticker can update views directly. It is also the single
     * queue that onStop clears.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());

    // Refreshes the connected time display and reschedules itself.
    public final Runnable countdownTicker = new Runnable() {

        @Override
        public void run() {
            // Reads the duration from VpnManager on every tick, so the text follows the live
            // session rather than a count kept here.
            long duration = VpnManager.getDuration();
            timerText.setText(StringUtils.formatDuration(duration));
            // Runs again every 1111 ms on the main looper. onStop clears every callback on
            // uiHandler, which ends this loop; the connected branch of onCreate starts it, and
            // onRestart starts it again while connected.
            uiHandler.postDelayed(this, 1111L);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.init(this, R.color.hover);

        node = (NodeVpnBean) getIntent().getSerializableExtra("NODE");
        // Without a node there is no location to show. The page returns at once with RESULT_OK and
        // an empty V_AD value.
        if (node == null) {
            exitWithResult("");
            return;
        }

        // The home indicator is replaced by a close icon. Its tap arrives in onOptionsItemSelected
        // as android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.bingo_reportTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.list_close);

        // Started before the connected check, so the guide animations play in both states.
        startGuideAnimations();

        // connecting

        titleText.setText(R.string.bingo_connecting);
        // The connecting texts act as defaults. The connected branch keeps them, while the
        // disconnected branch overwrites all six.
        subtitleText.setText(R.string.bingo_actionConnect);
        iconImage.setImageResource(R.drawable.file_edit_svg);
        messageText.setText(R.string.bingo_pleaseWaitAMoment);
        detailText.setText(R.string.bingo_yourConnectNow);
        resultIcon.setImageResource(R.drawable.reward_svg);
        // The banner is requested in both states, before the branch that fills the panels.
        loadBannerAd();
        if (VpnManager.getInstance().isConnected()) {
            statusText.setText(R.string.bingo_connected);
            resultPanel.setVisibility(View.VISIBLE);

            // post runs the ticker on the next main-loop pass, and from then on it reposts itself.
            uiHandler.post(countdownTicker);
            rewardText.setText(R.string.bingo_vpnInstructions);
            actionText.setText(R.string.bingo_runSpeedTest);
            hintIcon.setImageResource(R.drawable.mission_svg);
            noteText.setText(R.string.bingo_youWantVpn);
            summaryText.setText(R.string.bingo_subtitleOfConnected);
            extraIcon.setImageResource(R.drawable.star_svg);

        } else {
            // not connected

            statusText.setText(R.string.bingo_disconnected);
            resultPanel.setVisibility(View.VISIBLE);

            // The disconnected state shows the duration once and starts no ticker, so the value
            // stays fixed.
            long duration = VpnManager.getDuration();
            timerText.setText(StringUtils.formatDuration(duration));

            // GONE views take no touches, so only action_panel and share_layout can reach
            // onClickListener in this state.
            secondaryLayout.setVisibility(View.GONE);
            promoLayout.setVisibility(View.GONE);
            titleText.setText(R.string.bingo_whatAShame);
            subtitleText.setText(R.string.bingo_connectionLost);
            iconImage.setImageResource(R.drawable.disconnected_svg);
            messageText.setText(R.string.bingo_yourVpnConnection);
            detailText.setText(R.string.bingo_watchShortAd);
            resultIcon.setImageResource(R.drawable.video_ad_svg);
        }

        // Only a positive resource id is loaded. When no flag matches, flagImage keeps whatever
        // the layout gives it.
        int resId = FlagResolver.getFlagResId(node.getCountry());
        if (resId > 0) {
            Glide.with(AppContext.getContext())
                    .load(resId)
                    .into(flagImage);
        }
        locationText.setText(node.getCountry() + " " + node.getCity());
    }

    @Override
    public void onDestroy() {
        // Releases the banner and stops banner polling, so the timer can no longer call
        // loadBannerAd after the activity is gone.
        if (adView != null) {
            adView.destroy();
        }
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Returns true for every item, so no menu item is passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            exitWithResult("");
        }
        return true;
    }

    @Override
    public void onPause() {
        // Pauses the banner with the activity, and onResume resumes it.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the same way as the home button, with RESULT_OK and an empty V_AD.
        exitWithResult("");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Passing null removes every pending callback and message, which stops the ticker while
        // the page is not visible.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Restarts the ticker only while connected, matching onCreate. If the session dropped
        // during the stop, the text keeps its last value.
        if (VpnManager.getInstance().isConnected()) {
            uiHandler.post(countdownTicker);
        }
    }

    public final void exitWithResult(String vadAction) {

        finishWithResult(vadAction);
    }

    public final void finishWithResult(String vadAction) {
        // A non-empty action also posts a StatusEvent with code 66 before finishing. In this class
        // only the disconnected action_panel tap passes one, namely "reconnect".
        if (!StringUtils.isEmpty(vadAction)) {
            StatusEvent event = new StatusEvent();
            event.setCode(66);
            EventBus.getInstance().post(event);
        }
        // Tells the caller which page finished and what action, if any, the user chose.
        Intent intent = new Intent();
        intent.putExtra("PAGE", "ResultPage");
        intent.putExtra("V_AD", vadAction);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public final void loadBannerAd() {
        // The debug event is reported on each call, including the call made from the polling timer
        // once a source appears.
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("BANNER", "ResultPage"));
        // An empty placement id means no banner source is ready, which sends control to the
        // polling branch.
        String placementId = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
        if (!StringUtils.isEmpty(placementId)) {
            long temp = System.currentTimeMillis();
            // A banner is requested only when at least 15 seconds have passed since the last
            // request. lastBannerTime is stamped right after the request,
            // not when the banner loads.
            if (StringUtils.elapsedSeconds(temp, lastBannerTime) >= 15) {
                // The callback keeps the AdView so the lifecycle methods can pause, resume and
                // destroy it.
                AdWaterfallManager.getInstance().showBanner(this, bannerContainer, placementId, "ResultPage", new AdCallback() {
                    @Override
                    public void onAdViewReady(AdView adView) {
                        super.onAdViewReady(adView);
                        BingoReportActivity.this.adView = adView;
                    }
                });
                lastBannerTime = System.currentTimeMillis();

            }
        } else {
            // The timer ticks about every 500 ms for 30 s, roughly 60 checks. The first tick that
            // finds a source calls loadBannerAd, which now takes the request branch, and then
            // cancels the timer. onFinish does nothing, so after 30 s without a source no banner
            // is shown.
            bannerTimer = new CountDownTimer(30000, 500) {

                @Override
                public void onTick(long l) {
                    String placementId = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
                    if (!StringUtils.isEmpty(placementId)) {
                        loadBannerAd();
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

    @Event({
            R.id.action_panel,
            R.id.promo_layout,
            R.id.share_layout,
            R.id.secondary_layout
    })
    private void onClickListener(View view) {
        // Taps that come too soon after the previous one are dropped before any ad or navigation
        // work starts.
        if (DoubleClickGuard.isFastClick()) {
            return;
        }
        // The page is about to be left, so banner polling stops here.
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("Interstitial", "ResultPage"));
        // With a source, navigation runs only from onAdLoaded or onAdError. It therefore waits for
        // the interstitial attempt to report back. With no source it runs at once.
        String placementId = AdWaterfallManager.getInstance().pickBestSource("Full_Ad_Video");
        if (!StringUtils.isEmpty(placementId)) {
            AdWaterfallManager.getInstance().showInterstitial(this, placementId, "ResultPage", new AdCallback() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    handleFeatureClick(view.getId());
                }

                @Override
                public void onAdError(String error) {
                    super.onAdError(error);
                    handleFeatureClick(view.getId());
                }
            });
        } else {
            handleFeatureClick(view.getId());
        }
    }

    /**
     * The four Lottie views are set up the same way. Each loops forever on hardware rendering, and
     * the cached composition lets click_guide.json be parsed once for all four.
     */
    public final void startGuideAnimations() {
        clickGuideAnimation.setCacheComposition(true);
        clickGuideAnimation.setRenderMode(RenderMode.HARDWARE);
        clickGuideAnimation.setImageAssetsFolder("click_guide");
        clickGuideAnimation.setRepeatCount(ValueAnimator.INFINITE);
        clickGuideAnimation.setAnimation("click_guide.json");
        clickGuideAnimation.playAnimation();

        clickGuideAnimation2.setCacheComposition(true);
        clickGuideAnimation2.setRenderMode(RenderMode.HARDWARE);
        clickGuideAnimation2.setImageAssetsFolder("click_guide");
        clickGuideAnimation2.setRepeatCount(ValueAnimator.INFINITE);
        clickGuideAnimation2.setAnimation("click_guide.json");
        clickGuideAnimation2.playAnimation();

        clickGuideAnimation3.setCacheComposition(true);
        clickGuideAnimation3.setRenderMode(RenderMode.HARDWARE);
        clickGuideAnimation3.setImageAssetsFolder("click_guide");
        clickGuideAnimation3.setRepeatCount(ValueAnimator.INFINITE);
        clickGuideAnimation3.setAnimation("click_guide.json");
        clickGuideAnimation3.playAnimation();

        clickGuideAnimation4.setCacheComposition(true);
        clickGuideAnimation4.setRenderMode(RenderMode.HARDWARE);
        clickGuideAnimation4.setImageAssetsFolder("click_guide");
        clickGuideAnimation4.setRepeatCount(ValueAnimator.INFINITE);
        clickGuideAnimation4.setAnimation("click_guide.json");
        clickGuideAnimation4.playAnimation();
    }

    /**
     * Each branch reports a debug event, then either opens another screen or returns to the
     * caller.
     */
    public final void handleFeatureClick(int viewId) {
        switch (viewId) {
            case R.id.action_panel:
                // The same panel means different things by state. It runs a speed test while
                // connected and asks the caller to reconnect otherwise.
                if (VpnManager.getInstance().isConnected()) {
                    VpnManager.getInstance().reportDebugEvent("debug_feature_speedtest_click", "ResultPage");
                    Intent intent = new Intent();
                    // finish() is called without setResult, so the caller receives RESULT_CANCELED
                    // with no data. The "PAGE" and "V_AD" extras are not sent on this path.
                    intent.setClass(this, BingoSpeedTestMidActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    VpnManager.getInstance().reportDebugEvent("debug_feature_connect_click", "ResultPage");
                    exitWithResult("reconnect");
                }
                break;
            // promo_layout is only visible in the connected state, so this branch opens the
            // security screen only while connected.
            case R.id.promo_layout:
                VpnManager.getInstance().reportDebugEvent("debug_feature_security_click", "ResultPage");
                Intent intent = new Intent();
                intent.setClass(this, BingoSecurityMidActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.share_layout:
                // While connected the panel opens the location screen. Otherwise it opens the
                // server list so another node can be chosen.
                if (VpnManager.getInstance().isConnected()) {
                    VpnManager.getInstance().reportDebugEvent("debug_feature_location_click", "ResultPage");
                    Intent intent2 = new Intent();
                    intent2.setClass(this, BingoLocationMidActivity.class);
                    startActivity(intent2);
                    finish();
                } else {
                    VpnManager.getInstance().reportDebugEvent("debug_feature_changeserver_click", "ResultPage");
                    Intent intent3 = new Intent();
                    intent3.setClass(this, BingoNodeListActivity.class);
                    startActivity(intent3);
                    finish();
                }
                break;
            // Like promo_layout, secondary_layout is hidden when disconnected, so only a connected
            // page reaches the game screen.
            case R.id.secondary_layout:
                VpnManager.getInstance().reportDebugEvent("debug_feature_game_click", "ResultPage");
                Intent intent4 = new Intent();
                intent4.setClass(this, BingoGameMidActivity.class);
                startActivity(intent4);
                finish();
            default:
                break;
        }
    }

    /**
     * These fields are declared here but are injected with the other views before onCreate calls
     * startGuideAnimations.
     */
    @ViewInject(R.id.click_guide_animation)
    public LottieAnimationView clickGuideAnimation;

    @ViewInject(R.id.click_guide_animation2)
    public LottieAnimationView clickGuideAnimation2;
    @ViewInject(R.id.click_guide_animation3)
    public LottieAnimationView clickGuideAnimation3;

    @ViewInject(R.id.click_guide_animation4)
    public LottieAnimationView clickGuideAnimation4;

}
