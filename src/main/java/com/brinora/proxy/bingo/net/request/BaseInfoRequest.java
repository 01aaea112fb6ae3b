/*
 * Builds the base-info request body and fills every field once, in the constructor, from the wall
 * clock, a fresh UUID, KvStore and VpnManager; m is fixed to "B" and there are no setters.
 */
package com.brinora.proxy.bingo.net.request;

import java.util.UUID;

import app.support.VpnManager;
import app.support.KvStore;

/**基础信息请求体实体类
 */

public class BaseInfoRequest {

    private String appCode;

    private int chour;

    private String country;

    private String displayCountry;

    private String requestId;

    private long requestTime;

    private String m;

    private String secret;

    private String timeZone;

    private String userId;

    public BaseInfoRequest() {
        this.requestTime = System.currentTimeMillis();
        this.country = KvStore.getString("country", "");
        this.chour = VpnManager.currentHour();
        this.requestId = UUID.randomUUID().toString();
        this.displayCountry = KvStore.getString("country", "");
        this.timeZone = KvStore.getString("timeZone","");
        this.appCode = VpnManager.getInstance().getAppCode();
        this.userId = VpnManager.getInstance().getUserId();
        // secret is derived from requestTime and requestId, so those two fields must be assigned
        // earlier in this constructor; moving this line above them would pass 0 and null instead.
        this.secret = VpnManager.buildSecret(requestTime,requestId);
        this.m = "B";
    }

}
