// Stand-in for the Zeus analytics SDK (not served by any registry): it holds what it is given and
// marks itself started.
package sdk;

import android.app.Application;

public class ZeusSdk {

    public static String appToken;
    public static Application application;
    public static boolean debugMode;
    public static boolean backgroundSending;
    public static boolean enabled;
    public static boolean started;

    public static void setAppToken(String token) {
        appToken = token;
    }

    public static void initSdk(Application app) {
        application = app;
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setBackgroundSending(boolean background) {
        backgroundSending = background;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void start() {
        started = true;
    }
}
