// Stand-in for the Google Mobile Ads native ad (play-services-ads is not served); the code only
// names the type as a cache value.
package nativead;

public class NativeAd {
}
