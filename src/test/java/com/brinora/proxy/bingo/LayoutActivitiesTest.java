package com.brinora.proxy.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The layout-only activities (screens.ScreenNN, nfhrsxb49.*) each open showing their own layout. */
@RunWith(RobolectricTestRunner.class)
public class LayoutActivitiesTest {

    @Test
    public void everyLayoutOnlyActivityOpensWithItsPinnedLayout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every one of them must be declared in the manifest, or the system could not start it.
        List<String> screens = new ArrayList<>();
        List<String> others = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.startsWith("com.brinora.proxy.bingo.screens.")) {
                screens.add(info.name);
            } else if (info.name.startsWith("com.brinora.proxy.bingo.nfhrsxb49.")) {
                others.add(info.name);
            }
        }
        assertEquals(47, screens.size());
        assertEquals(31, others.size());

        List<String> texts = new ArrayList<>();
        for (int n = 1; n <= 47; n++) {
            String name = String.format("Screen%02dActivity", n);
            // The code writes the raw id: Screen01 -> 0x7f0c0034 ... Screen47 -> 0x7f0c0062.
            int raw = 0x7f0c0033 + n;
            assertEquals(name, String.format("screen_%02d", n), app.getResources().getResourceEntryName(raw));
            texts.add(check("com.brinora.proxy.bingo.screens." + name, raw));
        }
        for (String cls : others) {
            String simple = cls.substring(cls.lastIndexOf('.') + 1).replace("Activity", "").toLowerCase();
            // The one layout whose name is not the class name in lower case.
            String layout = "activity_" + (simple.equals("agkfun13") ? "agkfun1_3" : simple);
            texts.add(check(cls, app.getResources().getIdentifier(layout, "layout", app.getPackageName())));
        }
        // 78 different layouts, so no two activities share one by mistake.
        assertEquals(78, texts.stream().distinct().count());
    }

    /** Opens the activity and compares what it shows with the expected layout inflated alone. */
    @SuppressWarnings("unchecked")
    private static String check(String cls, int layoutId) throws Exception {
        assertNotEquals(cls, 0, layoutId);
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cls)).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(cls, 1, content.getChildCount());
        View shown = content.getChildAt(0);
        View expected = LayoutInflater.from(activity).inflate(layoutId, content, false);
        String print = print(expected);
        assertEquals(cls, print, print(shown));
        assertTrue(cls, shown.isShown());
        return print;
    }

    /** The view tree's classes, ids and texts. */
    private static String print(View view) {
        StringBuilder out = new StringBuilder(view.getClass().getSimpleName()).append('#').append(view.getId());
        if (view instanceof TextView) {
            out.append('"').append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            out.append('[');
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(print(group.getChildAt(i))).append(',');
            }
            out.append(']');
        }
        return out.toString();
    }
}
