package app.support;

/**
 * Called on the main thread when a TimeoutScheduler timer runs out.
 */
public interface TimeoutCallback {

    void onTimeout();
}
