// Stand-in for the app-events SDK's log categories.
package sdk;

public enum LogCategory {
    APP_EVENTS
}
