// Stand-in for the Google Mobile Ads ad request (play-services-ads is not served): an empty
// request built through its Builder.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
