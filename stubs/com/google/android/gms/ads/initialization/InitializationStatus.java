// Stand-in for the Google Mobile Ads initialization status, InitializationStatus (play-services-ads
// is not served); the code reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
