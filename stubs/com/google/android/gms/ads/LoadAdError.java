// Stand-in for the Google Mobile Ads load error, LoadAdError (play-services-ads is not served): an
// AdError from a load.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
