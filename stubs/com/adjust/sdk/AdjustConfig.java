// Stand-in for the Adjust SDK configuration (com.adjust.sdk:adjust-android is not served): it
// holds what it is given.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public final Context context;
    public final String appToken;
    public final String environment;
    public long[] appSecret;
    public boolean sendInBackground;
    public LogLevel logLevel;
    public OnAttributionChangedListener onAttributionChangedListener;

    /**
     * Stores the token and environment unchecked, whereas the real Adjust SDK checks both and logs
     * an error for invalid ones.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        appSecret = new long[]{secretId, info1, info2, info3, info4};
    }

    public void setSendInBackground(boolean sendInBackground) {
        this.sendInBackground = sendInBackground;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        onAttributionChangedListener = listener;
    }
}
