/*
 * Checks VpnManager's rules on the shared singleton: which event names the exclude list blocks,
 * how request secrets and common parameters are built, which icon set is picked, when invalid
 * traffic turns ads off, when an impression activates the eCPM rule, when ad-host DNS failures
 * block a node's IP, and how init resets daily counters. Each test sets up and checks state
 * through KvStore directly. tearDown clears the connection flag and current node so that no test
 * inherits a connection.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.TestSupport;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.android.gms.ads.AdValue;
import io.reactivex.disposables.Disposable;

/** The manager's own rules, on the state BingoProxy.onCreate -> VpnManager.init leaves. */
@RunWith(RobolectricTestRunner.class)
public class VpnManagerRulesTest {

    private VpnManager manager;

    @Before
    public void setUp() {
        // Fetching the application first ensures it is created before the singleton is taken.
        RuntimeEnvironment.getApplication();
        // The reports some rules send go to the backend stand-in, never to an outside host.
        TestSupport.backend();
        manager = VpnManager.getInstance();
    }

    @After
    public void tearDown() {
        // Tests switch the singleton to connected and give it a node; both are cleared so later
        // tests start disconnected.
        manager.setConnected(false);
        manager.currentNode = null;
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest non-negative, and %032x pads it to 32 lowercase hex digits,
        // because BigInteger drops leading zero bytes.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void excludeListBlocksExactNamesAndPrefixes() {
        assertTrue(manager.isAllowed("debug_vpn_error"));
        // The list is split on "|". An entry ending in "*" blocks every name with that prefix,
        // including "debug_" itself; other entries match only the exact name, so "app_home_2"
        // passes.
        KvStore.putString("exclude", "app_home|debug_*");
        assertFalse(manager.isAllowed("app_home"));
        assertTrue(manager.isAllowed("app_home_2"));
        assertFalse(manager.isAllowed("debug_vpn_error"));
        assertFalse(manager.isAllowed("debug_"));
        assertTrue(manager.isAllowed("ad_show"));
    }

    @Test
    public void secretAndCommonParams() throws Exception {
        // BingoProxy's app code is "bingoproxy"; no user id yet.
        assertEquals(md5("BINGOPROXY1000AB"), VpnManager.buildSecret(1000, "ab"));
        // Once set, the user id is put in front of the rest: "u7x" + "bingoproxy" + 1000 + "ab",
        // upper-cased, gives U7XBINGOPROXY1000AB.
        manager.setUserId("u7x");
        assertEquals(md5("U7OIKJLZOMFVC6801BV"), VpnManager.buildSecret(1000, "ab"));

        // With null, sessionId comes from KvStore, while a non-null argument replaces it. The
        // secret in the map must match one rebuilt from the map's own requestTime and requestId.
        Map<String, Object> common = VpnManager.buildCommonParams(null);
        assertEquals(KvStore.getString("sessionId", "none"), common.get("sessionId"));
        assertEquals("u7x", common.get("userId"));
        assertEquals(VpnManager.buildSecret((Long) common.get("requestTime"), (String) common.get("requestId")),
                common.get("secret"));
        assertEquals("P1_home", VpnManager.buildCommonParams("P1_home").get("sessionId"));
    }

    @Test
    public void iconSetsComeInOrderThenConnectedOrARandomDisconnectedTitle() {
        // Index 2 is the set number; 0, 1 and 3 are the title, subtitle and drawable. Traced here:
        // with no weights, "" gives set 1 and "SPEED_WEIGHT" gives 2; with speed and location
        // weights at 1, "" gives 3, and adding security gives 4.
        assertEquals(1, manager.pickIconSet("")[2]);
        assertEquals(2, manager.pickIconSet("SPEED_WEIGHT")[2]);
        KvStore.putInt("SPEED_WEIGHT", 1);
        KvStore.putInt("LOCATION_WEIGHT", 1);
        assertEquals(3, manager.pickIconSet("")[2]);
        KvStore.putInt("SECURITY_WEIGHT", 1);
        assertEquals(4, manager.pickIconSet("")[2]);

        // While disconnected, GAME_WEIGHT gives set 6 with a fixed subtitle and drawable. Over 100
        // draws the titles seen must be exactly dis1 and dis3.
        Set<Integer> titles = new HashSet<>();
        for (int i = 0; i < 100; i++) {
            int[] set = manager.pickIconSet("GAME_WEIGHT");
            assertEquals(6, set[2]);
            assertEquals(R.string.dis2, set[1]);
            assertEquals(R.drawable.train3, set[3]);
            titles.add(set[0]);
        }
        Set<Integer> both = new HashSet<>();
        both.add(R.string.dis1);
        both.add(R.string.dis3);
        assertEquals(both, titles);

        manager.setConnected(true);
        int[] connected = manager.pickIconSet("GAME_WEIGHT");
        assertEquals(5, connected[2]);
        assertEquals(R.string.con1, connected[0]);
    }

    @Test
    public void invalidTrafficDisablesAdsOnlyAtTenClicksAndFortyPercent() {
        // The check first counts a click: 9 becomes 10, and 10 of 30 shows is about 33%, below
        // 40%, so ads stay on. Then 8 becomes 9, which is under ten clicks even at 90%. Then 9
        // becomes 10 of 20, which is 50%, so ads are disabled.
        KvStore.putInt("TOTAL_CLICK", 9);
        KvStore.putInt("TOTAL_SHOW", 30);
        manager.checkInvalidTraffic();
        assertEquals(10, KvStore.getInt("TOTAL_CLICK", 0));
        assertFalse(KvStore.getBoolean("AD_DISABLED", false));

        KvStore.putInt("TOTAL_CLICK", 8);
        KvStore.putInt("TOTAL_SHOW", 10);
        manager.checkInvalidTraffic();
        assertFalse(KvStore.getBoolean("AD_DISABLED", false));

        KvStore.putInt("TOTAL_CLICK", 9);
        KvStore.putInt("TOTAL_SHOW", 20);
        manager.checkInvalidTraffic();
        assertTrue(KvStore.getBoolean("AD_DISABLED", false));
    }

