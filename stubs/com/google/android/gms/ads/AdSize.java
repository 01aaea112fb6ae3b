// Stand-in for the Google Mobile Ads banner size (play-services-ads is not served): the code only
// asks for the standard banner.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
