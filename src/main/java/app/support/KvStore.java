/*
 * Static wrapper over the SharedPreferences file bingo_store, opened by init and shared by every
 * get and put. Each put uses its own editor with apply, so the value is visible in memory at once
 * and written to disk in the background. Doubles are carried on the long methods.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide key/value store on one SharedPreferences file. init must run before any other call.
 */
public class KvStore {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        // MODE_PRIVATE keeps the file to this app; a second init call replaces the handle.
        preferences = context.getSharedPreferences("bingo_store", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Doubles are kept as their raw long bits, so the value reads back exactly.
     */
    public static double getDouble(String key, double defValue) {
        // The default is converted to bits before the read, so an absent key gives defValue back
        // bit for bit, NaN payloads included.
        return Double.longBitsToDouble(preferences.getLong(key, Double.doubleToRawLongBits(defValue)));
    }

    public static void putDouble(String key, double value) {
        putLong(key, Double.doubleToRawLongBits(value));
    }

    /**
     * An int-only shorthand for putInt.
     */
    public static void put(String key, int value) {
        putInt(key, value);
    }
}
