/*
 * A carrier for the attribution upload body with setters and no getters, so whatever reads it must
 * reach the private fields directly, as a reflective JSON serializer does. Callers fill it field
 * by field through the setters.
 */
package com.brinora.proxy.bingo.net.request;

import java.util.Map;

/**
 * Attribution upload body (m "J"); every field stays null until its setter runs.
 */
public class AttributionRequest {

    /**
     * Common key/value block sent with the request; the values are typed Object, so each is
     * written according to its runtime type.
     */
    private Map<String, Object> commonInfo;

    /**
     * Set by the caller; nothing in this class fills it in.
     */
    private String m;

    private String fbInstallReferrer;

    private String adgroup;

    private String adid;

    private String campaign;

    private String clickLabel;

    /**
     * A boxed Double, so an unset cost stays null rather than 0.0; with default Gson settings a
     * null field is left out of the JSON.
     */
    private Double costAmount;

    private String costCurrency;

    private String costType;

    private String creative;

    private String event;

    private String network;

    private String trackerName;

    private String trackerToken;

    /**
     * Stores the map reference as given, so later changes to that map show up in this request.
     */
    public void setCommonInfo(Map<String, Object> commonInfo) {
        this.commonInfo = commonInfo;
    }

    public void setM(String m) {
        this.m = m;
    }

    public void setFbInstallReferrer(String fbInstallReferrer) {
        this.fbInstallReferrer = fbInstallReferrer;
    }

    public void setAdgroup(String adgroup) {
        this.adgroup = adgroup;
    }

    public void setAdid(String adid) {
        this.adid = adid;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public void setClickLabel(String clickLabel) {
        this.clickLabel = clickLabel;
    }

    public void setCostAmount(Double costAmount) {
        this.costAmount = costAmount;
    }

    public void setCostCurrency(String costCurrency) {
        this.costCurrency = costCurrency;
    }

    public void setCostType(String costType) {
        this.costType = costType;
    }

    public void setCreative(String creative) {
        this.creative = creative;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setTrackerName(String trackerName) {
        this.trackerName = trackerName;
    }

    public void setTrackerToken(String trackerToken) {
        this.trackerToken = trackerToken;
    }
}
