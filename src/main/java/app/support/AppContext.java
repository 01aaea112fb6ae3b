package app.support;

import android.app.Application;
import android.content.Context;

/**
 * Holds the Application given to init; null before that.
 */
public class AppContext {

    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Context getContext() {
        return application;
    }

    public static Application getInstance() {
        return application;
    }
}
