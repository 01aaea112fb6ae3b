/*
 * Carries the live-report body: three maps (commonInfo, extendParam and target) plus the m string.
 * All three maps start empty and are exposed directly, so callers either fill them through the
 * getters or swap them with the setters.
 */
package com.brinora.proxy.bingo.net.request;

import java.util.HashMap;
import java.util.Map;

/**实时数据上传请求体实体类
 */
public class ReportRequest {

    private Map<String,Object> commonInfo;

    private Map<String,Object> extendParam;

    private String m;

    private Map<String,Object> target;

    /**
     * Creating the maps up front means the getters do not return null unless a setter was given
     * null; m is left null.
     */
    public ReportRequest() {
        this.commonInfo = new HashMap<String,Object>();
        this.extendParam = new HashMap<String,Object>();
        this.target = new HashMap<String,Object>();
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

    public Map<String, Object> getTarget() {
        return target;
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

    public void setTarget(Map<String, Object> target) {
        this.target = target;
    }
}
