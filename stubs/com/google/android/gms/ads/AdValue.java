// Stand-in for the Google Mobile Ads paid-event value (play-services-ads is not served): an
// amount in micros of the currency.
package com.google.android.gms.ads;

public class AdValue {

    private final long valueMicros;
    private final String currencyCode;

    public AdValue(long valueMicros, String currencyCode) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    /**
     * Micros of the currency, e.g. 2500 is 0.0025 USD.
     */
    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
