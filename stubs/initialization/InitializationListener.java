// Stand-in for the Google Mobile Ads initialization listener (play-services-ads is not served).
package initialization;

public interface InitializationListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
