// Stand-in for the Google Mobile Ads load error (play-services-ads is not served; the code imports
// it under this name): an AdError from a load. It is not a JSON helper.
package adsdk;

public class GsonUtil extends AdError {

    public GsonUtil(String message) {
        super(message);
    }
}
