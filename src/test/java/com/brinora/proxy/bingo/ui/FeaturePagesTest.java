package com.brinora.proxy.bingo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;


import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.TestSupport;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.StatusEvent;
import app.support.EventBus;
import app.support.KvStore;
import app.support.VpnManager;
import io.reactivex.disposables.Disposable;

/** The feature pages Home opens, each driven through its own code. */
@RunWith(RobolectricTestRunner.class)
public class FeaturePagesTest {

    private Application app;
    /**
     * Codes of the StatusEvents posted while a test runs, in order; a test clears it just before
     * the step whose event it checks.
     */
    private final List<Integer> events = new ArrayList<>();
    /**
     * The event-bus subscription; it is disposed in tearDown so the list stops growing once the
     * test is over.
     */
    private Disposable sub;
    /**
     * The singleton's nodes as found before the test; tearDown restores them so a node set by one
     * test does not carry into the next.
     */
    private NodeVpnBean current;
    private NodeVpnBean manual;

    @Before
    public void setUp() {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        sub = EventBus.getInstance().observe(StatusEvent.class).subscribe(e -> events.add(e.getCode()));
        // Each test starts disconnected whatever an earlier one left; the pages read this state
        // when they are created.
        VpnManager.getInstance().setConnected(false);
        current = VpnManager.getInstance().getCurrentNode();
        manual = VpnManager.getInstance().getManualNode();
    }

    @After
    public void tearDown() {
        sub.dispose();
        VpnManager.getInstance().setConnected(false);
        VpnManager.getInstance().stopTimer();
        VpnManager.getInstance().currentNode = current;
        VpnManager.getInstance().setManualNode(manual);
    }

    /**
     * A fixed node with real coordinates; the location page trims 40.7127753 and -74.0059728 to
     * five decimals, 40.71277 and -74.00597, as the location test expects.
     */
    private static NodeVpnBean node(String country, String city) {
        NodeVpnBean node = new NodeVpnBean();
        node.setCountry(country);
        node.setCity(city);
        node.setRegion("NY");
        node.setIp("127.0.0.1");
        node.setLatitude(40.7127753);
        node.setLongitude(-74.0059728);
        node.setPing(23.5f);
        return node;
    }

    /**
     * Removes and returns the oldest activity start recorded on the application since the last pop
     * or clear; null when there is none.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Writes the four counters a feature card reads to choose its next page; opening a feature
     * page sets that page's own counter to 1, as the tests below check.
     */
    private static void weights(int speed, int location, int security, int game) {
        KvStore.putInt("SPEED_WEIGHT", speed);
        KvStore.putInt("LOCATION_WEIGHT", location);
        KvStore.putInt("SECURITY_WEIGHT", security);
        KvStore.putInt("GAME_WEIGHT", game);
    }

    @Test
    public void speedTestResultShowsSpeedFromPage() {
        // The result page takes its location from the manual node and shows it as country-city.
        VpnManager.getInstance().setManualNode(node("US", "New York"));
        Intent in = new Intent(app, BingoSeedTestActivity.class).putExtra("PAGE", 6.3);
        BingoSeedTestActivity page = Robolectric.buildActivity(BingoSeedTestActivity.class, in).setup().get();

        assertEquals("6.3", page.pageText.getText().toString().split(" ")[0]);
        // Worked example for the bounds: 6.3 × 0.80 = 5.04 and 6.3 × 0.95 = 5.985, which truncate
        // to 5.0 and 5.9.
        double speed = Double.parseDouble(page.speedText.getText().toString().split(" ")[0]);
        // 80 % to 95 % of 6.3, truncated to one decimal (6.3 itself must not read 6.2)
        assertTrue("speed " + speed, speed >= 5.0 && speed <= 5.9);
        assertEquals("US-New York", page.locationText.getText().toString());
    }

