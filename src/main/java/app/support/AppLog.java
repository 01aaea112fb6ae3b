package app.support;

import android.util.Log;

/**
 * Logcat output under one tag, written only while debug is on (off by default).
 */
public class AppLog {

    private static final String TAG = "BingoProxy";

    private static volatile boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void log(String message) {
        d(message);
    }

    public static void d(String message) {
        if (debug) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void i(String message) {
        if (debug) {
            Log.i(TAG, String.valueOf(message));
        }
    }
}
