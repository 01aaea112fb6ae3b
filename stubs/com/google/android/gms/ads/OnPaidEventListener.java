// Stand-in for the Google Mobile Ads paid-event listener (play-services-ads is not served).
package com.google.android.gms.ads;

public interface OnPaidEventListener {

    void onPaidEvent(AdValue adValue);
}
