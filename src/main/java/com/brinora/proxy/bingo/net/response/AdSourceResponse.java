/*
 * Carries a list of SourceInfo entries plus an untyped target map, both stored and returned
 * unchanged through plain getters and setters.
 */
package com.brinora.proxy.bingo.net.response;

import java.util.List;
import java.util.Map;

public class AdSourceResponse {
    private List<SourceInfo> sourceInfoList;
    /**
     * Values are typed Object, so each reader must cast them itself.
     */
    private Map<String, Object> target;

    public List<SourceInfo> getSourceInfoList() {
        return sourceInfoList;
    }

    public Map<String, Object> getTarget() {
        return target;
    }

    public void setSourceInfoList(List<SourceInfo> sourceInfoList) {
        this.sourceInfoList = sourceInfoList;
    }

    public void setTarget(Map<String, Object> target) {
        this.target = target;
    }
}
