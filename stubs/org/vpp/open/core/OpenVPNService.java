// Stand-in for the OpenVPN engine's service (org.vpp.open.core.OpenVPNService). It builds no
// tunnel: a start with a saved profile walks through the engine's states on the main looper
// (VPN_GENERATE_CONFIG, TCP_CONNECT, then CONNECTED once), then reports the app's own byte counts
// every second until stopVpn, which reports NOPROCESS before it returns. One session per process.
package org.vpp.open.core;

import android.content.Intent;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import profile.VpnProfile;
import status.ConnectionLevel;

public class OpenVPNService extends VpnService {

    public static final String START_SERVICE = "org.vpp.open.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "org.vpp.open.shortcutProfileUUID";

    private static final int IDLE = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private static volatile int session = IDLE;
    private static Handler handler;
    private static long baseRx;
    private static long baseTx;

    private final IOpenVPNService.Stub binder = new IOpenVPNService.Stub() {
        @Override
        public boolean stopVpn(boolean replaceConnection) {
            stopSession();
            stopSelf();
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    /**
     * Started by the launcher activity with the saved profile's UUID. A start while a session is
     * connecting or connected is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (session != IDLE) {
            return START_NOT_STICKY;
        }
        String uuid = intent == null ? null : intent.getStringExtra(EXTRA_PROFILE_UUID);
        VpnProfile profile = VpnProfileHelper.getProfileByUUID(uuid);
        if (profile == null) {
            VpnStateHelper.updateState("NOPROCESS", "No profile " + uuid, 0, ConnectionLevel.LEVEL_NOTCONNECTED);
            stopSelf();
            return START_NOT_STICKY;
        }
        session = CONNECTING;
        handler = new Handler(Looper.getMainLooper());
        VpnStateHelper.resetByteCount();
        final String remote = profile.mServerName + ":" + profile.mServerPort + " (" + profile.mProto + ")";
        VpnStateHelper.updateState("VPN_GENERATE_CONFIG", "Profile " + profile.mName, 0, ConnectionLevel.LEVEL_START);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                VpnStateHelper.updateState("TCP_CONNECT", "Connecting to " + remote, 0,
                        ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
            }
        }, 200);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                session = CONNECTED;
                baseRx = uidBytes(true);
                baseTx = uidBytes(false);
                VpnStateHelper.updateState("CONNECTED", "Connected to " + remote, 0, ConnectionLevel.LEVEL_CONNECTED);
                handler.postDelayed(byteCounter, 1000);
            }
        }, 500);
        return START_NOT_STICKY;
    }

    /**
     * Without a tunnel, the session's traffic is the app's own since CONNECTED.
     */
    private static final Runnable byteCounter = new Runnable() {
        @Override
        public void run() {
            VpnStateHelper.updateByteCount(Math.max(0, uidBytes(true) - baseRx), Math.max(0, uidBytes(false) - baseTx));
            handler.postDelayed(this, 1000);
        }
    };

    private static long uidBytes(boolean received) {
        long bytes = received ? TrafficStats.getUidRxBytes(Process.myUid()) : TrafficStats.getUidTxBytes(Process.myUid());
        return bytes == TrafficStats.UNSUPPORTED ? 0 : bytes;
    }

    /**
     * Cancels the pending steps and the byte counter, and reports NOPROCESS before returning,
     * also when no session was running.
     */
    private static void stopSession() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        session = IDLE;
        VpnStateHelper.updateState("NOPROCESS", "Stopped", 0, ConnectionLevel.LEVEL_NOTCONNECTED);
    }

    @Override
    public void onDestroy() {
        if (session != IDLE) {
            stopSession();
        }
        super.onDestroy();
    }
}
