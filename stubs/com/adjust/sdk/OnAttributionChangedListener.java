// Stand-in for the Adjust SDK attribution listener (com.adjust.sdk:adjust-android is not served).
package com.adjust.sdk;

public interface OnAttributionChangedListener {

    void onAttributionChanged(AdjustAttribution attribution);
}
