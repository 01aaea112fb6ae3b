// Stand-in for the Adjust SDK attribution (com.adjust.sdk:adjust-android is not served): the
// fields the app reports. A cost that is not known is NaN.
package com.adjust.sdk;

public class AdjustAttribution {

    public String trackerToken;
    public String trackerName;
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String clickLabel;
    public String adid;
    public String costType;
    public Double costAmount = Double.NaN;
    public String costCurrency;
    public String fbInstallReferrer;
}
