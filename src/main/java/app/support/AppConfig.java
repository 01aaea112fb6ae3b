/*
 * Holds the build facts in final fields, filled through the nested Builder's chained setters and
 * fixed by build, which copies each builder field once. The getters only read those fields, so
 * changing the builder after build does not reach an AppConfig already made.
 */
package app.support;

/**
 * The app's build facts handed to VpnManager.init. resourceName is stored as the app name,
 * channel is the store channel.
 */
public class AppConfig {

    private final String appCode;
    private final String resourceName;
    private final int versionCode;
    private final String versionName;
    private final String channel;
    private final boolean debug;

    /**
     * Copies the builder's values as they are at this moment; any field whose setter never ran
     * stays null, 0 or false.
     */
    private AppConfig(Builder builder) {
        this.appCode = builder.appCode;
        this.resourceName = builder.resourceName;
        this.versionCode = builder.versionCode;
        this.versionName = builder.versionName;
        this.channel = builder.channel;
        this.debug = builder.debug;
    }

    public String getChannel() {
        return channel;
    }

    public String getAppCode() {
        return appCode;
    }

    /**
     * Returns the value given to setResourceName; no other getter exposes it.
     */
    public String getAppName() {
        return resourceName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * Each setter returns this so calls chain. A setter may run more than once and the last value
     * wins, and each build call gives a separate AppConfig.
     */
    public static class Builder {
        private String appCode;
        private String resourceName;
        private int versionCode;
        private String versionName;
        private String channel;
        private boolean debug;

        public Builder setAppCode(String appCode) {
            this.appCode = appCode;
            return this;
        }

        public Builder setResourceName(String resourceName) {
            this.resourceName = resourceName;
            return this;
        }

        public Builder setVersionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder setVersionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public AppConfig build() {
            return new AppConfig(this);
        }
    }
}
