// Stand-in for the Google Mobile Ads show error (play-services-ads is not served).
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