    @Test
    public void impressionsCountAndActivateTheRuleByOperator() {
        // Default rule: eCPM >= 0.1 (micros / 1000).
        manager.onAdImpression(new AdValue(50, "USD"));
        // 50 micros is 0.05, below 0.1, so the rule stays off; 100 micros is 0.1, which meets ge.
        // Each impression also adds one to TOTAL_SHOW, hence 2.
        assertFalse(KvStore.getBoolean("RULE_ACTIVE", false));
        manager.onAdImpression(new AdValue(100, "USD"));
        assertTrue(KvStore.getBoolean("RULE_ACTIVE", false));
        assertEquals(2, KvStore.getInt("TOTAL_SHOW", 0));

        // At a rule value of 2.5: 2500 micros (2.5) fails gt, and 2501 (2.501) passes it. eq
        // passes only at exactly 2.5, ge passes at 2.6, and "lt", which is not one of the three
        // operators, leaves the rule off.
        manager.setRuleValue("2.5");
        String[] operators = {"gt", "gt", "eq", "eq", "ge", "lt"};
        long[] micros = {2500, 2501, 2501, 2500, 2600, 1};
        boolean[] active = {false, true, false, true, true, false};
        for (int i = 0; i < operators.length; i++) {
            // Cleared before each case so that a true left by the previous impression can't hide
            // an expected false.
            KvStore.putBoolean("RULE_ACTIVE", false);
            manager.setRuleOperator(operators[i]);
            manager.onAdImpression(new AdValue(micros[i], "USD"));
            assertEquals(operators[i] + " " + micros[i], active[i], KvStore.getBoolean("RULE_ACTIVE", false));
        }
    }

    @Test
    public void secondAdDnsFailureBlocksTheIpAndPosts44() {
        final List<Integer> codes = new ArrayList<>();
        // Collects the codes of status events posted on the bus; the subscription is disposed in
        // finally so it ends with the test.
        Disposable sub = EventBus.getInstance().observe(StatusEvent.class)
                .subscribe(e -> codes.add(e.getCode()));
        try {
            String dns = "Unable to resolve host \"googleads.g.doubleclick.net\": No address associated with hostname";
            NodeVpnBean node = new NodeVpnBean();
            node.setIp("10.9.8.7");
            manager.setCurrentNode(node);
            // While disconnected, even an ad-host DNS failure leaves the count at 0.
            manager.handleDnsError(dns);
            assertEquals(0, KvStore.getInt("IP_ERROR_COUNT", 0));

            manager.setConnected(true);
            // Once connected, a failure for a non-ad host is ignored. The first ad-host failure
            // raises the count to 1, without an event or a blocked IP.
            manager.handleDnsError("Unable to resolve host \"example.org\": No address associated with hostname");
            manager.handleDnsError(dns);
            assertEquals(1, KvStore.getInt("IP_ERROR_COUNT", -1));
            assertTrue(codes.isEmpty());
            assertTrue(manager.getErrorIps().isEmpty());

            // The second ad-host failure posts code 44, adds the current node's IP to the error
            // list and resets the count to 0.
            manager.handleDnsError(dns);
            assertEquals(1, codes.size());
            assertEquals(44, (int) codes.get(0));
            assertTrue(manager.getErrorIps().contains("10.9.8.7"));
            assertEquals(0, KvStore.getInt("IP_ERROR_COUNT", -1));
        } finally {
            sub.dispose();
        }
    }

    @Test
    public void initResetsTheDailyCountersOncePerDay() {
        AppConfig config = new AppConfig.Builder().setAppCode("bingoproxy").setChannel("Google").build();
        int opens = KvStore.getInt("OPEN_TIMES", 0);
        String session = KvStore.getString("sessionId", "");
        KvStore.putInt("TOTAL_SHOW", 5);
        KvStore.putInt("TOTAL_CLICK", 3);
        KvStore.putInt("GAME_WEIGHT", 1);

        // Same day: a new session and one more open, counters kept.
        manager.init(RuntimeEnvironment.getApplication(), config);
        assertEquals(opens + 1, KvStore.getInt("OPEN_TIMES", 0));
        assertFalse(session.equals(KvStore.getString("sessionId", "")));
        assertEquals(5, KvStore.getInt("TOTAL_SHOW", 0));
        assertEquals(3, KvStore.getInt("TOTAL_CLICK", 0));

        // Another day: shows, clicks and weights start over.
        KvStore.putLong("DAY_OF_YEAR", StringUtils.currentDayOfYear() % 366 + 1);
        // The stored day is set to the next day number, wrapping 366 to 1 (for example 45 becomes
        // 46), so init sees a new day.
        manager.init(RuntimeEnvironment.getApplication(), config);
        assertEquals(0, KvStore.getInt("TOTAL_SHOW", -1));
        assertEquals(0, KvStore.getInt("TOTAL_CLICK", -1));
        assertEquals(0, KvStore.getInt("GAME_WEIGHT", -1));
        // The daily reset also sets TOTAL_TIME to 7200 and stores today's day number, so a third
        // init on the same day would keep the counters.
        assertEquals(7200, KvStore.getInt("TOTAL_TIME", 0));
        assertEquals(StringUtils.currentDayOfYear(), KvStore.getLong("DAY_OF_YEAR", 0));
    }
}
