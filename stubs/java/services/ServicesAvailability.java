// Stand-in for Play services' availability check (GoogleApiAvailability): services are always present, so the check answers 0 (SUCCESS).
package services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class ServicesAvailability {
    public static final int SUCCESS = 0;
    private static final ServicesAvailability instance = new ServicesAvailability();

    public static ServicesAvailability getInstance() {
        return instance;
    }

    public int checkAvailability(Context context) {
        return SUCCESS;
    }

    /**
     * Always false, unlike GoogleApiAvailability, where codes like SERVICE_MISSING are
     * user-resolvable.
     */
    public boolean isResolvable(int errorCode) {
        return false;
    }

    public Dialog createErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
