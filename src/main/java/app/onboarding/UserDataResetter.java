/*
 * Wipes a user's local data: it deletes data files and all stored charts, puts the persisted
 * settings back to fixed defaults and saves them. It then either relaunches the main activity in a
 * fresh task or finishes the calling activity.
 */
package app.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calranex.timepassages.Datastructures.SharedData;

import app.model.AppSettings;

import app.chart2.ChartsDBHelper;
import app.chart2.AppUtils;

/***************************************************************************************************
 *
 * Resets all local user data and settings to their defaults.
 *
 */

public class UserDataResetter {

    private final Context point;

    public UserDataResetter(Context ct) {
        this.point = ct;
    }

    /**
     * startMain must not be null, since it is unboxed; when it is false the stored context must be
     * an Activity, because it is cast and finished.
     */
    public void resetUserData (Boolean startMain) {

        ChartsDBHelper dba = ChartsDBHelper.getInstance(point);
        SharedData sharedData;
        AppSettings appSettings;

        // Delete all local files associated with the user
        try {
            // A failure here is logged and skipped, so charts and settings are still reset.
            AppUtils.deleteAllDataFiles(point);
        } catch (Exception ex) {
            AppUtils.logError(point, "TAG", "Exception deleting user files:", AppUtils.stackTraceToString(ex), null);
        }
        dba.deleteAllCharts();

        // Set default values for a new user
        sharedData = SharedData.getInstance();
        sharedData.initialized = true;
        appSettings = sharedData.persistence;
        appSettings.sessionId =  null;
        appSettings.sessionPassword = null;
        appSettings.customerId = null;
        appSettings.userName = null;
        appSettings.hasLoggedInForReal = false;
        appSettings.syncRefreshMinutes = 5;
        appSettings.hasActiveCloudSubscription = false;
        appSettings.googleAccountHasSubscription = false;
        appSettings.cloudAcknowledgedSubscription = false;
        appSettings.useGPS = false;
        appSettings.currentNeedsUpdating = true;
        appSettings.useGpsFallback = false;
        appSettings.lastCurrentUpdate = 0;
        appSettings.chartsLastSynch = 0;
        appSettings.settingsTimeStamp = -1L;
        appSettings.chartDefaultCountry = "USA";
        appSettings.chartDefaultState = "CA";
        appSettings.chartDefaultCity = "San Francisco";
        appSettings.tempMeChartString = null;
        appSettings.lastNatalCreatedId = null;
        // Only this call persists the field changes made above, so every default must be set
        // before it.
        appSettings.saveSettings();

        // Start MainActivity in a fresh task, or else finish the calling activity
        if (startMain) {
            // Any failure to launch is swallowed, leaving the data already reset.
            try {
                Intent logoutIntent = new Intent().setClassName(this.point, "com.calranex.timepassages.MainActivity");
                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the activity, as when
                // the chart list sync calls this during its background work, and CLEAR_TASK drops
                // the existing back stack.
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                point.startActivity(logoutIntent);
            } catch (Exception ignored) {
            }
        } else {
            ((Activity)point).finish();
        }
    }
}
