package ads.cache;

/**
 * READY is 1 and LOADED is 0.
 */
public class AdState {
    public static int STATE_READY = 1;
    public static int STATE_LOADED = 0;
}
