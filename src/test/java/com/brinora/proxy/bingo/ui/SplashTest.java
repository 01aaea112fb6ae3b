package com.brinora.proxy.bingo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brinora.proxy.bingo.BingoProxy;
import com.brinora.proxy.bingo.R;
import com.brinora.proxy.bingo.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.support.KvStore;
import app.support.VpnManager;
import backend.BackendServer;

/** The app's start: Application, splash, registration, intro, retry dialog, home. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** Launches the manifest's launcher activity as the system does. */
    private static BingoOpenActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent must name BingoOpenActivity, so the manifest's launcher entry is
        // checked too; building from that intent gives the activity the MAIN and LAUNCHER intent
        // the system would send.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(intent);
        assertEquals(BingoOpenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BingoOpenActivity> c = Robolectric.buildActivity(BingoOpenActivity.class, intent);
        return c.setup().get();
    }

    /**
     * The intro state: loading layout visible and content layout gone; the start button later
     * makes the content layout visible.
     */
    private static boolean introShown(BingoOpenActivity a) {
        return a.loadingLayout.getVisibility() == View.VISIBLE && a.contentLayout.getVisibility() == View.GONE;
    }

    /**
     * Null when no fragment with the tag "Dialog" is attached.
     */
    private static Fragment dialog(BingoOpenActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("Dialog");
    }

    @Test
    public void appStartsAndRegistrationLeadsToIntro() {
        TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        // The Application ran its onCreate (the notification channels come near its end).
        assertTrue(app instanceof BingoProxy);
        // The Application stores itself in this static field during its onCreate.
        assertEquals(app, BingoProxy.instance);
        // Three channels, one for each importance.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(3, notifications.getNotificationChannels().size());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications.getNotificationChannel("channel_HighImportance").getImportance());

        BingoOpenActivity a = launch();
        // The splash shows its layout; registration runs meanwhile (it may already be answered).
        assertTrue(a.getWindow().getDecorView().isShown());
        assertNotNull(a.progressBar);
        // Registration runs on real threads, so the wait keeps moving the looper until the intro
        // appears, for up to 20 s of real time.
        assertTrue(TestSupport.waitFor(() -> introShown(a), 20000));

        String userId = VpnManager.getInstance().getUserId();
        assertFalse(userId.isEmpty());
        assertTrue(VpnManager.getInstance().getRegisterTime() > 0);
        assertTrue(TestSupport.backend().requests().toString().contains("userId=" + userId + " new="));
        // Registering does not count as agreeing; only the start button, or take-off for an
        // attributed user, sets it.
        assertFalse(VpnManager.getInstance().isAgreedPrivacy());

        // The intro: its text with the Privacy Policy link, which opens the web view; the start button.
        CharSequence text = a.messageView.getText();
        assertEquals(a.getString(R.string.intro_text), text.toString());
        ClickableSpan[] links = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals(a.getString(R.string.privacy_policy), text.subSequence(
                ((Spanned) text).getSpanStart(links[0]), ((Spanned) text).getSpanEnd(links[0])).toString());
        // Calls the span directly, as a tap on the link would.
        links[0].onClick(a.messageView);
        assertEquals(BingoWebViewActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.startButton.isShown());
        // The countdown waits for the user: no home screen on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(introShown(a));
    }

    /** Base info after registration: its exclude list holds back an event, health follows each interval. */
    @Test
    public void baseInfoExcludesItsEventsAndSendsHealthEachInterval() {
        BackendServer backend = TestSupport.backend();
        BingoOpenActivity a = launch();
        // The wait also covers base info, which stores a non-empty exclude list in KvStore.
        assertTrue(TestSupport.waitFor(() -> introShown(a) && !KvStore.getString("exclude", "").isEmpty(), 20000));
        String userId = VpnManager.getInstance().getUserId();
        assertTrue(backend.requests().contains("m=B userId=" + userId));
        assertEquals(0, count(backend, "m=RP event=health userId=" + userId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After 60 s of looper time exactly one health event must have been logged, where there
        // was none before.
        assertTrue(TestSupport.waitFor(() -> count(backend, "m=RP event=health userId=" + userId) == 1, 5000));

        // The tap sends debug_privacy_agreed (excluded), then initSdk's debug_ad_chance.
        long chances = count(backend, "m=RP event=debug_ad_chance userId=" + userId);
        a.startButton.performClick();
        assertTrue(TestSupport.waitFor(() -> count(backend, "m=RP event=debug_ad_chance userId=" + userId) > chances, 5000));
        // The rise in debug_ad_chance shows that the tap's events reached the backend, so this
        // zero comes from the exclude list and not from a lost request.
        assertEquals(0, count(backend, "m=RP event=debug_privacy_agreed userId=" + userId));
    }

    /**
     * Counts log lines equal to line as a whole, so a line for another user or event never
     * matches.
     */
    private static long count(BackendServer backend, String line) {
        return backend.requests().stream().filter(line::equals).count();
    }

    /** Launches with the backend unreachable (a port nobody listens on) until the retry dialog shows. */
    private static BingoOpenActivity launchWithBackendDown() throws Exception {
        TestSupport.backend();
        int closed;
        // Port 0 gives a free loopback port; once the socket closes nothing listens there, so
        // connections are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        System.setProperty("bingo.server", "http://127.0.0.1:" + closed);
        BingoOpenActivity a = launch();
        assertTrue(TestSupport.waitFor(() -> dialog(a) != null, 20000));
        return a;
    }

    @Test
    public void failedRegistrationShowsRetryDialogUntilTheBackendAnswers() throws Exception {
        BingoOpenActivity a = launchWithBackendDown();
        DialogFragment d = (DialogFragment) dialog(a);
        assertTrue(d.getDialog().isShowing());
        // Not cancelable, so back or a touch outside cannot dismiss it.
        assertFalse(d.isCancelable());
        // The window is 280 dp wide: 280 px at density 1.0 and 700 px at density 2.5.
        assertEquals(Math.round(280 * a.getResources().getDisplayMetrics().density),
                d.getDialog().getWindow().getAttributes().width);
        View retry = d.getDialog().findViewById(R.id.start_btn);
        assertNotNull(retry);
        // The countdown was stopped: the dialog stays, no home screen beneath it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(shadowOf(a).getNextStartedActivity());
        // No user id is stored while registration keeps failing.
        assertEquals("", VpnManager.getInstance().getUserId());

        // A backend that answers with resCode != 0: the dialog opens again on retry.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers HTTP 200 with resCode 1; the app must treat this as a failed
        // registration even though the request succeeded.
        refusing.createContext("/", ex -> {
            byte[] body = "{\"resCode\":1,\"data\":\"\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        try {
            System.setProperty("bingo.server", "http://127.0.0.1:" + refusing.getAddress().getPort());
            retry.performClick();
            // A new dialog instance, not the old one, shows that the retry failed and the app
            // opened the dialog again.
            assertTrue(TestSupport.waitFor(() -> dialog(a) != d && dialog(a) != null, 20000));
        } finally {
            // Stopped in finally, so the server shuts down even when the wait fails.
            refusing.stop(0);
        }
        assertEquals("", VpnManager.getInstance().getUserId());

        // Retry with the backend up: registered, dialog gone, intro shown.
        TestSupport.backend();
        ((DialogFragment) dialog(a)).getDialog().findViewById(R.id.start_btn).performClick();
        assertTrue(TestSupport.waitFor(() -> introShown(a), 20000));
        assertNull(dialog(a));
        assertFalse(VpnManager.getInstance().getUserId().isEmpty());
    }

    @Test
    public void retryThatRegistersAnAttributedUserLeadsHome() throws Exception {
        BingoOpenActivity a = launchWithBackendDown();
        // Not organic: take-off marks the user as agreed and the countdown leads home.
        KvStore.putString("NETWORK", "other");
        // With NETWORK set to other before the retry, the test expects the splash to leave for
        // Home on its own; 30 s of real time are allowed.
        TestSupport.backend();
        ((DialogFragment) dialog(a)).getDialog().findViewById(R.id.start_btn).performClick();
        assertTrue("left the splash", TestSupport.waitFor(a::isFinishing, 30000));
        assertEquals(BingoHomeActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startButtonLeadsHomeAndAgreedUserSkipsIntro() {
        TestSupport.backend();
        BingoOpenActivity a = launch();
        assertTrue(TestSupport.waitFor(() -> introShown(a), 20000));
        // The looper clock at the tap, used to time the way to Home.
        long pressed = SystemClock.uptimeMillis();
        a.startButton.performClick();
        // Agreement is stored as soon as the tap happens, and the content layout replaces the
        // intro.
        assertTrue(VpnManager.getInstance().isAgreedPrivacy());
        assertEquals(View.VISIBLE, a.contentLayout.getVisibility());
        assertTrue(TestSupport.waitFor(() -> a.isFinishing(), 30000));
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(BingoHomeActivity.class.getName(), home.getComponent().getClassName());
        // The app-open ad (ready after 3 s, shown, dismissed) led home, not the 15 s timeout.
        long took = SystemClock.uptimeMillis() - pressed;
        // Between 3 s and 15 s of looper time: at least the ad's 3 s delay before it is ready, and
        // less than the 15 s timeout.
        assertTrue("took " + took, took >= 3000 && took < 15000);
        assertTrue(TestSupport.backend().requests().toString().contains("m=S adLocationCode=App_Open_Ad"));

        // Next launch: registered and agreed, so no intro; home follows on its own.
        BingoOpenActivity again = launch();
        // The id and agreement kept from the first launch make this second launch go Home without
        // a tap and without showing the loading layout.
        assertTrue(TestSupport.waitFor(() -> again.isFinishing(), 30000));
        assertEquals(View.GONE, again.loadingLayout.getVisibility());
        assertEquals(BingoHomeActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
