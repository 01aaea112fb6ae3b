// Stand-in for the Google Mobile Ads ad error (play-services-ads is not served): a show error, and
// the base of the load error LoadAdError.
package com.google.android.gms.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
