// Stand-in for the Google Mobile Ads native ad, NativeAd (play-services-ads is not served); the
// code only names the type as a cache value.
package com.google.android.gms.ads.nativead;

public class NativeAd {
}
