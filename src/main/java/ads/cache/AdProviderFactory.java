/*
 * Maps a type code to an AdProvider: 1 gives the AdCacheManager singleton, and any other code
 * throws IllegalArgumentException.
 */
package ads.cache;

public class AdProviderFactory {

    public static AdProvider create(int type) {
        switch (type) {
            case 1:
                return AdCacheManager.getInstance();
        }
        throw new IllegalArgumentException("Not Found");
    }
}
