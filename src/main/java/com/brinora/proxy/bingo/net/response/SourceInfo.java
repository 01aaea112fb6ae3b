/*
 * Describes one ad source: its identifiers, platform and source type, app id and name, an ecpm
 * value and a preload flag. Fields are public, so code can read or write them without the matching
 * accessors, and toString prints every field on one line.
 */
package com.brinora.proxy.bingo.net.response;

public class SourceInfo {
    public String appId;
    public String appName;
    public String codeId;
    /**
     * Primitive double, so an unset value reads as 0.0 rather than null.
     */
    public double ecpm;
    public String id;
    public String platformType;
    /**
     * 预加载类型 true 预加载 false 实时获取
     */
    public Boolean preload;
    /**
     * source 类型
     */
    public String sourceType;

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getCodeId() {
        return codeId;
    }

    public double getEcpm() {
        return ecpm;
    }

    public String getId() {
        return id;
    }

    public String getPlatformType() {
        return platformType;
    }

    /**
     * Boxed Boolean, so this returns null when the flag was never set; unboxing that result into a
     * boolean would throw NullPointerException.
     */
    public Boolean getPreload() {
        return preload;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setCodeId(String codeId) {
        this.codeId = codeId;
    }

    public void setEcpm(double ecpm) {
        this.ecpm = ecpm;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPlatformType(String platformType) {
        this.platformType = platformType;
    }

    public void setPreload(Boolean preload) {
        this.preload = preload;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null one prints as 'null' inside the
        // quotes.
        return "SourceInfo{" +
                "id='" + id + '\'' +
                ", platformType='" + platformType + '\'' +
                ", sourceType='" + sourceType + '\'' +
                ", codeId='" + codeId + '\'' +
                ", appId='" + appId + '\'' +
                ", appName='" + appName + '\'' +
                ", ecpm=" + ecpm +
                ", preload=" + preload +
                '}';
    }
}
