package com.brinora.proxy.bingo.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in front: set when it resumes, cleared when that same activity pauses or is
 * destroyed. Held weakly so a finished activity is not kept alive.
 */
public class VPNActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final VPNActivityLifecycleCallbacks instance = new VPNActivityLifecycleCallbacks();

    private WeakReference<Activity> current = new WeakReference<>(null);

    public static VPNActivityLifecycleCallbacks getInstance() {
        return instance;
    }

    public static void register(Application app) {
        app.registerActivityLifecycleCallbacks(getInstance());
    }

    /**
     * The resumed activity, or null when none is in front.
     */
    public Activity getCurrent() {
        return current.get();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        clear(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        clear(activity);
    }

    private void clear(Activity activity) {
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }
}
