/*
 * Holds one adLocationCode string, which stays null until it is set, behind a plain getter and
 * setter.
 */
package com.brinora.proxy.bingo.net.response;

public class VPNLocation {
    private String adLocationCode;

    public String getAdLocationCode() {
        return adLocationCode;
    }

    public void setAdLocationCode(String adLocationCode) {
        this.adLocationCode = adLocationCode;
    }
}
