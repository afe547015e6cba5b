/*
 * Holds app-wide state as the Application subclass. onCreate builds and loads the settings store
 * and then publishes this object through a static reference, which other code reads via
 * getInstance. Fields are public and mutable with no locking, apart from the atomic restore queue
 * counter. toString dumps a selection of them as JSON.
 */
package com.calranex.timepassages.Datastructures;

import android.app.Application;

import androidx.annotation.NonNull;

import app.billing.BillingManager;
import app.model.AppSettings;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class SharedData extends Application {

    /**
     * This is set only in onCreate, so getInstance returns null until the Application has been
     * created.
     */
    private static SharedData instance;

    public AppSettings persistence;
    public String applicationName;
    public String versionString;
    public String languageCode;
    public String timeZone;
    public int deviceOSLevel;
    public String userId;
    public String userToken;
    public String deviceModel;
    public String userEmail;
    public boolean initialized = false;
    public boolean subscriptionsSupported = true;
    public String monthlySubscriptionPrice;
    public String yearlySubscriptionPrice;
    public BillingManager chartRestoreState = null;
    public final AtomicInteger chartRestoreQueueSize = new AtomicInteger(0);
    public boolean chartsDirty = false;
    public boolean restoreInProgress = false;
    public boolean syncPending = false;

    /**
     * House calculation and chart category names are kept in both directions (key to localized and
     * localized to key). The other maps go only from key to localized text.
     */
    public final HashMap<String, String> keyToLocalizedPlanetNames = new HashMap<>();
    public final HashMap<String, String> keyToLocalizedAspects = new HashMap<>();
    public final HashMap<String, String> keyToLocalizeAstroSigns = new HashMap<>();
    public final HashMap<String, String> localizedToKeyHouseCalc = new HashMap<>();
    public final HashMap<String, String> keyToLocalizedHouseCalc = new HashMap<>();
    public final HashMap<String, String> localizedToKeyChartCategories = new HashMap<>();
    public final HashMap<String, String> keyToLocalizedChartCategories = new HashMap<>();

    public static synchronized SharedData getInstance() {
        return instance;
    }

    /**
     * Does nothing before onCreate has published the instance. Otherwise it creates the settings
     * store if it is missing, reloads it and writes it back.
     */
    public void refreshPersistence() {
        if (instance != null) {
            if (persistence == null) {
                persistence = new AppSettings(getApplicationContext());
            }
            persistence.loadSettings();
            persistence.saveSettings();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        persistence = new AppSettings(getApplicationContext());
        persistence.loadSettings();

        // The instance is published after the settings have loaded, so a caller that gets a
        // non-null instance finds the settings store already created.
        instance = this;
    }

    @NonNull
    @Override
    public String toString() {
        // Null fields are dropped from the output, because JSONObject.put removes a key when given
        // null. The maps are stored as their toString text rather than as nested objects. User id,
        // token and email, language, time zone and several flags are left out.
        JSONObject jResponse = new JSONObject();
        try {
            jResponse.put("applicationName", this.applicationName);
            jResponse.put("versionString", this.versionString);

            jResponse.put("deviceModel", this.deviceModel);
            jResponse.put("deviceOSLevel", this.deviceOSLevel);

            jResponse.put("chartsDirty", this.chartsDirty);
            jResponse.put("subscriptionsSupported", this.subscriptionsSupported);
            jResponse.put("monthlySubscriptionPrice", this.monthlySubscriptionPrice);
            jResponse.put("yearlySubscriptionPrice", this.yearlySubscriptionPrice);
            jResponse.put("chartRestoreQueueSize", this.chartRestoreQueueSize);
            jResponse.put("keyToLocalizedPlanetNames", this.keyToLocalizedPlanetNames.toString());
            jResponse.put("keyToLocalizedAspects", this.keyToLocalizedAspects.toString());
            jResponse.put("keyToLocalizeAstroSigns", this.keyToLocalizeAstroSigns.toString());
            jResponse.put("localizedToKeyHouseCalc", this.localizedToKeyHouseCalc.toString());
            jResponse.put("keyToLocalizedHouseCalc", this.keyToLocalizedHouseCalc.toString());
            jResponse.put("localizedToKeyChartCategories", this.localizedToKeyChartCategories.toString());
            jResponse.put("keyToLocalizedChartCategories", this.keyToLocalizedChartCategories.toString());

            jResponse.put("Persistent variables", this.persistence.toString());
        }
        catch (Exception e) {
            e.printStackTrace();
            return " ";
        }
        return jResponse.toString();
    }
}
