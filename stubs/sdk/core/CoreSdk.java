// Stand-in for the core SDK that VpnManager initialises (not served by any registry): it holds
// the application it is given.
package sdk.core;

import android.app.Application;

public class CoreSdk {

    public static Application application;

    public static void init(Application app) {
        application = app;
    }
}
