// Stand-in for the app-events SDK's configuration: accepts the debug switch and log categories; nothing is logged.
package sdk;

public final class SdkConfig {
    private SdkConfig() {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void addLogCategory(LogCategory category) {
    }
}
