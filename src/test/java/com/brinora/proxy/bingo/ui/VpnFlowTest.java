/*
 * Drives the app's VPN flow under Robolectric: loading nodes through VpnManager, Home's connect
 * button, the BingoLaunchVPN consent step, OpenVPNService starts, the report and
 * disconnect-confirm activities, and the server list. setUp resets VpnManager's static node and
 * session state and routes Home's bindService to the binder of an OpenVPNService that Robolectric
 * builds. It also registers a listener that appends each reported state name to states. The
 * helpers act for the host: they pull started activity and service intents from the application's
 * shadow queues, answer consent and start the service by hand. Tests then check the states
 * sequence, extras of started intents and KvStore values, waiting in real time.
 */
package com.brinora.proxy.bingo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.TestSupport;
import com.brinora.proxy.bingo.net.response.NodeVpnBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.vpp.open.core.IOpenVPNService;
import org.vpp.open.core.OpenVPNService;
import org.vpp.open.core.VpnProfileHelper;
import org.vpp.open.core.VpnStateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.support.StatusEvent;
import app.support.EventBus;
import app.support.KvStore;
import app.support.VpnManager;
import dialog.NodeAdapter;
import io.reactivex.disposables.Disposable;
import status.ConnectionLevel;

/**
 * The node list, connect and disconnect from Home, server picking, CONNECTRETRY and a
 * config that fails to parse, on the engine stand-in against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds state names in the order they are reported. Tests read the last entry to see where a
     * session ended. JUnit makes a new instance for each test, so the list starts empty every
     * time.
     */
    private final List<String> states = new ArrayList<>();
    private final VpnStateHelper.StateListener recorder = new VpnStateHelper.StateListener() {
        @Override
        public void updateState(String state, String msg, int resId, ConnectionLevel level, Intent intent) {
            states.add(state);
        }

        @Override
        public void onLog(String msg) {
        }
    };
    /**
     * Only controllers added here are paused, stopped and destroyed after each test, in that
     * lifecycle order.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the double-tap guard counts real time: let the last test's tap age past it
        Thread.sleep(600);
        TestSupport.backend();
        // statics outlive a test: start from no nodes, no session
        VpnManager vm = VpnManager.getInstance();
        VpnManager.nodeList.clear();
        vm.currentNode = vm.manualNode = vm.bestNode = null;
        vm.setConnected(false);
        // the host's part: Home's bind reaches the service's binder
        Intent bind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        OpenVPNService service = Robolectric.setupService(OpenVPNService.class);
        // Calls stopVpn(false) through the same interface type Home gets. This happens before
        // register(recorder), so any states it reports synchronously stay out of states.
        IOpenVPNService.Stub.asInterface(service.onBind(bind)).stopVpn(false);
        // A bindService call with an intent matching bind (this action and component) now connects
        // to this service's binder. If Home binds with any other intent, vpnService stays null and
        // startHome fails.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), service.onBind(bind));
        VpnStateHelper.register(recorder);
    }

    @After
    public void tearDown() {
        // VpnStateHelper.register is a static call. Unregistering here keeps this recorder from
        // receiving states reported in later tests.
        VpnStateHelper.unregister(recorder);
        for (ActivityController<?> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    /** Fetches and pings the list as Home and the server list do; returns what the listener got. */
    private List<NodeVpnBean> loadNodes() {
        // The AtomicReference carries the result out of the callback, which arrives
        // asynchronously. The copy keeps later changes to the list passed in out of the returned
        // value.
        AtomicReference<List<NodeVpnBean>> got = new AtomicReference<>();
        VpnManager.getInstance().refreshNodeList(nodes -> got.set(new ArrayList<>(nodes)));
        // If the callback is not seen within 15000 ms of real time, the calling test fails here.
        assertTrue("node list loaded", TestSupport.waitFor(() -> got.get() != null, 15000));
        return got.get();
    }

    private BingoHomeActivity startHome() {
        // Loading first means VpnManager already holds the nodes and a current node when Home is
        // created.
        loadNodes();
        KvStore.putBoolean("FIRST_IN", false);
        ActivityController<BingoHomeActivity> c = Robolectric.buildActivity(BingoHomeActivity.class).setup();
        controllers.add(c);
        // The result of this wait is ignored; the assertion below reports a missing binding with
        // its own message.
        TestSupport.waitFor(() -> c.get().vpnService != null, 2000);
        assertNotNull("Home bound the engine", c.get().vpnService);
        return c.get();
    }

    /** Takes started activities until one of the class comes up (null if none within realMs). */
    private Intent nextStarted(Class<?> cls, long realMs) {
        // The lambda needs effectively final locals, so a one-element array hands the match out.
        Intent[] found = new Intent[1];
        TestSupport.waitFor(() -> {
            // Checking found[0] first stops the drain right after a match, so intents started
            // later stay queued for the next call. Intents of other classes taken before the match
            // are dropped. Example: with the queue [BingoReportActivity, BingoLaunchVPN] and cls
            // BingoLaunchVPN, the report is dropped and the launcher intent is returned.
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                boolean match = i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName());
                found[0] = match ? i : null;
            }
            return found[0] != null;
        }, realMs);
        return found[0];
    }

    /** Takes started services (Home's bind shows up here too) until a start with a profile. */
    private Intent nextStartedService() {
        Intent i;
        // This method does not wait. It drains what is already queued, drops intents without
        // EXTRA_PROFILE_UUID and returns null once the queue is empty. Callers use it right after
        // the consent answer, or to check that no start was queued.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.hasExtra(OpenVPNService.EXTRA_PROFILE_UUID)) {
                return i;
            }
        }
        return null;
    }

    /** The IP of the profile a launcher intent names. */
    private static String ipOf(Intent launch) {
        return VpnProfileHelper.getProfileByUUID(launch.getStringExtra(BingoLaunchVPN.EXTRA_KEY)).mServerName;
    }

    /** The host's part of a start: the consent answer and the service start. Returns the node IP. */
    private String consentAndStart(Intent launch) {
        BingoLaunchVPN launcher = Robolectric.buildActivity(BingoLaunchVPN.class, launch).setup().get();
        // The launcher's consent request is a startActivityForResult. This line takes its intent,
        // and the next answers it with RESULT_OK, as an accepting user would.
        Intent consent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        shadowOf(launcher).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = nextStartedService();
        assertNotNull("consent starts the engine", start);
        // The queued start intent is delivered to a new service instance with flags 0 and start id
        // 1.
        Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1);
        // The IP comes from the profile the launch intent names, not from the service.
        return ipOf(launch);
    }

    /** Opens the server list and taps a row; returns the list. */
    private BingoNodeListActivity pick(int row) {
        ActivityController<BingoNodeListActivity> c = Robolectric.buildActivity(BingoNodeListActivity.class).setup();
        controllers.add(c);
        // Because the condition never holds, waitFor runs its whole 300 ms. This gives the list
        // time to lay out its rows; findViewHolderForAdapterPosition gives null for a row that is
        // not laid out.
        TestSupport.waitFor(() -> false, 300);
        c.get().recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        return c.get();
    }

    @Test
    public void fetchedListIsPingedAndAReachableUsNodeIsPicked() {
        List<NodeVpnBean> nodes = loadNodes();
        // The backend data gives six nodes. A positive ping on each shows the list was pinged
        // before the callback.
        assertEquals(6, nodes.size());
        for (NodeVpnBean n : nodes) {
            assertTrue(n.getIp() + " pinged", n.getPingFloat() > 0);
        }
        assertEquals("US first", "US", nodes.get(1).getCountry());
        NodeVpnBean current = VpnManager.getInstance().getCurrentNode();
        assertEquals("US", current.getCountry());
        assertTrue(current.getPingFloat() > 0);
        assertEquals(current, VpnManager.getInstance().getBestNode());
    }

    @Test
    public void connectOpensConnectedReportAndDisconnectOpensDisconnectedReport() {
        BingoHomeActivity home = startHome();
        // The IP is read before the tap so the launch and both reports can be checked against the
        // same node.
        String ip = VpnManager.getInstance().getCurrentNode().getIp();
        home.findViewById(R.id.connect_container).performClick();
        assertEquals(ip, consentAndStart(nextStarted(BingoLaunchVPN.class, 10000)));

        Intent report = nextStarted(BingoReportActivity.class, 20000);
        assertNotNull("connected report", report);
        assertTrue(states.contains("CONNECTED") && VpnManager.getInstance().isConnected());
        assertEquals("CONNECTED", report.getStringExtra("STATE"));
        assertEquals(ip, ((NodeVpnBean) report.getSerializableExtra("NODE")).getIp());
        assertFalse("connect button free again", home.connecting.get());

        // past the double-tap guard; the report's timer counts the session
        TestSupport.waitFor(() -> false, 1500);
        assertTrue("DURATION runs", KvStore.getLong("DURATION", 0L) > 0);
        // A second tap on the same container while connected disconnects, and the last recorded
        // state must then be NOPROCESS.
        home.findViewById(R.id.connect_container).performClick();
        report = nextStarted(BingoReportActivity.class, 20000);
        assertNotNull("disconnected report", report);
        assertEquals("NOPROCESS", states.get(states.size() - 1));
        assertFalse(VpnManager.getInstance().isConnected());
        assertEquals("DISCONNECTED", report.getStringExtra("STATE"));
        assertEquals(ip, ((NodeVpnBean) report.getSerializableExtra("NODE")).getIp());
        // The count is read right after the disconnected report and again 1000 ms later. Equal
        // values show the timer stopped.
        long duration = KvStore.getLong("DURATION", 0L);
        TestSupport.waitFor(() -> false, 1000);
        assertEquals("DURATION stops with the session", duration, KvStore.getLong("DURATION", 0L));
    }

    @Test
    public void serverPickedInListIsConnectedAndWhileConnectedAfterTheConfirmedStop() {
        startHome();
        List<Integer> events = new ArrayList<>();
        // The subscription is kept only around pick(1), so events holds just the StatusEvent codes
        // posted while the row is tapped. Exactly one, code 66, is allowed.
        Disposable sub = EventBus.getInstance().observe(StatusEvent.class).subscribe(e -> events.add(e.getCode()));
        BingoNodeListActivity list = pick(1);
        sub.dispose();
        NodeVpnBean picked = list.nodeList.get(1);
        assertEquals(picked, VpnManager.getInstance().getCurrentNode());
        assertEquals("Home is asked to connect", Collections.singletonList(66), events);
        assertTrue(list.isFinishing());
        assertEquals("ServerList", shadowOf(list).getResultIntent().getStringExtra("PAGE"));
        assertEquals("Home connects the pick", picked.getIp(), consentAndStart(nextStarted(BingoLaunchVPN.class, 10000)));

        // connected: the stop is confirmed first, then the pick is connected
        assertTrue(TestSupport.waitFor(() -> VpnManager.getInstance().isConnected(), 3000));
        // While connected, a pick does not launch directly. It opens BingoDisconnectVPNActivity,
        // whose dialog is confirmed once that activity has bound the engine.
        list = pick(2);
        picked = list.nodeList.get(2);
        Intent confirm = nextStarted(BingoDisconnectVPNActivity.class, 3000);
        BingoDisconnectVPNActivity dc = Robolectric.buildActivity(BingoDisconnectVPNActivity.class, confirm).setup().get();
        TestSupport.waitFor(() -> dc.boundVpnService != null, 2000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.waitFor(dc::isFinishing, 1000));
        assertEquals("NOPROCESS", states.get(states.size() - 1));
        Intent launch = nextStarted(BingoLaunchVPN.class, 10000);
        assertEquals(picked, VpnManager.getInstance().getCurrentNode());
        assertEquals(picked.getIp(), ipOf(launch));
        assertEquals("every server stays in the list", 6, VpnManager.getNodeList().size());
    }

    @Test
    public void listOpenedBeforeTheNodesLoadShowsThemOnceLoaded() {
        // The list is built before any loadNodes call, while the node list is still emptied by
        // setUp. Its rows can therefore only come from a load that happens while the list is open.
        ActivityController<BingoNodeListActivity> c = Robolectric.buildActivity(BingoNodeListActivity.class).setup();
        controllers.add(c);
        NodeAdapter adapter = c.get().adapter;
        assertTrue("rows filled by the load", TestSupport.waitFor(() -> adapter.getItemCount() > 0, 15000));
        List<NodeVpnBean> expected = new ArrayList<>(VpnManager.getNodeList());
        // The expected rows are the full node list minus the current node, in list order: six
        // nodes give five rows.
        expected.remove(VpnManager.getInstance().getCurrentNode());
        assertEquals(5, expected.size());
        assertEquals(expected, adapter.nodes);
        assertEquals("every server stays in the list", 6, VpnManager.getNodeList().size());
    }

    @Test
    public void ipBlockedByConnectRetryIsSkippedByTheNextFetch() {
        BingoHomeActivity home = startHome();
        home.findViewById(R.id.connect_container).performClick();
        String blocked = consentAndStart(nextStarted(BingoLaunchVPN.class, 10000));

        // Reports CONNECTRETRY directly through VpnStateHelper, at the level for no server reply
        // yet. The app should then stop the session, fetch again and launch a connection to
        // another IP within 15000 ms.
        VpnStateHelper.updateState("CONNECTRETRY", "", 0, ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        Intent again = nextStarted(BingoLaunchVPN.class, 15000);
        assertNotNull("reconnects after the refetch", again);
        assertTrue("the old session was stopped", states.contains("NOPROCESS"));
        assertNotEquals(blocked, ipOf(again));
        assertEquals("US", VpnManager.getInstance().getCurrentNode().getCountry());
        // The whole copied list is checked, so no entry at all may carry the retried IP, not just
        // the current node.
        for (NodeVpnBean n : VpnManager.getInstance().getNodeListCopy()) {
            assertNotEquals(blocked, n.getIp());
        }
    }

    @Test
    public void configThatFailsToParseLeavesNoHalfStartedConnection() {
        BingoHomeActivity home = startHome();
        NodeVpnBean node = VpnManager.getInstance().getCurrentNode();
        // a damaged certificate closes <ca> early and opens a block that never ends
        node.setCert("-----BEGIN CERTIFICATE-----\n</ca>\n<tls-auth>");
        // Cleared first, so any manual node seen afterwards could only come from this failed
        // attempt.
        VpnManager.getInstance().setManualNode(null);
        home.findViewById(R.id.connect_container).performClick();
        // No launcher within 1000 ms and no queued service start together show that the failure
        // stopped the flow before either step.
        assertNull("nothing launched", nextStarted(BingoLaunchVPN.class, 1000));
        assertNull(nextStartedService());
        assertFalse("connect button free again", home.connecting.get());
        assertNull("the failed node is not recorded", VpnManager.getInstance().getManualNode());
        assertEquals(app.getString(R.string.bingo_server_connect_failed), ShadowToast.getTextOfLatestToast());

        node.setCert("");
        // An empty cert removes the damaged blocks. The 600 ms pause clears the double-tap guard,
        // the same span that setUp sleeps.
        TestSupport.waitFor(() -> false, 600);
        home.findViewById(R.id.connect_container).performClick();
        assertNotNull("next tap connects", nextStarted(BingoLaunchVPN.class, 10000));
    }
}
