/*
 * Holds an enAdjust flag and an exclude list, both public and also reachable through accessors.
 */
package com.brinora.proxy.bingo.net.response;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {
    public boolean enAdjust;
    /**
     * Starts empty rather than null, though setExclude can still store null.
     */
    public List<String> exclude = new ArrayList<>();

    public List<String> getExclude() {
        return exclude;
    }

    public boolean isEnAdjust() {
        return enAdjust;
    }

    public void setEnAdjust(boolean enAdjust) {
        this.enAdjust = enAdjust;
    }

    public void setExclude(List<String> exclude) {
        this.exclude = exclude;
    }
}
