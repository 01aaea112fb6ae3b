/*
 * Carries the behaviour-tracking body: a commonInfo map, an extendParam map and m. Both maps start
 * empty and can be filled through the getters or replaced with the setters, while m stays null
 * until setM.
 */
package com.brinora.proxy.bingo.net.request;

import java.util.HashMap;
import java.util.Map;

/**人为行为数据上传请求体实体类
 */

public class TrackRequest {

    private Map<String, Object> commonInfo;
    private Map<String,Object> extendParam;
    private String m;

    public TrackRequest() {
        this.commonInfo = new HashMap<String,Object>();
        this.extendParam = new HashMap<String,Object>();
    }

    public Map<String, Object> getCommonInfo() {
        return commonInfo;
    }

    public Map<String, Object> getExtendParam() {
        return extendParam;
    }

    public String getM() {
        return m;
    }

    public void setCommonInfo(Map<String, Object> commonInfo) {
        this.commonInfo = commonInfo;
    }

    public void setExtendParam(Map<String, Object> extendParam) {
        this.extendParam = extendParam;
    }

    public void setM(String m) {
        this.m = m;
    }
}
