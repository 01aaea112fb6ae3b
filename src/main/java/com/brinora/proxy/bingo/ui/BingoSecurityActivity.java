/*
 * Shows a Wi-Fi summary screen with a score panel, a banner ad and buttons that lead to other
 * features. onCreate sets up the toolbar and guide animation, fills networkInfoText from
 * WifiManager plus the getIpAddress and getWifiMacAddress helpers, builds the score panel, bumps a
 * persisted show counter and starts the banner. loadBannerAd either requests a banner at once or
 * polls with a CountDownTimer until an ad source appears. The panel button routes through
 * navigateToFeature. Back, up and feature 6 all end in setResultAndFinish, which returns a PAGE
 * and V_AD result.
 */
package com.brinora.proxy.bingo.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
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

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import ads.cache.AdCallback;
import ads.cache.AdWaterfallManager;
import app.support.StatusEvent;
import app.support.VpnManager;
import app.support.EventBus;
import app.support.KvStore;
import app.support.StringUtils;

import com.airbnb.lottie.RenderMode;

@ContentView(R.layout.activity_bingo_screen)
public class BingoSecurityActivity extends BaseActivity {
    @ViewInject(R.id.tv_action_button)
    public TextView actionButton;

    @ViewInject(R.id.scoreLayout)
    public RelativeLayout scoreLayout;

    @ViewInject(R.id.bannerContainer)
    public FrameLayout bannerContainer;
    /**
     * Set only from the onAdViewReady callback, so it stays null until a banner is ready; the
     * lifecycle methods null-check it for that reason.
     */
    public AdView bannerAd;

    /**
     * Created only when no ad source is available yet; it is cancelled on destroy, on a panel
     * button click, and as soon as polling finds a source.
     */
    public CountDownTimer bannerRefreshTimer;

    /**
     * Epoch milliseconds of the last banner request. Starting at 0 lets the first request pass the
     * 15-second gate.
     */
    public long lastBannerLoadTime = 0;

    @ViewInject(R.id.adContainer)
    public FrameLayout adContainer;

    @ViewInject(R.id.toolbar)
    public Toolbar toolbar;

    @ViewInject(R.id.iv_security_score_icon)
    public ImageView securityIcon;

    @ViewInject(R.id.tv_score_text)
    public TextView scoreText;

    public boolean adRequested = false;

    @ViewInject(R.id.animation_view_click_guide)
    public LottieAnimationView clickGuideAnimation;

    @ViewInject(R.id.tv_network_info_text)
    public TextView networkInfoText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setSupportActionBar must come first, or the getSupportActionBar calls below would have
        // no action bar to configure.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.baseline_close_white_24dp);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Composition, render mode and image folder are set before setAnimation and playAnimation,
        // so the guide loops forever with those settings.
        clickGuideAnimation.setCacheComposition(true);
        clickGuideAnimation.setRenderMode(RenderMode.HARDWARE);
        clickGuideAnimation.setImageAssetsFolder("click_guide");
        clickGuideAnimation.setRepeatCount(ValueAnimator.INFINITE);
        clickGuideAnimation.setAnimation("click_guide.json");
        clickGuideAnimation.playAnimation();

