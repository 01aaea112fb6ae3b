/*
 * Builds the device-report request body: the constructor takes a one-time snapshot of stored
 * device values, app identity and Build constants, with m fixed to "R". Only chour, googleId,
 * requestId, requestTime and secret can be read or replaced afterwards, through the accessors
 * below.
 */
package com.brinora.proxy.bingo.net.request;

import android.os.Build;

import java.util.List;
import java.util.UUID;

import app.support.VpnManager;
import app.support.KvStore;

/**
 * Every field is filled once in the constructor from KvStore, VpnManager and Build. A
 * missing stored value falls back to "", 0 or false, except network.
 */
public class DeviceReq {

    private int adSdk;

    private String deDensity;

    private String deVersion;

    private String deviationX;

    private String deviationY;

    private String deviationZ;

    private int deheight;

    private int dewidth;

    private int chour;

    private String googleId;

    private String appCode;

    private String brand;

    private boolean enableAdb;

    private String androidId;

    private String smId;

    private String lv;

    private String channel;

    private String clientIp;

    private String country;

    private boolean isCharging;

    private String displayCountry;

    private boolean isRoot;

    private boolean wifiProxy;

    private String language;

    private String network;

    private String osRom;

    private List<String> lanList;

    private boolean simStatus;

    private boolean vpn;

    private String mac;

    private String model;

    private String requestId;

    private long requestTime;

    private String secret;

    private String userId;

    private int vc;

    private String vn;

    private String timeZone;


    private String m;

    public DeviceReq() {

        // Every new instance gets a new random UUID, so two requests built back to back never
        // share a requestId.
        this.requestId = UUID.randomUUID().toString();
        this.googleId = KvStore.getString("GID","");
        this.requestTime = System.currentTimeMillis();
        this.chour = VpnManager.currentHour();
        this.country = KvStore.getString("country", "");
        // isRoot is always false here; it is not read from KvStore like the other flags.
        this.isRoot = false;
        this.enableAdb = KvStore.getBoolean("enableadb",false);
        this.deDensity = KvStore.getString("dedensity","");
        this.deheight = KvStore.getInt("deheight",0);
        this.dewidth = KvStore.getInt("dewidth",0);
        // adSdk is a constant 2 and is not read from storage.
        this.adSdk = 2;
        this.vn = VpnManager.getInstance().getAppVersionName();
        this.vc = VpnManager.getInstance().getAppVersionCode();
        // The three deviation fields are always sent as empty strings.
        this.deviationX = "";
        this.deviationY="";
        this.deviationZ="";
        this.mac = KvStore.getString("mac","");
        this.displayCountry = KvStore.getString("country", "");
        this.language = KvStore.getString("language","");
        this.timeZone = KvStore.getString("timeZone","");
        // simstatus is stored as an int and only the value 1 becomes true; 0, 2 or a missing key
        // all give false.
        this.simStatus = KvStore.getInt("simstatus",0) == 1;
        // When no network value is stored this yields "wifi" rather than "".
        this.network = KvStore.getString("network","wifi");
        this.isCharging = KvStore.getBoolean("ischarging",false);
        this.wifiProxy = KvStore.getBoolean("wifiproxy",false);
        this.osRom = KvStore.getString("osrom","");
        // vpnuse works like simstatus: only a stored 1 sets vpn to true.
        this.vpn = KvStore.getInt("vpnuse",0) == 1;
        // No separator is added, so a release of "13" gives "Android13".
        this.deVersion = "Android"+(Build.VERSION.RELEASE);
        this.androidId = KvStore.getString("androidid","");
        this.smId = "";
        // lv is always "-1" and smId and clientIp are always empty.
        this.lv = "-1";
        this.clientIp = "";
        this.m = "R";
        this.channel = VpnManager.getInstance().getChannel();
        this.appCode = VpnManager.getInstance().getAppCode();
        this.brand = Build.BRAND;
        this.model = Build.MODEL;
        this.userId = VpnManager.getInstance().getUserId();
    }

    public int getChour() {
        return chour;
    }

    public String getGoogleId() {
        return googleId;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getRequestTime() {
        return requestTime;
    }

    /**
     * The constructor never assigns secret, so this returns null until setSecret has been called.
     */
    public String getSecret() {
        return secret;
    }

    public void setChour(int chour) {
        this.chour = chour;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    /**
     * Replacing requestId or requestTime does not recompute secret; set it again with setSecret if
     * it has to match the new values.
     */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
