/*
 * Holds a node-list response bound to JSON keys through Gson names: a default cert, upload and
 * download limits, two duration values and the NodeVpnBean list. The getters for defaultCert,
 * downloadLimit and uploadLimit replace null with a fallback, while the others return fields as
 * stored.
 */
package com.brinora.proxy.bingo.net.response;

import java.io.Serializable;
import java.util.List;

import com.google.gson.annotations.SerializedName;

public class VpnNodeRes implements Serializable {
    @SerializedName("defaultCert")
    private String defaultCert;
    @SerializedName("downloadLimit")
    private Integer downloadLimit;
    @SerializedName("durationLimit")
    private Integer durationLimit;
    @SerializedName("durationTime")
    private Integer durationTime;
    @SerializedName("list")
    private List<NodeVpnBean> list;
    @SerializedName("uploadLimit")
    private Integer uploadLimit;

    public String getDefaultCert() {
        return defaultCert == null ? "" : defaultCert;
    }

    public Integer getDownloadLimit() {
        // Null falls back to 150, so this getter never returns null, while an explicit 0 stays 0.
        return downloadLimit == null ? 150 : downloadLimit;
    }

    public Integer getDurationLimit() {
        // Like getDurationTime, this returns the boxed value as it is, so it may be null, and
        // unboxing it to int would then throw.
        return durationLimit;
    }

    public Integer getDurationTime() {
        return durationTime;
    }

    public List<NodeVpnBean> getList() {
        return list;
    }

    public Integer getUploadLimit() {
        // Uses the same 150 fallback as getDownloadLimit.
        return uploadLimit == null ? 150 : uploadLimit;
    }

    public void setDefaultCert(String defaultCert) {
        this.defaultCert = defaultCert;
    }

    public void setDownloadLimit(Integer downloadLimit) {
        this.downloadLimit = downloadLimit;
    }

    public void setDurationLimit(Integer durationLimit) {
        this.durationLimit = durationLimit;
    }

    public void setDurationTime(Integer durationTime) {
        this.durationTime = durationTime;
    }

    public void setList(List<NodeVpnBean> list) {
        this.list = list;
    }

    public void setUploadLimit(Integer uploadLimit) {
        this.uploadLimit = uploadLimit;
    }
}
