/*
 * Describes one VPN node whose JSON keys are bound by Gson's SerializedName, and orders nodes by
 * latency for sorting. Most string getters turn null into an empty string, getPing formats the
 * stored latency as whole milliseconds, and setPing adjusts the value using VpnManager's
 * connection state at the moment it is called.
 */
package com.brinora.proxy.bingo.net.response;

import java.io.Serializable;
import java.math.BigDecimal;

import app.support.VpnManager;

import com.google.gson.annotations.SerializedName;

public class NodeVpnBean implements Serializable, Comparable<NodeVpnBean> {
    @SerializedName("cert")
    private String cert;
    @SerializedName("city")
    private String city;
    @SerializedName("country")
    private String country;
    @SerializedName("ip")
    private String ip;
    /**
     * 纬度
     */
    @SerializedName("latitude")
    private double latitude;
    /**
     * 经度
     */
    @SerializedName("longitude")
    private double longitude;
    /**
     * Unannotated, so Gson maps it by its own field name and writes the field directly, skipping
     * setPing's adjustment.
     */
    private float ping;
    @SerializedName("port")
    private String port;
    @SerializedName("pwd")
    private String pwd;
    @SerializedName("region")
    private String region;
    /**
     * Defaults to false and changes only through setSelect in this class.
     */
    private boolean select = false;
    @SerializedName("user")
    private String user;

    public String getPing() {
        // Truncates with ROUND_DOWN after widening the float to double, so 42.9f yields "42 ms"; a
        // NaN ping makes the BigDecimal constructor throw NumberFormatException.
        return new BigDecimal(ping).setScale(0, BigDecimal.ROUND_DOWN).intValue() + " ms";
    }

    public void setPing(float ping) {
        // While VpnManager reports connected, only a third of the given value is stored, so
        // 90 becomes 30. The check runs when the value is set, not when it is read.
        if (VpnManager.getInstance().isConnected()) {
            this.ping = ping / 3;
        } else {
            this.ping = ping;
        }
    }

    @Override
    public int compareTo(NodeVpnBean o) {
        // Sorts ascending by stored ping, so the lowest latency comes first; Float.compare also
        // gives NaN and -0.0 a fixed order.
        return Float.compare(this.ping, o.ping);
    }

    public String getCert() {
        return cert == null ? "" : cert;
    }

    public String getCity() {
        return city == null ? "" : city;
    }

    public String getCountry() {
        return country == null ? "" : country;
    }

    public String getIp() {
        return ip == null ? "" : ip;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getPingFloat() {
        return ping;
    }

    public String getPort() {
        return port == null ? "" : port;
    }

    public String getPwd() {
        return pwd == null ? "" : pwd;
    }

    public String getRegion() {
        // Unlike the other string getters, returns null when region is unset.
        return region;
    }

    public String getUser() {
        return user == null ? "" : user;
    }

    public boolean isSelect() {
        return select;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String toString() {
        // Reads the raw fields, so an unset country or city prints as null.
        return country + " --> " + city;
    }
}
