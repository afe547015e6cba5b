/*
 * Holds the app's user preferences, cached location and timing values, sync state and login data
 * as public fields, and copies them to and from a private SharedPreferences file by reflection.
 * saveSettings and loadSettings walk every declared field and choose the store or read call from
 * the field's type name, using each field's name as its preference key. Fields of other types,
 * such as the Context, are skipped. Until loadSettings runs, the fields hold their initializer
 * defaults. toString builds a separate JSON snapshot from a hand-written key list, which nothing
 * in this class reads back.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.json.JSONObject;

public class AppSettings {

    public String chartDefaultCountry = "USA";
    public String chartDefaultState = "CA";
    public String chartDefaultCity = "San Francisco";
    public boolean minorAspectsFlag = false;
    public boolean oneDegreeOnlyFlag = false;
    public boolean includeDeclinationsFlag = true;
    public boolean includeLunarFlag = false;
    public boolean includeAsteroidsFlag = true;
    public boolean includeCentaursFlag = true;
    public boolean includeErisTNOsFlag = true;
    public boolean otherCentaursFlag = false;
    public boolean majorAsteroidsFlag = false;
    public boolean erisTNOFlag = false;
    public boolean includeSmallerTNOs = false;
    public boolean lilithVertexFlag = false;
    public boolean dayNightFormulaFlag = false;
    public boolean meanNodeFlag = false;
    public boolean showAspectLines = true;
    public boolean drawThinAspects = false;
    public boolean aspectLinesToBiWheel = false;
    public boolean includeEris = false;
    public boolean includeHaumea = false;
    public boolean includeMakemake = false;
    public boolean includeSedna = false;
    public boolean includeChiron = true;

    public int defaultHouseCuspMargin = 1;
    public String defaultHousecalc = "Placidus";
    public String timeFormat = "g:i a";
    public String dateFormat = "F j, Y";
    public boolean useGPS = false;

    // Values for Current function
    public boolean currentNeedsUpdating = true;
    public boolean unusedFlag;
    public boolean useGpsFallback = false;
    public long lastCurrentUpdate = 0;

    // seconds between GPS checks
    public final long currentGpsRefreshSeconds = 60L * 15;
    /**
     * Doubles are persisted as their 64-bit pattern through putLong, since SharedPreferences has
     * no double type, so these coordinates survive a save and load without the rounding a float
     * would add.
     */
    public double lastCheckedCurrentLatitude;
    public double lastCheckedCurrentLongitude;
    public int currentRefreshYear = 0;
    public int currentRefreshMonth = 0;
    public int currentRefreshDay = 0;
    public double currentLatitude;
    public double currentLongitude;
    /**
     * Stored with putFloat and read with getFloat, so it round-trips as a float.
     */
    public float currentTimezone;
    public boolean gpsDst = false;

    // Values for sync function
    public long chartsLastSynch = 0;
    /**
     * Persisted by saveSettings, but loadSettings resets it to 5 after reading, so a stored value
     * never outlasts a reload.
     */
    public int syncRefreshMinutes = 5;
    /**
     * Final fields are still written by saveSettings, but loadSettings cannot overwrite them:
     * Field.set on a final field throws IllegalAccessException, which is caught. So this stays 5
     * and currentGpsRefreshSeconds stays 900 (60 × 15), whatever the file holds.
     */
    public final int autoDeleteTransitDays = 5;
    // set when the global chart settings changed for all charts
    public boolean globalSyncPending = false;

    // Timestamp from last settings saving update
    public long settingsTimeStamp = -1;
    public int sessionVersion = 1;

    // active user data
    public boolean hasLoggedInForReal = false;
    public boolean newUserPopupCompleted = false;
    public String sessionId = null;
    public String sessionPassword = null;
    public String customerId = null;
    public String userName = null;

    // Base URL of the JSON API server
    public String apiBaseUrl = "https://api.chartservice.example";

    public boolean hasActiveCloudSubscription = false;
    public boolean googleAccountHasSubscription = false;

    // for real: cloud has also acknowledged that the user has a subscription
    public boolean cloudAcknowledgedSubscription = false;

    public String apiPlatform = " (Live)";

    public boolean hasReviewed = false;
    public int nagPoints = 0;
    public boolean nightModeChanged = false;
    public int dayNightMode = 2;

    public String lastNatalCreatedId = null;
    // chart whose settings the "this chart" box of the chart-settings page rewrites
    public String generalChartIdent = null;

    public String tempMeChartString = null;

    public String defaultChartSettingsString = null;

    public boolean freshInstall3 = true;

    /**
     * Its type matches no case in the save and load switches, so it is never persisted; it is only
     * used to open the preferences file.
     */
    public final Context context;

    // Constructor needs context to link to the shared settings file
    public AppSettings(Context context) {
        // Only stores the context; the fields keep their initializer defaults until loadSettings
        // is called.
        this.context = context;
    }

    // ---------------------------------------------------------------------------------
    // Settings file save and load functions, for persisting in between app invocations

    public void saveSettings() {

        // Get object pointing to shared preferences file
        SharedPreferences settings = context.getSharedPreferences(
            "TimePassages", Context.MODE_PRIVATE);

        // Create editor for data elements
        SharedPreferences.Editor editor = settings.edit();

        // Save data elements to the shared preferences file
        for (Field field : this.getClass().getDeclaredFields()) {
            // Each field gets its own try, so a failing reflective read skips only that field, and
            // the failure is dropped silently.
            try {
                String fieldName = field.getName();
                // Class.toString returns the bare name for primitives, such as "int", and "class "
                // plus the full name for classes, which is what the case labels match. A field of
                // any other type, including a boxed Integer, falls through without being saved.
                String fieldType = field.getType().toString();
                switch (fieldType) {
                    case "int":
                        editor.putInt(fieldName, field.getInt(this));
                        break;
                    case "boolean":
                        editor.putBoolean(fieldName, field.getBoolean(this));
                        break;
                    case "long":
                        editor.putLong(fieldName, field.getLong(this));
                        break;
                    case "class java.lang.String":
                        editor.putString(fieldName, (String) field.get(this));
                        break;
                    case "double":
                        // Example: 37.5 is stored as the long 0x4042C00000000000, and loadSettings
                        // turns those bits back into exactly 37.5.
                        editor.putLong(fieldName, Double.doubleToRawLongBits(field.getDouble(this)));
                        break;
                    case "float":
                        editor.putFloat(fieldName, field.getFloat(this));
                        break;
                }
            } catch (Exception e) {
                // Do nothing
            }
            editor.apply();
        }
    }

    // Load settings file.
    public void loadSettings() {

        // Get shared preferences file
        SharedPreferences settings = context.getSharedPreferences(
            "TimePassages", Context.MODE_PRIVATE);

        // Load the data elements from the shared settings preferences into our fields
        for (Field field : this.getClass().getDeclaredFields()) {
            // The field name is the preference key, so renaming a field orphans its stored value
            // and the field falls back to its initializer default.
            String fieldName = field.getName();

            // Only if preferences file contains this field to avoid crash
            if (settings.contains(fieldName)) {
                // If a key was stored under a different type than the field now has, the typed
                // getter throws ClassCastException, and the catch leaves the field at its current
                // value.
                String fieldType = field.getType().toString();
                switch (fieldType) {
                    case "double":
                        try {
                            // Reverses the raw-bits encoding from saveSettings; the default
                            // argument is never used because contains was checked first.
                            this.getClass().getField(fieldName).set(this, Double.longBitsToDouble(settings.getLong(fieldName, Double.doubleToLongBits(0))));
                        } catch (Exception e) {
                            // Do nothing, can't set field
                        }
                        break;
                    case "int":
                        try {
                            // getField finds only public fields, and set unboxes the Integer into
                            // the int field; a non-public field would throw NoSuchFieldException
                            // and be skipped.
                            this.getClass().getField(fieldName).set(this, settings.getInt(fieldName, 0));
                        } catch (Exception e) {
                            // Do nothing, can't set field
                        }
                        break;
                    case "long":
                        try {
                            this.getClass().getField(fieldName).set(this, settings.getLong(fieldName, 0));
                        } catch (Exception e) {
                            // Do nothing, can't set field
                        }
                        break;
                    case "boolean":
                        try {
                            this.getClass().getField(fieldName).set(this, settings.getBoolean(fieldName, false));
                        } catch (Exception e) {
                            // Do nothing, can't set field
                        }
                        break;
                    case "class java.lang.String":
                        try {
                            this.getClass().getField(fieldName).set(this, settings.getString(fieldName, null));
                        } catch (Exception e) {
                            // Do nothing, can't set field
                        }
                        break;
                    case "float":
                        try {
                            this.getClass().getField(fieldName).set(this, settings.getFloat(fieldName, 0));
                        } catch (Exception e) {
                            // Do nothing, can't set field
                        }
                        break;
                }
            }
        }
        // Let's have it all sync at least every 5 minutes
        syncRefreshMinutes = 5;
    }

    /**
     * Builds the JSON from an explicit key list rather than by reflection, so new fields must be
     * added here by hand. Most keys equal the field names, but sessionId, sessionPassword and
     * customerId are written as session_id, session_password and customer_id, and
     * currentGpsRefreshSeconds as currentGPSRefreshSeconds. unusedFlag, useGpsFallback, gpsDst,
     * globalSyncPending, sessionVersion, newUserPopupCompleted, apiBaseUrl and generalChartIdent
     * are not written.
     */
    @Override
    public String toString() {
        // org.json's put removes the key when the value is null, so null strings, such as
        // sessionId before login, are absent from the output rather than written as null.
        JSONObject oldJson = new JSONObject();
        try {
            oldJson.put("chartDefaultCountry", chartDefaultCountry);
            oldJson.put("chartDefaultState", chartDefaultState);
            oldJson.put("chartDefaultCity", chartDefaultCity);
            oldJson.put("minorAspectsFlag", minorAspectsFlag);
            oldJson.put("oneDegreeOnlyFlag", oneDegreeOnlyFlag);
            oldJson.put("includeDeclinationsFlag", includeDeclinationsFlag);
            oldJson.put("includeLunarFlag", includeLunarFlag);
            oldJson.put("includeAsteroidsFlag", includeAsteroidsFlag);
            oldJson.put("includeCentaursFlag", includeCentaursFlag);
            oldJson.put("includeErisTNOsFlag", includeErisTNOsFlag);
            oldJson.put("otherCentaursFlag", otherCentaursFlag);
            oldJson.put("majorAsteroidsFlag", majorAsteroidsFlag);
            oldJson.put("erisTNOFlag", erisTNOFlag);
            oldJson.put("includeSmallerTNOs", includeSmallerTNOs);
            oldJson.put("lilithVertexFlag", lilithVertexFlag);
            oldJson.put("dayNightFormulaFlag", dayNightFormulaFlag);
            oldJson.put("meanNodeFlag", meanNodeFlag);
            oldJson.put("showAspectLines", showAspectLines);
            oldJson.put("drawThinAspects", drawThinAspects);
            oldJson.put("aspectLinesToBiWheel", aspectLinesToBiWheel);
            oldJson.put("includeEris", includeEris);
            oldJson.put("includeHaumea", includeHaumea);
            oldJson.put("includeMakemake", includeMakemake);
            oldJson.put("includeSedna", includeSedna);
            oldJson.put("includeChiron", includeChiron);
            oldJson.put("defaultHouseCuspMargin", defaultHouseCuspMargin);
            oldJson.put("defaultHousecalc", defaultHousecalc);
            oldJson.put("timeFormat", timeFormat);
            oldJson.put("dateFormat", dateFormat);
            oldJson.put("useGPS", useGPS);
            oldJson.put("currentNeedsUpdating", currentNeedsUpdating);
            oldJson.put("lastCurrentUpdate", lastCurrentUpdate);
            oldJson.put("currentGPSRefreshSeconds", currentGpsRefreshSeconds);
            oldJson.put("currentRefreshYear", currentRefreshYear);
            oldJson.put("currentRefreshMonth", currentRefreshMonth);
            oldJson.put("currentRefreshDay", currentRefreshDay);
            // put rejects NaN and infinite doubles with a JSONException, and the catch below then
            // ends the build, so every key after the failing one is missing from the result.
            oldJson.put("lastCheckedCurrentLatitude", lastCheckedCurrentLatitude);
            oldJson.put("lastCheckedCurrentLongitude", lastCheckedCurrentLongitude);
            oldJson.put("currentLatitude", currentLatitude);
            oldJson.put("currentLongitude", currentLongitude);
            oldJson.put("currentTimezone", currentTimezone);
            oldJson.put("chartsLastSynch", chartsLastSynch);
            oldJson.put("syncRefreshMinutes", syncRefreshMinutes);
            oldJson.put("autoDeleteTransitDays", autoDeleteTransitDays);
            oldJson.put("settingsTimeStamp", settingsTimeStamp);
            oldJson.put("hasLoggedInForReal", hasLoggedInForReal);
            oldJson.put("session_id", sessionId);
            oldJson.put("session_password", sessionPassword);
            oldJson.put("customer_id", customerId);
            oldJson.put("userName", userName);
            oldJson.put("hasActiveCloudSubscription", hasActiveCloudSubscription);
            oldJson.put("googleAccountHasSubscription", googleAccountHasSubscription);
            oldJson.put("cloudAcknowledgedSubscription", cloudAcknowledgedSubscription);
            oldJson.put("apiPlatform", apiPlatform);
            oldJson.put("freshInstall3", freshInstall3);
            oldJson.put("hasReviewed", hasReviewed);
            oldJson.put("nagPoints", nagPoints);
            oldJson.put("dayNightMode", dayNightMode);
            oldJson.put("nightModeChanged", nightModeChanged);
            oldJson.put("lastNatalCreatedId", lastNatalCreatedId);
            oldJson.put("tempMeChartString", tempMeChartString);
            oldJson.put("defaultChartSettingsString", defaultChartSettingsString);
        } catch (Exception e) { /* ignored */ }
        // Returns whatever was added before any failure, at worst "{}"; never null.
        return oldJson.toString();
    }
}
