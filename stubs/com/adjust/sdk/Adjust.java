// Stand-in for the Adjust SDK entry point (com.adjust.sdk:adjust-android is not served): onCreate
// holds the config and reports one attribution, network "Organic" with no cost, to its listener on
// the main looper. Sessions are not tracked, so onResume and onPause do nothing.
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;

public class Adjust {

    public static AdjustConfig config;

    public static void onCreate(final AdjustConfig adjustConfig) {
        config = adjustConfig;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adjustConfig.onAttributionChangedListener != null) {
                    AdjustAttribution attribution = new AdjustAttribution();
                    attribution.network = "Organic";
                    adjustConfig.onAttributionChangedListener.onAttributionChanged(attribution);
                }
            }
        });
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
}
