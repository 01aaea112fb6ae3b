// Stand-in for the Google Mobile Ads paid-event listener (play-services-ads is not served).
package adsdk;

public interface OnPaidEventListener {

    void onPaidEvent(AdValue adValue);
}
