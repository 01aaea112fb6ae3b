// Stand-in for the Google Mobile Ads initialization status (play-services-ads is not served); the
// code reads nothing from it.
package initialization;

public class InitializationStatus {
}
