package app.support;

/**
 * Result of one HttpClient request: the response body, or a description of the failure.
 */
public interface HttpCallback {

    void onSuccess(String data);

    void onFailure(String error);
}
