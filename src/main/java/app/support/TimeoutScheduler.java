/*
 * A singleton mapping string keys to delayed Runnables on a main-looper Handler. schedule and
 * cancel both lock on the instance, so the map and the posted callbacks stay in step.
 */
package app.support;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keyed one-shot timers on the main looper. One timer per key: scheduling again replaces the
 * pending one, and cancel removes it.
 */
public class TimeoutScheduler {

    private static volatile TimeoutScheduler instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Map<String, Runnable> pending = new HashMap<>();

    public static TimeoutScheduler getInstance() {
        if (instance == null) {
            synchronized (TimeoutScheduler.class) {
                if (instance == null) {
                    instance = new TimeoutScheduler();
                }
            }
        }
        return instance;
    }

    public synchronized void schedule(final String key, long delayMs, final TimeoutCallback callback) {
        // Cancelling first keeps one task per key: scheduling "ping" twice leaves only the second
        // callback to run.
        cancel(key);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The entry is removed before the callback runs, so a callback can schedule the
                // same key again without its new timer being dropped.
                synchronized (TimeoutScheduler.this) {
                    pending.remove(key);
                }
                // Runs on the main thread, outside the lock.
                callback.onTimeout();
            }
        };
        pending.put(key, task);
        handler.postDelayed(task, delayMs);
    }

    public synchronized void cancel(String key) {
        Runnable task = pending.remove(key);
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }
}
