// Stand-in for the Google Mobile Ads ad error (play-services-ads is not served): a show error, and
// the base of the load error GsonUtil.
package adsdk;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
