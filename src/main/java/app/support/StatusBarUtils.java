package app.support;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Page set-up shared by the activities: the status bar is drawn in one colour.
 */
public class StatusBarUtils {

    /**
     * The status bar takes the theme's primary colour (the toolbar's), if the theme has one.
     */
    public static void init(Activity activity) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)) {
            tint(activity, value.data);
        }
    }

    /**
     * The status bar takes the given colour resource.
     */
    public static void init(Activity activity, int colorRes) {
        tint(activity, ContextCompat.getColor(activity, colorRes));
    }

    private static void tint(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
