/*
 * A lazily created singleton that owns one cached thread pool, handed out by getExecutor; nothing
 * here shuts it down.
 */
package app.support;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for background work (pings, blocking look-ups, downloads).
 */
public class ThreadPoolManager {

    private static volatile ThreadPoolManager instance;

    /**
     * A cached pool starts a new thread whenever none is idle, so submitted tasks do not wait in a
     * queue.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
