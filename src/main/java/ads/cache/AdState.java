package ads.cache;

/**
 * READY is 1 and FAILED is 0.
 */
public class AdState {
    public static int STATE_READY = 1;
    public static int STATE_FAILED = 0;
}
