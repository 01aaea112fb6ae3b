package com.brinora.proxy.bingo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * What the tests share: the backend stand-in (started once, with bingo.server pointing at it) and
 * a wait that lets real threads (xUtils, the node pings) run while the main looper's clock moves.
 */
public final class TestSupport {

    private static BackendServer backend;

    private TestSupport() {
    }

    public static synchronized BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start(0);
        }
        System.setProperty("bingo.server", "http://127.0.0.1:" + backend.port());
        return backend;
    }

    /** Advances the main looper in 100 ms steps until the condition holds, for at most realMs. */
    public static boolean waitFor(BooleanSupplier condition, long realMs) {
        long end = System.currentTimeMillis() + realMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
