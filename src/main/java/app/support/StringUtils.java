package app.support;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Text, size and time helpers. The time differences take (now, earlier) in epoch milliseconds;
 * an earlier value of 0 (never stamped) gives a large difference, so a first check passes.
 */
public class StringUtils {

    /**
     * True for null, blank text and the literal "null" (what String.valueOf gives for null).
     */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().length() == 0 || "null".equals(text);
    }

    /**
     * "|"-separated, the form VpnManager.getStringSet splits again.
     */
    public static String join(Collection<String> values) {
        return TextUtils.join("|", values);
    }

    public static int currentDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss".
     */
    public static String currentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * 1024-based, two decimals above bytes: 1536 gives "1.50 KB".
     */
    public static String formatTraffic(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024) {
            return String.format(Locale.US, "%.2f KB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Seconds as "HH:mm:ss": 3725 gives "01:02:05".
     */
    public static String formatDuration(long seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /**
     * Milliseconds between the two times.
     */
    public static long elapsed(long now, long then) {
        return now - then;
    }

    /**
     * Whole seconds between the two times.
     */
    public static long elapsedSeconds(long now, long then) {
        return (now - then) / 1000;
    }

    /**
     * Whole minutes between the two times.
     */
    public static long minutesBetween(long now, long then) {
        return (now - then) / (60 * 1000);
    }

    /**
     * Whole days between the two times.
     */
    public static long daysBetween(long now, long then) {
        return (now - then) / (24 * 60 * 60 * 1000L);
    }
}