        // Any Throwable here, such as a missing WifiManager or connection info, is swallowed and
        // leaves networkInfoText as the layout defined it.
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            StringBuffer stringBuffer = new StringBuffer();
            String ssid = wifiInfo.getSSID();
            // An empty SSID is shown as N/A instead of a blank line.
            if (StringUtils.isEmpty(ssid)) {
                stringBuffer.append("N/A").append("\n\n");
            } else {
                stringBuffer.append(ssid).append("\n\n");
            }
            // With 101 levels the RSSI maps linearly onto 0..100 between -100 and -55 dBm. For
            // example, -73 dBm gives 27*100/45 = 60, shown as "60%".
            String quality = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 101) + "%";
            int speed = wifiInfo.getLinkSpeed();
            // The lines come out in a fixed order, each followed by a blank line: SSID, signal
            // percent, the literal WPA, link speed, IPv4 address and MAC.
            stringBuffer
                    .append(quality)
                    .append("\n\n")
                    .append("WPA")
                    .append("\n\n")
                    .append(speed + "MB/s")
                    .append("\n\n")
                    .append(getIpAddress())
                    .append("\n\n")
                    .append(getWifiMacAddress())
                    .append("\n\n");
            networkInfoText.setText(stringBuffer.toString());
        } catch (Throwable t) {
        }

        // The score panel is built before the show counter is updated below.
        loadScoreView();

        // accumulate show count
        int showCount = KvStore.getInt("SECURITY_WEIGHT", 0) + 1;
        // The count is persisted, so it keeps growing across visits; the first visit stores 1.
        KvStore.putInt("SECURITY_WEIGHT", showCount);

        adRequested = getIntent().getBooleanExtra("V_AD", false);
        // Logs a banner opportunity for this page before any load attempt is made.
        VpnManager.getInstance().reportDebugEvent("debug_ad_chance", VpnManager.getInstance().buildStatusKey("BANNER", "Security"));
        loadBannerAd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops pending ticks from calling loadBannerAd after the activity is
        // gone.
        if (bannerAd != null) bannerAd.destroy();
        if (bannerRefreshTimer != null) bannerRefreshTimer.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Closing with an empty action returns an empty V_AD extra and posts no event.
                closeActivity("");
                break;
            }
        }
        // Every menu item is reported as handled, not only home.
        return true;
    }

    @Override
    public void onBackPressed() {
        closeActivity("");
    }

    @Override
    public void onPause() {
        // The banner is paused before the base class pauses and resumed after it resumes.
        if (bannerAd != null) bannerAd.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) bannerAd.resume();
    }

    /**
     * Scans the interfaces for one named wlan0, ignoring case, and formats its hardware address as
     * uppercase hex pairs joined by colons, e.g. bytes 0x1A,0x2B give "1A:2B". It returns the
     * fixed fallback string when there is no wlan0, the address is null, or an exception is
     * thrown.
     */
    public final String getWifiMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "02:00:00:00:00:00";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:",b));
                }

                // Drops the trailing colon; an empty byte array yields an empty string.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

    /**
     * An empty action closes without posting an event.
     */
    public final void closeActivity(String vadAction) {
        setResultAndFinish(vadAction);
    }

    public final void loadBannerAd() {
        // An empty result means no banner source is ready for this placement, which leads to the
        // polling branch.
        String adSource = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
        if (!StringUtils.isEmpty(adSource)) {
            long currentTime = System.currentTimeMillis();
            // A new request is made only if at least 15 seconds have passed since
            // lastBannerLoadTime; otherwise the call does nothing.
            if (StringUtils.elapsedSeconds(currentTime, lastBannerLoadTime) >= 15) {
                //banner ad not empty, use this planed ad source
                //to request banner ad
                AdWaterfallManager.getInstance().showBanner(this,
                        bannerContainer,
                        adSource,
                        "Security", new AdCallback() {
                            @Override
                            public void onAdViewReady(AdView adView) {
                                super.onAdViewReady(adView);
                                // Kept so onPause, onResume and onDestroy can drive the banner's
                                // lifecycle.
                                bannerAd = adView;
                            }

                            @Override
                            public void onAdError(String error) {
                                super.onAdError(error);
                                // On error the separate adContainer is hidden, not the
                                // bannerContainer passed to showBanner.
                                adContainer.setVisibility(View.GONE);
                            }
                        });
                // Stamped when the request is issued, not when it succeeds, so a failed load still
                // blocks retries for 15 seconds.
                lastBannerLoadTime = System.currentTimeMillis();
            }
        } else {
            //poll until an ad source becomes available
            bannerRefreshTimer = new CountDownTimer(30000, 500) {
                // Checks every 500 ms for up to 30 seconds, about 60 checks. If no source appears
                // by then, onFinish does nothing and no further attempt is made.
                @Override
                public void onTick(long millisUntilFinished) {
                    String adSource = AdWaterfallManager.getInstance().pickBestSource("Banner_Ad_Big");
                    if (!StringUtils.isEmpty(adSource)) {
                        // The source is now non-empty, so this call takes the request path rather
                        // than creating another timer; this timer is then cancelled.
                        loadBannerAd();
                        if (bannerRefreshTimer != null) {
                            bannerRefreshTimer.cancel();
                        }
                    }
                }

                @Override
                public void onFinish() {
                }
            };
            bannerRefreshTimer.start();
        }
    }

    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, which need not
     * be wlan0. It returns N/A if none exists or enumeration throws SocketException.
     */
    public final String getIpAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()){
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();){
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()){
                        if (inetAddress instanceof Inet4Address){
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.toString();
        }
        return "N/A";
    }

    /**
     * The feature code comes from the score panel's icon set. Codes 1 to 5 start another screen,
     * finish this one and log a click; code 6 closes with a result; any other value does nothing.
     */
    public final void navigateToFeature(int feature) {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (feature) {
            case 4: {
                intent.setClass(this, BingoGameMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_game_click", "Security");
                break;
            }
            case 1: {
                intent.setClass(this, BingoSpeedTestMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_speedtest_click", "Security");
                break;
            }
            case 2: {
                intent.setClass(this, BingoLocationMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_location_click", "Security");
                break;
            }
            case 3: {
                intent.setClass(this, BingoSecurityMidActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_security_click", "Security");
                break;
            }
            case 5: {
                intent.setClass(this, BingoNodeListActivity.class);
                startActivity(intent);
                finish();
                VpnManager.getInstance().reportDebugEvent("debug_feature_changeserver_click", "Security");
                break;
            }
            case 6: {
                // String.valueOf(6) is "6", which is non-empty, so setResultAndFinish posts the
                // code-66 event and returns V_AD "6".
                closeActivity(String.valueOf(feature));
                VpnManager.getInstance().reportDebugEvent("debug_feature_connect_click", "Security");
                break;
            }
        }
    }

    public final void setResultAndFinish(String vadAction) {
        // Only a non-empty action posts a StatusEvent with code 66 on the bus; the result below is
        // set either way.
        if (!StringUtils.isEmpty(vadAction)) {
            //post an event to the bus
            StatusEvent event = new StatusEvent();
            event.setCode(66);
            EventBus.getInstance().post(event);
        }
        Intent resultData = new Intent();
        resultData.putExtra("PAGE", "Security");
        // This V_AD extra is a String, unlike the boolean V_AD that onCreate reads from the
        // launching intent.
        resultData.putExtra("V_AD", vadAction);
        setResult(RESULT_OK, resultData);
        finish();
    }

    public final void loadScoreView() {
        try {
            // The code expects four entries: score text resource, button text resource, feature
            // code and icon drawable, in that order.
            int[] result = VpnManager.getInstance().pickIconSet("SECURITY_WEIGHT");
            //set score text
            scoreText.setText(result[0]);
            //set button text
            actionButton.setText(result[1]);
            //feature opened by the button
            int feature = result[2];
            //set score icon
            securityIcon.setImageResource(result[3]);
            //show the layout
            scoreLayout.setVisibility(View.VISIBLE);
            //set button on click event
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops banner polling so it cannot fire loadBannerAd while this activity is
                    // finishing.
                    if (bannerRefreshTimer != null) {
                        bannerRefreshTimer.cancel();
                    }
                    navigateToFeature(feature);
                }
            });
        } catch (Throwable t) {
            //hide view
            scoreLayout.setVisibility(View.GONE);
        }
    }
}
