package com.brinora.proxy.bingo.net.request;

import java.util.Map;

import app.support.VpnManager;

public class AdSourceRequest {

    private String adLocationCode;

    private Map<String,Object> commonInfo;

    private String m;

    public AdSourceRequest() {
        // commonInfo comes from VpnManager instead of starting as an empty map like the
        // other request bodies.
        commonInfo = VpnManager.buildCommonParams(null);
        // m defaults to "S"; setM can replace it.
        m = "S";
    }

    public void setAdLocationCode(String adLocationCode) {
        this.adLocationCode = adLocationCode;
    }

    public void setM(String m) {
        this.m = m;
    }
}
