// Stand-in for the Google Mobile Ads load error (play-services-ads is not served; the code imports
// it under this name). It is not a JSON helper.
package adsdk;

public class GsonUtil {

    private final String message;

    public GsonUtil(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
