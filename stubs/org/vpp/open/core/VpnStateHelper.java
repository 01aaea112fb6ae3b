// Stand-in for the OpenVPN engine's status registry (org.vpp.open.core.VpnStateHelper): a static
// list of state and byte-count listeners, the last state and byte count, and the error log. The
// engine stand-in runs in the app process, so this one registry serves every caller.
package org.vpp.open.core;

import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import status.ConnectionLevel;

public class VpnStateHelper {

    private static final String TAG = "VpnStateHelper";

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionLevel level, Intent intent);

        void onLog(String msg);
    }

    public interface TrafficListener {
        /**
         * in and out are cumulative for the session; diffIn and diffOut are the growth since the
         * previous call.
         */
        void onByteCountChanged(long in, long out, long diffIn, long diffOut);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<TrafficListener> trafficListeners = new CopyOnWriteArrayList<>();

    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId = 0;
    private static ConnectionLevel lastLevel = ConnectionLevel.LEVEL_NOTCONNECTED;
    private static long lastIn;
    private static long lastOut;

    public static void register(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void registerTraffic(TrafficListener listener) {
        if (!trafficListeners.contains(listener)) {
            trafficListeners.add(listener);
        }
    }

    /**
     * Removes the listener from both lists.
     */
    public static void unregister(Object listener) {
        stateListeners.remove(listener);
        trafficListeners.remove(listener);
    }

    /**
     * Gives the listener the last state and, if it also counts bytes, the last byte count.
     * CONNECTED is not replayed: the app would rerun its connected flow for a session it has
     * already seen.
     */
    public static void refresh(StateListener listener) {
        String state;
        String message;
        int resId;
        ConnectionLevel level;
        long in;
        long out;
        synchronized (VpnStateHelper.class) {
            state = lastState;
            message = lastMessage;
            resId = lastResId;
            level = lastLevel;
            in = lastIn;
            out = lastOut;
        }
        if (!"CONNECTED".equals(state)) {
            try {
                listener.updateState(state, message, resId, level, null);
            } catch (Throwable e) {
                logError(e);
            }
        }
        if (listener instanceof TrafficListener) {
            try {
                ((TrafficListener) listener).onByteCountChanged(in, out, 0, 0);
            } catch (Throwable e) {
                logError(e);
            }
        }
    }

    public static void logError(Throwable e) {
        Log.e(TAG, "VPN error", e);
    }

    /**
     * Keeps the state and sends it to every state listener.
     */
    public static void updateState(String state, String logmessage, int localizedResId, ConnectionLevel level) {
        synchronized (VpnStateHelper.class) {
            lastState = state;
            lastMessage = logmessage;
            lastResId = localizedResId;
            lastLevel = level;
        }
        for (StateListener listener : stateListeners) {
            try {
                listener.updateState(state, logmessage, localizedResId, level, null);
            } catch (Throwable e) {
                logError(e);
            }
        }
    }

    /**
     * Starts a new session's count at zero without telling anyone.
     */
    public static synchronized void resetByteCount() {
        lastIn = 0;
        lastOut = 0;
    }

    /**
     * Takes the session's cumulative counts, works out the growth and sends both to every
     * byte-count listener.
     */
    public static void updateByteCount(long in, long out) {
        long diffIn;
        long diffOut;
        synchronized (VpnStateHelper.class) {
            diffIn = in - lastIn;
            diffOut = out - lastOut;
            lastIn = in;
            lastOut = out;
        }
        for (TrafficListener listener : trafficListeners) {
            try {
                listener.onByteCountChanged(in, out, diffIn, diffOut);
            } catch (Throwable e) {
                logError(e);
            }
        }
    }
}