    @Test
    public void speedTestMidDownloadsAndOpensResultWithMeasuredSpeed() throws Exception {
        // Clears the static report left by any earlier run, so the loop below can only see this
        // page's download.
        BingoSpeedTestMidActivity.sLastReport = null;
        BingoSpeedTestMidActivity mid = Robolectric.buildActivity(BingoSpeedTestMidActivity.class).setup().get();
        // Opening the gate page alone already set the speed counter.
        assertEquals(1, KvStore.getInt("SPEED_WEIGHT", 0));
        // The deadline is 15 s of real time, checked every 50 ms; the main looper is not advanced
        // here, so the page's own timer cannot fire while the download runs.
        long end = System.currentTimeMillis() + 15000;
        // the download runs on real threads: let it complete before the page's 7 s (looper time) pass
        while ((BingoSpeedTestMidActivity.getLastReport() == null
                || BingoSpeedTestMidActivity.getLastReport().getProgressPercent() < 100f)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull("no speed-test report", BingoSpeedTestMidActivity.getLastReport());
        assertEquals(100f, BingoSpeedTestMidActivity.getLastReport().getProgressPercent(), 0f);
        assertTrue(TestSupport.backend().requests().toString().contains("googlelogo_color_272x92dp.png"));

        // Only now does the looper move, letting the page's timer finish it and start the result
        // page.
        assertTrue(TestSupport.waitFor(mid::isFinishing, 10000));
        Intent next = nextStarted();
        assertEquals(BingoSeedTestActivity.class.getName(), next.getComponent().getClassName());
        // Bits per second become Mbit/s; the result page receives 4 plus that value, so a rate of
        // 2.5 Mbit/s arrives as PAGE 6.5.
        double mbits = BingoSpeedTestMidActivity.getLastReport().getTransferRateBit().doubleValue() / 1000_000;
        assertTrue("rate " + mbits, mbits > 0);
        assertEquals(4 + mbits, next.getDoubleExtra("PAGE", 0), 0.0001);
    }

    @Test
    public void locationFillsFromCurrentNodeWhenConnected() {
        // With a connection and a current node, the page fills in from that node rather than from
        // an IP lookup.
        VpnManager.getInstance().setCurrentNode(node("US", "New York"));
        VpnManager.getInstance().setConnected(true);
        BingoLocationActivity page = Robolectric.buildActivity(BingoLocationActivity.class).setup().get();

        assertEquals("US New York", page.locationText.getText().toString());
        assertTrue(page.cityText.getText().toString().endsWith(" New York"));
        assertTrue(page.regionText.getText().toString().endsWith(" NY"));
        assertTrue(page.latitudeText.getText().toString().endsWith(" 40.71277"));
        assertTrue(page.longitudeText.getText().toString().endsWith(" -74.00597"));
        assertEquals(1, KvStore.getInt("LOCATION_WEIGHT", 0));

        // Back finishes the page with PAGE naming it in the result intent.
        page.onBackPressed();
        assertEquals("Location", shadowOf(page).getResultIntent().getStringExtra("PAGE"));
    }

    @Test
    public void locationFillsFromIpLookupWhenDisconnected() {
        // Disconnected: the page looks its location up off the main thread, so the wait keeps
        // moving the looper until the answer lands; the address field then shows the loopback IP.
        BingoLocationActivity page = Robolectric.buildActivity(BingoLocationActivity.class).setup().get();

        assertTrue(TestSupport.waitFor(() -> page.cityText.getText().toString().endsWith(" Toronto"), 10000));
        assertEquals("127.0.0.1", page.locationText.getText().toString());
        assertTrue(page.countryText.getText().toString().endsWith(" Canada"));
        assertTrue(page.latitudeText.getText().toString(), page.latitudeText.getText().toString().endsWith(" 43.6532"));
        assertTrue(page.longitudeText.getText().toString().endsWith(" -79.3832"));
    }

    @Test
    public void securityShowsNetworkText() {
        // A shadow Wi-Fi connection gives the page fixed data, and the test expects it to print a
        // -50 dBm signal as 100% and a 54 Mbit/s link as 54MB/s.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setRssi(-50);
        shadowOf(info).setLinkSpeed(54);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        BingoSecurityActivity page = Robolectric.buildActivity(BingoSecurityActivity.class).setup().get();

        // The page separates six values with blank lines: name, signal, security, speed, IP and
        // hardware address. The last two depend on the host, so only their format is checked.
        String[] lines = page.networkInfoText.getText().toString().split("\n\n");
        assertTrue(lines[0], lines[0].contains("HomeNet"));
        assertEquals("100%", lines[1]);
        assertEquals("WPA", lines[2]);
        assertEquals("54MB/s", lines[3]);
        assertTrue(lines[4], lines[4].matches("\\d+\\.\\d+\\.\\d+\\.\\d+|N/A"));
        assertTrue(lines[5], lines[5].matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals(1, KvStore.getInt("SECURITY_WEIGHT", 0));
    }

    @Test
    public void gatePagesDestroyedBeforeTheirCountdownEndsOpenNothing() {
        // Both gate pages count down before opening their feature, and destroying one first must
        // keep its countdown from starting anything.
        for (Class<? extends Activity> gate : Arrays.asList(BingoGameMidActivity.class, BingoSecurityMidActivity.class)) {
            Robolectric.buildActivity(gate).setup().pause().stop().destroy();
            // Drops the starts made while building the page, so only a start fired after destroy
            // could be found.
            shadowOf(app).clearNextStartedActivities();
            // Eight seconds of looper time lets any countdown that was not cancelled fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertNull(gate.getSimpleName(), nextStarted());
        }
    }

    /** Clicks the card button of a fresh page and returns the page. */
    private <T extends Activity> T clickCard(Class<T> type, int buttonId) {
        T page = Robolectric.buildActivity(type).setup().get();
        // Clearing before the click makes the next start found the one the card opened; every card
        // click must also finish its page.
        shadowOf(app).clearNextStartedActivities();
        page.findViewById(buttonId).performClick();
        assertTrue(page.isFinishing());
        return page;
    }

    private void assertOpened(Class<?> expected) {
        assertEquals(expected.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void featureCardOpensTheFeatureItsCodeNames() {
        // The pairs below fix which gate each page's card opens for each set of counters; with
        // weights(1,1,0,1) only security is still 0, and with weights(1,1,1,0) only game is.
        weights(0, 0, 0, 0);
        clickCard(BingoSeedTestActivity.class, R.id.statusText);
        assertOpened(BingoLocationMidActivity.class);
        clickCard(BingoSecurityActivity.class, R.id.tv_action_button);
        assertOpened(BingoSpeedTestMidActivity.class);
        weights(1, 1, 0, 1);
        clickCard(BingoLocationActivity.class, R.id.tv_speedtest_speed);
        assertOpened(BingoSecurityMidActivity.class);
        weights(1, 1, 1, 0);
        clickCard(BingoSecurityActivity.class, R.id.tv_action_button);
        assertOpened(BingoGameMidActivity.class);
        // With every counter set and a connection up, the card leads to the node list instead of a
        // gate.
        weights(1, 1, 1, 1);
        VpnManager.getInstance().setConnected(true);
        clickCard(BingoGameActivity.class, R.id.playText);
        assertOpened(BingoNodeListActivity.class);

        VpnManager.getInstance().setConnected(false);
        // Cleared so that code 66 can only come from the click below; disconnected, the game card
        // instead finishes with V_AD "6" and PAGE "Game" in its result.
        events.clear();
        BingoGameActivity game = clickCard(BingoGameActivity.class, R.id.playText);
        assertEquals("6", shadowOf(game).getResultIntent().getStringExtra("V_AD"));
        assertEquals("Game", shadowOf(game).getResultIntent().getStringExtra("PAGE"));
        assertTrue(events.contains(66));
    }
}
