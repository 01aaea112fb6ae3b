/*
 * Shows where the device appears to be. If the VPN reports a connection and a current node, the
 * node's country, city, region and coordinates fill the views; otherwise an IP geolocation request
 * to ip-api.com fills them from its JSON reply. onCreate also starts a looping guide animation,
 * counts visits in the key-value store, loads a banner ad and sets up a feature guide whose button
 * either opens another screen or returns to the caller. Banner loading is throttled by
 * lastAdLoadTime and, while no ad source is ready, retried by a countdown timer that onDestroy and
 * the guide button cancel. Back and home both leave through finishWithResult, which sets an OK
 * result tagged with the page name.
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
import com.airbnb.lottie.RenderMode;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.base.BaseActivity;
import com.brinora.proxy.bingo.net.response.IpApiResponse;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;

import java.math.BigDecimal;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import ads.cache.AdCallback;
import ads.cache.AdWaterfallManager;
import app.support.StatusEvent;
import app.support.VpnManager;
import app.support.AppContext;
import app.support.EventBus;
import app.support.FlagResolver;
import app.support.HttpCallback;
import app.support.HttpClient;
import app.support.JsonHelper;
import app.support.KvStore;
import app.support.StringUtils;

@ContentView(R.layout.activity_main_location)
public class BingoLocationActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;

    @ViewInject(R.id.iv_flag)
    public ImageView flagImage;

    @ViewInject(R.id.tv_location)
    public TextView locationText;

    @ViewInject(R.id.tv_city)
    public TextView cityText;

    @ViewInject(R.id.tv_region)
    public TextView regionText;

    @ViewInject(R.id.tv_country)
    public TextView countryText;

    @ViewInject(R.id.tv_latitude)
    public TextView latitudeText;

    @ViewInject(R.id.tv_longitude)
    public TextView longitudeText;

    @ViewInject(R.id.ad_container)
    public FrameLayout adContainer;

    @ViewInject(R.id.rl_guide)
    public RelativeLayout guideLayout;

    @ViewInject(R.id.iv_speedtest_icon)
    public ImageView iconImage;

    @ViewInject(R.id.tv_speedtest_weight)
    public TextView locationWeightText;

    /**
     * Declared as a TextView but used as the guide's clickable button; its label and the feature
     * it opens come from setupWeightView.
     */
    @ViewInject(R.id.tv_speedtest_speed)
    public TextView actionButton;

    @ViewInject(R.id.banner_container)
    public FrameLayout bannerContainer;

    @ViewInject(R.id.animation_view)
    public LottieAnimationView clickGuideAnimation;

    /**
     * Set only by the banner callback's onAdViewReady, so it stays null when no banner was shown;
     * pause, resume and destroy all check for null.
     */
    public AdView adView;

    /**
     * Created only when no banner source was ready; cancelled in onDestroy and when the guide
     * button is tapped.
     */
    public CountDownTimer bannerTimer;
    /**
     * Starts at 0, so the first load is measured against the epoch rather than against a previous
     * load.
     */
    public long lastAdLoadTime = 0;

    /**
     * Taken from the boolean "V_AD" intent extra, false when the extra is absent.
     */
    public boolean openedFromAd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar must be installed as the action bar before getSupportActionBar is called on
        // the following lines.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_up_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Caching keeps the parsed composition, so reopening the screen does not parse the JSON
        // again.
        clickGuideAnimation.setCacheComposition(true);
        clickGuideAnimation.setRenderMode(RenderMode.HARDWARE);
        // The image folder is set before setAnimation so the images the JSON refers to are looked
        // up in "click_guide".
        clickGuideAnimation.setImageAssetsFolder("click_guide");
        // Makes the guide animation loop indefinitely.
        clickGuideAnimation.setRepeatCount(ValueAnimator.INFINITE);
        clickGuideAnimation.setAnimation("click_guide.json");
        clickGuideAnimation.playAnimation();

        // Count visits to this page
        KvStore.put("LOCATION_WEIGHT",
                KvStore.getInt("LOCATION_WEIGHT", 0) + 1);

        // Node data is used only when both checks pass; a connection with no current node falls
        // through to the network lookup.
        if (VpnManager.getInstance().isConnected() &&
                VpnManager.getInstance().getCurrentNode() != null) {
            NodeVpnBean connectedNode = VpnManager.getInstance().getCurrentNode();
            // A result of 0 or less means no drawable was found, and the flag view keeps its
            // layout default.
            int flagResId = FlagResolver.getFlagResId(connectedNode.getCountry());
            if (flagResId > 0) {
                Glide.with(AppContext.getInstance())
                        .load(flagResId)
                        .into(flagImage);
            }
            locationText.setText(connectedNode.getCountry() + " " + connectedNode.getCity());
            cityText.setText(getString(R.string.bingo_location_city_param) + " " + connectedNode.getCity());
            regionText.setText(getString(R.string.bingo_location_region_param) + " " + connectedNode.getRegion());
            countryText.setText(getString(R.string.bingo_location_country_param) + " " + connectedNode.getCountry());

            // BigDecimal.valueOf goes through the double's decimal string, and setScale(5,
            // ROUND_DOWN) truncates toward zero: 40.7127753 shows as 40.71277 and -74.0059728 as
            // -74.00597.
            BigDecimal latitude = BigDecimal.valueOf(connectedNode.getLatitude());
            latitudeText.setText(getString(R.string.bingo_location_latitude_param) +
                    " " + latitude.setScale(5, BigDecimal.ROUND_DOWN).doubleValue());
            BigDecimal longitude = BigDecimal.valueOf(connectedNode.getLongitude());
            longitudeText.setText(getString(R.string.bingo_location_longitude_param) +
                    " " + longitude.setScale(5, BigDecimal.ROUND_DOWN).doubleValue());
        } else {
            // Only used when no connected node is known; the reply describes the network the
            // device currently reaches the internet through.
            HttpClient.getInstance().get("http://ip-api.com/json",
                    null, new HttpCallback() {
                        @Override
                        public void onSuccess(final String response) {
                            // The response is handled inside runOnUiThread so every view update
                            // runs on the main thread whichever thread the callback arrives on.
                            BingoLocationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any exception from parsing or from a missing field stops
                                    // filling at that point, leaving the views already set and the
                                    // rest at their defaults.
                                    try {
                                        // No flag is looked up on this path, so the flag view is
                                        // hidden rather than left showing a stale image.
                                        flagImage.setVisibility(View.INVISIBLE);
                                        IpApiResponse ipApiResponse = JsonHelper.getInstance().fromJson(response, IpApiResponse.class);
                                        // The headline shows the response's query field instead of
                                        // a country and city pair.
                                        locationText.setText(ipApiResponse.getQuery());
                                        cityText.setText(getString(R.string.bingo_location_city_param) + " " + ipApiResponse.getCity());
                                        regionText.setText(getString(R.string.bingo_location_region_param) + " " + ipApiResponse.getRegion());
                                        countryText.setText(getString(R.string.bingo_location_country_param) + " " + ipApiResponse.getCountry());
                                        BigDecimal latitude = BigDecimal.valueOf(ipApiResponse.getLat());
                                        latitudeText.setText(getString(R.string.bingo_location_latitude_param) +
                                                " " + latitude.setScale(5, BigDecimal.ROUND_DOWN).doubleValue());
                                        BigDecimal longitude = BigDecimal.valueOf(ipApiResponse.getLon());
                                        longitudeText.setText(getString(R.string.bingo_location_longitude_param) +
                                                " " + longitude.setScale(5, BigDecimal.ROUND_DOWN).doubleValue());
                                    } catch (Throwable throwable) {

                                    }
                                }
                            });
                        }

                        // On failure nothing is shown; the views keep their layout defaults.
                        @Override
                        public void onFailure(String message) {

                        }
                    });
        }

        // The banner opportunity for "Location" is reported before the load is attempted, so it is
        // counted even when no ad appears.
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("BANNER", "Location"));
        loadBannerAd();
        setupWeightView();
        openedFromAd = getIntent().getBooleanExtra("V_AD", false);
    }

    @Override
    public void onBackPressed() {
        // An empty action means finishWithResult posts no event.
        goBack("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the banner and cancelling the timer stop a pending onTick from calling
        // loadBannerAd after the activity is gone.
        if (adView != null) {
            adView.destroy();
        }
        if(bannerTimer != null) {
            bannerTimer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack("");
                break;
        }
        // Returns true for every item, so all menu selections are treated as handled here.
        return true;
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause and resumed after super.onResume, mirroring
        // the lifecycle order.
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

    public final void goBack(String vadAction) {
        finishWithResult(vadAction);
    }

    /**
     * An event is posted only for a non-empty action. The result is always RESULT_OK with PAGE
     * "Location"; back and home pass "" as V_AD.
     */
    public final void finishWithResult(String vadAction) {
        if(!StringUtils.isEmpty(vadAction)) {
            StatusEvent event = new StatusEvent();
            event.setCode(66);
            EventBus.getInstance().post(event);
        }
        Intent data = new Intent();
        data.putExtra("PAGE", "Location");
        data.putExtra("V_AD", vadAction);
        setResult(RESULT_OK, data);
        finish();
    }

    public final void loadBannerAd() {
        // An empty result means no banner source is ready for the "Banner_Ad_Big" slot.
        String adSource = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
        if(!StringUtils.isEmpty(adSource)) {
            long elapsed = StringUtils.elapsedSeconds(System.currentTimeMillis(), lastAdLoadTime);
            // A call within 15 seconds of the previous request does nothing, and no retry timer is
            // started either.
            if(elapsed >= 15) {
                AdWaterfallManager.getInstance().showBanner(this, bannerContainer, adSource,
                        "Location", new AdCallback() {
                            @Override
                            public void onAdViewReady(AdView adView) {
                                super.onAdViewReady(adView);
                                BingoLocationActivity.this.adView = adView;
                            }

                            @Override
                            public void onAdError(String message) {
                                super.onAdError(message);
                                // On error the outer ad container is hidden, not only the banner
                                // container passed to showBanner.
                                adContainer.setVisibility(View.GONE);
                            }
                        });
                // The time is recorded when the request is made, not when the banner arrives, so a
                // failed load still blocks reloads for 15 seconds.
                lastAdLoadTime = System.currentTimeMillis();
            }
        } else {
            // Poll until a banner source becomes available, then load it
            bannerTimer = new CountDownTimer(30000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    String adSource = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
                    if(!StringUtils.isEmpty(adSource)) {
                        // Because the source was just found non-empty, the nested call takes the
                        // loading branch and does not replace bannerTimer, so the cancel below
                        // stops this same timer.
                        loadBannerAd();
                        if(bannerTimer != null) {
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

    /**
     * Codes 1 to 5 open another screen in a new task and finish this one. Code 6 returns to the
     * caller with "6" as the V_AD action, which also posts the event. Any other code is ignored.
     */
    public final void openFeature(int feature) {
        Intent intent = new Intent();
        // Every target screen is started with NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch(feature) {
            case 1:
                intent.setClass(BingoLocationActivity.this, BingoSpeedTestMidActivity.class);
                BingoLocationActivity.this.startActivity(intent);
                // Finishing right after the launch keeps this screen off the back stack, and no
                // result is returned for codes 1 to 5.
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_speedtest_click", "Location");
                break;
            case 2:
                intent.setClass(BingoLocationActivity.this, BingoLocationMidActivity.class);
                BingoLocationActivity.this.startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_location_click", "Location");
                break;
            case 3:
                intent.setClass(BingoLocationActivity.this, BingoSecurityMidActivity.class);
                BingoLocationActivity.this.startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_security_click", "Location");
                break;
            case 4:
                intent.setClass(BingoLocationActivity.this, BingoGameMidActivity.class);
                BingoLocationActivity.this.startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_game_click", "Location");
                break;
            case 5:
                intent.setClass(BingoLocationActivity.this, BingoNodeListActivity.class);
                BingoLocationActivity.this.startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_changeserver_click", "Location");
                break;
            case 6:
                // goBack calls finish, but the method continues, so the debug event below is still
                // reported.
                goBack(String.valueOf(feature));
                VpnManager.getInstance().reportDebugEvent("debug_feature_connect_click", "Location");
                break;
            default:
                break;
        }
    }

    /**
     * pickIconSet must return at least four ints: [0] and [1] are string resource ids, [2] is a
     * feature code for openFeature, and [3] is a drawable id. A short array or a bad id throws,
     * and the guide is then hidden.
     */
    public final void setupWeightView() {
        try {
            // The store key is passed rather than the visit count, which onCreate has already
            // incremented before this runs.
            final int[] currentWeight = VpnManager.getInstance().pickIconSet("LOCATION_WEIGHT");
            locationWeightText.setText(currentWeight[0]);
            actionButton.setText(currentWeight[1]);
            // Copied into a final local so the click listener can use it after this method
            // returns.
            final int feature = currentWeight[2];
            iconImage.setImageResource(currentWeight[3]);
            guideLayout.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling first keeps a pending poll from loading a banner while this
                    // screen is being left.
                    if(bannerTimer != null) {
                        bannerTimer.cancel();
                    }
                    openFeature(feature);
                }
            });
        } catch (Throwable throwable) {
            guideLayout.setVisibility(View.GONE);
        }
    }
}
