/*
 * Groups base configuration: an AppInfo, a health interval, and lists of VPNLocation and
 * VPNPlatform entries, each stored and returned as given by plain accessors.
 */
package com.brinora.proxy.bingo.net.response;

import java.util.List;

public class BaseInfoResponse {
    private AppInfo appInfo;
    /**
     * Defaults to 0 when never set; this class does not fix its unit.
     */
    private int healthIntervalTime;
    /**
     * Both lists stay null until their setters run, and the getters return the same list
     * references they hold.
     */
    private List<VPNLocation> locationInfoList;
    private List<VPNPlatform> platformList;

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public int getHealthIntervalTime() {
        return healthIntervalTime;
    }

    public List<VPNLocation> getLocationInfoList() {
        return locationInfoList;
    }

    public List<VPNPlatform> getPlatformList() {
        return platformList;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public void setHealthIntervalTime(int healthIntervalTime) {
        this.healthIntervalTime = healthIntervalTime;
    }

    public void setLocationInfoList(List<VPNLocation> locationInfoList) {
        this.locationInfoList = locationInfoList;
    }

    public void setPlatformList(List<VPNPlatform> platformList) {
        this.platformList = platformList;
    }
}
