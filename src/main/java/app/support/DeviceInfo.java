/*
 * Collects locale, display, build, settings, SIM, battery and network facts and writes each under
 * a fixed key in KvStore, so KvStore.init must have run first. collect is the only instance method
 * and performs its reads in a fixed order with no catch of its own: an exception partway through
 * leaves the keys written before it updated and the rest as they were. activeCapabilities is
 * shared by getNetworkType and the vpnuse flag, and wifiMac scans the network interfaces.
 */
package app.support;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the device facts the registration request sends (DeviceReq) and stores them in KvStore.
 * VpnManager.updateNetwork, the only caller, catches whatever these reads throw.
 */
public class DeviceInfo {

    /**
     * Created lazily in getInstance; volatile so the double-checked locking publishes a fully
     * built object.
     */
    private static volatile DeviceInfo instance;

    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    /**
     * "mobile" on a cellular network, otherwise "wifi" (also with no active network).
     */
    public static String getNetworkType(Context context) {
        NetworkCapabilities capabilities = activeCapabilities(context);
        // A cellular transport wins even when other transports are present; a null from
        // activeCapabilities falls through to "wifi".
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "mobile";
        }
        return "wifi";
    }

    public void collect(Context context) {
        Locale locale = Locale.getDefault();
        KvStore.putString("country", locale.getCountry());
        KvStore.putString("language", locale.getLanguage());
        KvStore.putString("timeZone", TimeZone.getDefault().getID());

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density is stored as text, so 2.75f becomes "2.75", while the pixel sizes are stored as
        // ints.
        KvStore.putString("dedensity", String.valueOf(metrics.density));
        KvStore.putInt("deheight", metrics.heightPixels);
        KvStore.putInt("dewidth", metrics.widthPixels);

        KvStore.putString("osrom", Build.DISPLAY);
        KvStore.putString("mac", wifiMac());

        ContentResolver resolver = context.getContentResolver();
        String androidId = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID is stored as an empty string, so this key is written as text in both
        // cases.
        KvStore.putString("androidid", androidId == null ? "" : androidId);
        // A missing setting reads as 0, so enableadb is true only when the setting is exactly 1.
        KvStore.putBoolean("enableadb", Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1);

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts as 1; an absent, locked or unknown SIM gives 0.
        KvStore.putInt("simstatus", telephony.getSimState() == TelephonyManager.SIM_STATE_READY ? 1 : 0);

        BatteryManager battery = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        KvStore.putBoolean("ischarging", battery.isCharging());

        // Reads the JVM proxy property, not the Wi-Fi settings; a null or empty value counts as no
        // proxy.
        String proxyHost = System.getProperty("http.proxyHost");
        KvStore.putBoolean("wifiproxy", proxyHost != null && proxyHost.length() > 0);

        NetworkCapabilities capabilities = activeCapabilities(context);
        // 1 when the active network carries a VPN transport; 0 when it does not or when there is
        // no active network.
        KvStore.putInt("vpnuse", capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? 1 : 0);
    }

    /**
     * The active network's capabilities, or null when there is no active network.
     */
    private static NetworkCapabilities activeCapabilities(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        return network == null ? null : connectivity.getNetworkCapabilities(network);
    }

    /**
     * wlan0's hardware address as "AA:BB:..", or the placeholder Android itself reports
     * (02:00:00:00:00:00) when it is hidden or absent.
     */
    private static String wifiMac() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // The name match ignores case; every other interface is skipped.
                if (!nif.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    // wlan0 without an address ends the search and falls through to the
                    // placeholder.
                    break;
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    if (mac.length() > 0) {
                        mac.append(':');
                    }
                    // Each byte becomes two upper-case hex digits; %02X formats a byte's unsigned
                    // value, so (byte) -1 gives "FF".
                    mac.append(String.format("%02X", b));
                }
                return mac.toString();
            }
        } catch (Exception e) {
            //
        }
        // Reached when wlan0 is absent, has no address, or the scan throws.
        return "02:00:00:00:00:00";
    }
}
