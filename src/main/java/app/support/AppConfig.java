package app.support;

/**
 * The app's build facts handed to VpnManager.init. name is the app code, resourceName the app
 * name, source the store channel.
 */
public class AppConfig {

    private final String name;
    private final String resourceName;
    private final int versionCode;
    private final String versionName;
    private final String source;
    private final boolean debug;

    private AppConfig(Builder builder) {
        this.name = builder.name;
        this.resourceName = builder.resourceName;
        this.versionCode = builder.versionCode;
        this.versionName = builder.versionName;
        this.source = builder.source;
        this.debug = builder.debug;
    }

    public String getChannel() {
        return source;
    }

    public String getAppCode() {
        return name;
    }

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

    public static class Builder {
        private String name;
        private String resourceName;
        private int versionCode;
        private String versionName;
        private String source;
        private boolean debug;

        public Builder setName(String name) {
            this.name = name;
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

        public Builder setSource(String source) {
            this.source = source;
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
