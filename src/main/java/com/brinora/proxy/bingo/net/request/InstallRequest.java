/*
 * Carries the install-upload body: a commonInfo map, a deep link URL, a click time string and m,
 * all filled in through setters. The commonInfo map starts empty, and m has no default, so it
 * stays null until setM is called.
 */
package com.brinora.proxy.bingo.net.request;

import java.util.HashMap;
import java.util.Map;

/**安装资源上传请求体实体类
 */

public class InstallRequest {

    private Map<String, Object> commonInfo;

    private String deepLinkUrl;

    private String ggClickTime;

    private String m;

    public InstallRequest() {
        commonInfo = new HashMap<>();
    }

    /**
     * Returns the live map, so callers can add entries in place instead of replacing it through
     * setCommonInfo.
     */
    public Map<String, Object> getCommonInfo() {
        return commonInfo;
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    public String getGgClickTime() {
        return ggClickTime;
    }

    public String getM() {
        return m;
    }

    public void setCommonInfo(Map<String, Object> commonInfo) {
        this.commonInfo = commonInfo;
    }

    public void setDeepLinkUrl(String deepLinkUrl) {
        this.deepLinkUrl = deepLinkUrl;
    }

    public void setGgClickTime(String ggClickTime) {
        this.ggClickTime = ggClickTime;
    }

    public void setM(String m) {
        this.m = m;
    }
}
