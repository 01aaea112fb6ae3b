package app.support;

/**
 * Drops a tap that follows the last accepted one within 500 ms.
 */
public class DoubleClickGuard {

    private static long lastClickTime;

    /**
     * True when this tap is too soon after the last accepted one; otherwise it becomes the last
     * accepted tap.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
