package ads.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.brinora.proxy.bingo.TestSupport;
import com.brinora.proxy.bingo.net.response.SourceInfo;
import com.brinora.proxy.bingo.ui.BingoSecurityActivity;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.support.KvStore;
import backend.BackendServer;

/**
 * The ad waterfall against the backend stand-in's ad sources (stubs/backend/data/adsources.json)
 * and the ad stand-ins, which answer "No fill." for a unit id ending in "-nofill".
 */
@RunWith(RobolectricTestRunner.class)
public class AdWaterfallTest {

    private BackendServer backend;
    /** Requests the backend had before this test; other tests share the backend. */
    private int seen;
    private Activity activity;
    private final AdWaterfallManager awm = AdWaterfallManager.getInstance();

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        seen = backend.requests().size();
        clearAdState();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        clearAdState();
    }

    /** The ad caches and back-off are static: every test starts without them. */
    private static void clearAdState() {
        AdWaterfallManager.cacheEntries.clear();
        AdWaterfallManager.lastFailTimes.clear();
        AdWaterfallManager.retryCounts.clear();
        AdWaterfallManager.jsonCache.clear();
        AdWaterfallManager.responseCache.clear();
        AdCacheManager.bannerCache.clear();
        AdCacheManager.fullScreenCache.clear();
        AdCacheManager.interstitialCache.clear();
        AdCacheManager.loadingKeys.clear();
    }

    /** This test's backend requests that start with the prefix. */
    private long requests(String prefix) {
        List<String> all = backend.requests();
        return all.subList(seen, all.size()).stream().filter(l -> l.startsWith(prefix)).count();
    }

    /** Full_Ad_Video's first source does not fill: the second is cached, shown, then reloaded. */
    @Test
    public void interstitialWaterfallSkipsFailedSourceShowsAndReloads() {
        awm.loadInterstitial(activity, "Full_Ad_Video", "Home", null);
        assertTrue(TestSupport.waitFor(() -> awm.isAdReady("Full_Ad_Video"), 10000));
        AdContext cached = AdWaterfallManager.cacheEntries.get("Full_Ad_Video");
        assertEquals("src-109", cached.sourceInfo.getId());
        assertEquals(1, cached.retryCount);
        assertEquals(1, requests("m=S adLocationCode=Full_Ad_Video sources=3"));
        assertEquals("Full_Ad_Video", awm.pickBestSource("Full_Ad_Video"));

        final int[] loaded = {0};
        final String[] error = {null};
        awm.showInterstitial(activity, "Full_Ad_Video", "Home", new AdCallback() {
            @Override
            public void onAdLoaded() {
                loaded[0]++;
            }

            @Override
            public void onAdError(String e) {
                error[0] = e;
            }
        });
        // dismissed -> the caller moves on once; the paid event reports ad_show; the placement
        // loads again into a fresh context, from the sources already fetched
        assertTrue(TestSupport.waitFor(() -> loaded[0] == 1
                && requests("m=RP event=ad_show sourceType=FULL_SCREEN_VIDEO codeId=unit-full-video-1 ") == 1
                && awm.isAdReady("Full_Ad_Video"), 10000));
        assertNull(error[0]);
        assertEquals(1, loaded[0]);
        assertNotSame(cached, AdWaterfallManager.cacheEntries.get("Full_Ad_Video"));
        assertEquals(1, requests("m=S adLocationCode=Full_Ad_Video "));
    }

    @Test
    public void bannerShownLandsInContainer() {
        awm.loadBanner(activity, "Banner_Ad_Big", "Home", null);
        assertTrue(TestSupport.waitFor(() -> awm.isAdReady("Banner_Ad_Big"), 10000));
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        final AdView[] ready = {null};
        final int[] clicks = {0};
        awm.showBanner(activity, container, awm.pickBestSource("Banner_Ad_Big"), "Home", new AdCallback() {
            @Override
            public void onAdViewReady(AdView adView) {
                ready[0] = adView;
            }

            @Override
            public void onAdClicked() {
                clicks[0]++;
            }
        });
        assertSame(container, ready[0].getParent());
        assertEquals(1, container.getChildCount());
        // attached -> paid event -> ad_show, and the banner placement loads again
        assertTrue(TestSupport.waitFor(() -> requests("m=RP event=ad_show sourceType=BANNER codeId=unit-banner-big-1 ") == 1
                && awm.isAdReady("Banner_Ad_Big"), 10000));
        // the caller hears the first tap once
        ready[0].performClick();
        assertEquals(1, clicks[0]);
    }

    /** A banner is cached by the time the provider says it is ready, so the ready handler can show it. */
    @Test
    public void bannerReadyHandlerShowsIt() {
        final AdContext ctx = new AdContext();
        ctx.networkName = "Banner_Ad_Small";
        ctx.adId = "unit-banner-small-1";
        ctx.sourceInfo = new SourceInfo();
        ctx.activity = activity;
        ctx.container = new FrameLayout(activity);
        final AdCacheManager provider = AdCacheManager.getInstance();
        provider.loadBanner(ctx, new AdListener() {
            @Override
            public void onAdReady(AdContext c) {
                provider.showBanner(c, null);
            }

            @Override
            public void onAdLoaded(AdContext c) {
            }

            @Override
            public void onAdFailed(AdContext c) {
            }
        });
        assertTrue(TestSupport.waitFor(() -> ctx.container.getChildCount() == 1, 5000));
    }

    /** A tap on the banner a page shows sends one ad_click and counts the click. */
    @Test
    public void bannerTapOnAPageReportsOneClick() {
        awm.loadBanner(activity, "Banner_Ad_Big", "Home", null);
        assertTrue(TestSupport.waitFor(() -> awm.isAdReady("Banner_Ad_Big"), 10000));
        BingoSecurityActivity page = Robolectric.buildActivity(BingoSecurityActivity.class).setup().get();
        assertSame(page.bannerContainer, page.bannerAd.getParent());
        page.bannerAd.performClick();
        assertTrue(TestSupport.waitFor(() -> requests("m=RP event=ad_click sourceType=BANNER codeId=unit-banner-big-1 ") == 1, 5000));
        assertEquals(1, KvStore.getInt("TOTAL_CLICK", 0));
    }

    /** A waterfall whose sources all fail backs off 4 s, then 8 s; a retry within the wait is dropped. */
    @Test
    public void failedWaterfallBacksOff() {
        final String key = "Full_Video_Ads_All";
        // sources as if already fetched for this location (cached per connection state); none fills
        String sources = "{\"sourceInfoList\":["
                + "{\"id\":\"nofill-1\",\"platformType\":\"Admob\",\"sourceType\":\"FULL_SCREEN_VIDEO\",\"codeId\":\"unit-all-1-nofill\",\"ecpm\":2.5},"
                + "{\"id\":\"nofill-2\",\"platformType\":\"Admob\",\"sourceType\":\"FULL_SCREEN_VIDEO\",\"codeId\":\"unit-all-2-nofill\",\"ecpm\":0.8}],"
                + "\"target\":{\"adLocationCode\":\"" + key + "\"}}";
        AdWaterfallManager.jsonCache.put(key, sources);
        AdWaterfallManager.responseCache.put(key, sources);
        final List<String> errors = new ArrayList<>();
        AdCallback callback = new AdCallback() {
            @Override
            public void onAdError(String e) {
                errors.add(e);
            }
        };
        String failReport = "m=RP event=ad_request_fail sourceType=FULL_SCREEN_VIDEO codeId=unit-all-2-nofill ";

        long[] agesMs = {0, 0, 5000, 6000, 9000};
        int[] expectedFailures = {1, 1, 2, 2, 3};
        for (int i = 0; i < agesMs.length; i++) {
            if (agesMs[i] > 0) {
                // as if the last failure were that long ago
                AdWaterfallManager.lastFailTimes.put(key, System.currentTimeMillis() - agesMs[i]);
            }
            awm.loadInterstitial(activity, key, "Home", callback);
            final int n = expectedFailures[i];
            assertTrue("attempt " + i, TestSupport.waitFor(() -> requests(failReport) == n, 5000));
            TestSupport.waitFor(() -> errors.size() > n, 1000);
            assertEquals("attempt " + i, n, errors.size());
            assertEquals(key + " waterfall request failed", errors.get(n - 1));
            assertEquals("attempt " + i, n, (int) AdWaterfallManager.retryCounts.get(key));
        }
        assertFalse(awm.isAdReady(key));
    }

    @Test
    public void adDisabledLoadAnswersInvalidAdClick() {
        KvStore.putBoolean("AD_DISABLED", true);
        final String[] error = {null};
        awm.loadBanner(activity, "Banner_Ad_Big", "Home", new AdCallback() {
            @Override
            public void onAdError(String e) {
                error[0] = e;
            }
        });
        assertEquals("INVALID_AD_CLICK", error[0]);
        TestSupport.waitFor(() -> false, 1000);
        assertEquals(0, requests("m=S adLocationCode=Banner_Ad_Big "));
        assertFalse(awm.isAdReady("Banner_Ad_Big"));
    }
}
