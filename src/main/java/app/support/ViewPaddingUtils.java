package app.support;

import android.view.View;

/**
 * Sets all four paddings of a view at once, in pixels.
 */
public class ViewPaddingUtils {

    public static void setPadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }
}
