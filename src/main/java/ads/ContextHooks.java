package ads;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * App-wide context hooks for BingoProxy: the application is kept from onCreate, the configuration
 * is recorded each time the framework applies a new one, and the base context is attached as
 * given.
 */
public class ContextHooks {

    public static Application application;
    public static Configuration configuration;

    public static void initCallback(Application app) {
        application = app;
        updateConfig(app);
    }

    /**
     * Records a copy of the context's current configuration.
     */
    public static void updateConfig(Context context) {
        configuration = new Configuration(context.getResources().getConfiguration());
    }

    /**
     * Runs before onCreate, so nothing is recorded yet; the base is attached unchanged.
     */
    public static Context wrapContext(Context base) {
        return base;
    }
}
