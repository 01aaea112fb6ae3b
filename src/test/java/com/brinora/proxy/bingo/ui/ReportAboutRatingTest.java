package com.brinora.proxy.bingo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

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
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.support.StatusEvent;
import app.support.EventBus;
import app.support.KvStore;
import app.support.VpnManager;
import io.reactivex.disposables.Disposable;

/** The report, about and web pages, and Home's rating dialog, through their own code. */
@RunWith(RobolectricTestRunner.class)
public class ReportAboutRatingTest {

    private Application app;
    /**
     * StatusEvent codes posted during a test, filled by the subscription made in setUp.
     */
    private final List<Integer> events = new ArrayList<>();
    private Disposable sub;

    @Before
    public void setUp() {
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        sub = EventBus.getInstance().observe(StatusEvent.class).subscribe(e -> events.add(e.getCode()));
        VpnManager.getInstance().setConnected(false);
    }

    @After
    public void tearDown() {
        sub.dispose();
        VpnManager.getInstance().setConnected(false);
        VpnManager.getInstance().stopTimer();
    }

    /**
     * A report intent whose node has only country and city set; the page is expected to show them
     * as "US New York".
     */
    private Intent report() {
        NodeVpnBean node = new NodeVpnBean();
        node.setCountry("US");
        node.setCity("New York");
        return new Intent(app, BingoReportActivity.class).putExtra("NODE", node);
    }

    /**
     * Runs every main-looper task due within ms of its clock; page timers and posted work run only
     * through this.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void reportTimerAdvancesWhileConnected() {
        // Connected, with the duration clock started, so the page has elapsed time to show.
        VpnManager.getInstance().setConnected(true);
        VpnManager.getInstance().startDuration();
        Intent in = report();
        ActivityController<BingoReportActivity> c = Robolectric.buildActivity(BingoReportActivity.class, in).setup();
        BingoReportActivity page = c.get();
        String first = page.timerText.getText().toString();
        // 3.4 s of looper time: the text must have moved on but still be under ten seconds, for
        // example 00:00:00 to 00:00:03. A string comparison works because the format has a fixed
        // width.
        idle(3400);
        String later = page.timerText.getText().toString();

        assertTrue(first + " -> " + later, later.compareTo(first) > 0 && later.startsWith("00:00:0"));
        assertEquals("US New York", page.locationText.getText().toString());

        // Left (home button) and back again: the time keeps running.
        c.pause().stop();
        // 2.3 s pass while the page is stopped and 2.3 s more after it returns; the text must
        // still have grown, so leaving neither froze nor reset the elapsed time.
        idle(2300);
        c.restart().start().resume();
        idle(2300);
        String back = page.timerText.getText().toString();
        assertTrue(later + " -> " + back, back.compareTo(later) > 0);
    }

    @Test
    public void reportWhenDisconnectedAsksToReconnectAndWithoutNodeCloses() throws Exception {
        Intent in = report();
        BingoReportActivity page = Robolectric.buildActivity(BingoReportActivity.class, in).setup().get();
        // Disconnected, the subtitle shows the connection-lost string.
        assertEquals(app.getString(R.string.bingo_connectionLost), page.subtitleText.getText().toString());
        Thread.sleep(510);
        // Cleared so that code 66 below can only come from the tap on the action panel.
        events.clear();
        page.findViewById(R.id.action_panel).performClick();
        assertTrue(TestSupport.waitFor(page::isFinishing, 5000));
        // The page finishes with V_AD "reconnect" in its result.
        assertEquals("reconnect", shadowOf(page).getResultIntent().getStringExtra("V_AD"));
        assertTrue(events.contains(66));

        // Without a NODE extra the page finishes at once, with PAGE "ResultPage" in its result.
        BingoReportActivity empty = Robolectric.buildActivity(BingoReportActivity.class).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("ResultPage", shadowOf(empty).getResultIntent().getStringExtra("PAGE"));
    }

    @Test
    public void aboutOpensWebPageWithType() throws Exception {
        BingoAboutUsActivity about = Robolectric.buildActivity(BingoAboutUsActivity.class).setup().get();
        assertTrue(about.versionView.getText().toString().endsWith(":1.1.3"));
        Thread.sleep(510);
        // The privacy policy opens the web page with TYPE 1 and the user agreement with TYPE 0;
        // each nextStarted call removes the start it returns.
        about.privacyPolicyView.performClick();
        Intent web = nextStarted();
        assertEquals(BingoWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(1, web.getIntExtra("TYPE", -1));
        Thread.sleep(510);
        about.userAgreementView.performClick();
        assertEquals(0, nextStarted().getIntExtra("TYPE", -1));
    }

    @Test
    public void webPageHandsChooserResultToItsCallback() {
        // TYPE 1 decides what the page loads; the test compares the action bar title with the
        // string under that raw resource id, and the loaded URL with the page's own url field.
        Intent in = new Intent(app, BingoWebViewActivity.class).putExtra("TYPE", 1);
        BingoWebViewActivity page = Robolectric.buildActivity(BingoWebViewActivity.class, in).setup().get();
        assertEquals(app.getString(2131820615), page.getSupportActionBar().getTitle().toString());
        WebView webView = page.webView;
        assertEquals(page.url, shadowOf(webView).getLastLoadedUrl());

        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        // Calls the page's chrome client as a file input in the page would; the page must then
        // start a chooser for a result.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/1");
        // Feeding a result back to the chooser must reach the callback exactly once, as an array
        // whose first element is the picked uri.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, picked.size());
        assertEquals(file, picked.get(0)[0]);
    }

    @Test
    public void ratingFiveStarsByOrganicUserOpensStoreAndFourCloses() {
        // Both values are stored before Home is built; the five-star store link is expected for a
        // user whose NETWORK reads organic.
        KvStore.putBoolean("FIRST_IN", false);
        KvStore.putString("NETWORK", "organic"); // as the install referrer writes it
        BingoHomeActivity home = Robolectric.buildActivity(BingoHomeActivity.class).setup().get();

        // Four stars closes the dialog and opens nothing.
        rate(home, 4f);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("Dialog"));
        assertNull(nextStarted());

        // Five stars opens the app's store listing through a market: link and also closes the
        // dialog.
        rate(home, 5f);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brinora.proxy.bingo", store.getDataString());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("Dialog"));
    }

    /**
     * Selects the drawer's rating item, idles so the dialog fragment is added, then clears earlier
     * starts so only what the rating causes is seen; the last idle lets the dialog react to the
     * stars.
     */
    private void rate(BingoHomeActivity home, float stars) {
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.nav_rating));
        idle(100);
        Fragment dialog = home.getSupportFragmentManager().findFragmentByTag("Dialog");
        assertNotNull(dialog);
        shadowOf(app).clearNextStartedActivities();
        ((RatingBar) dialog.getView().findViewById(R.id.rating_bar)).setRating(stars);
        idle(100);
    }
}
