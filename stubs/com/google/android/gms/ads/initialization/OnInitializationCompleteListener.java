// Stand-in for the Google Mobile Ads initialization listener, OnInitializationCompleteListener
// (play-services-ads is not served).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
