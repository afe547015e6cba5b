// Stand-in for the app-events SDK's logger: initialization only, nothing is sent anywhere.
package events;

import android.app.Application;

public final class EventLogger {
    private EventLogger() {
    }

    public static void initialize(Application application) {
    }
}
