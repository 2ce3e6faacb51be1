/** Stand-in for the Adjust SDK: the configuration Adjust.onCreate is given. */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final Context context;
    private final String appToken;
    private final String environment;
    private long[] appSecret;
    private LogLevel logLevel;

    /**
     * Unlike the Adjust SDK, this stub checks neither the token's length nor the environment's
     * value.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    /** Secret id and its four parts. */
    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4) {
        appSecret = new long[] {secretId, info1, info2, info3, info4};
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getEnvironment() {
        return environment;
    }

    public long[] getAppSecret() {
        return appSecret;
    }

    @Override
    public String toString() {
        return "token=" + appToken + " environment=" + environment + " secretId="
                + (appSecret == null ? "none" : String.valueOf(appSecret[0])) + " logLevel=" + logLevel;
    }
}
