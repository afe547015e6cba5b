/*
 * Final onboarding screen that collects the user's current location, asks the chart engine to
 * build the profile chart, and then hands off to MainActivity. The chart under construction
 * arrives as JSON in sharedData.persistence.tempMeChartString and is parsed into chartData. The
 * location comes either from the device's last known position, reverse-geocoded and shortened to
 * compact country and state forms, or from a picked location delivered to onLocationPicked.
 * Continue writes chartData back to tempMeChartString, fetchNatalChart re-parses it and starts
 * NatalChartTask, and responseHandler stores the finished chart in ChartsDBHelper and opens
 * MainActivity. A reply that does not end in a stored chart still opens MainActivity after a
 * three-second delay.
 */
package com.calranex.timepassages.OnBoardLoginRestoreSynchronize;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import app.model.ChartStructure;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.InterpretationLoader;
import app.chart2.MessageDialog;
import app.chart2.NatalChartTask;

import app.billing.FlagChartPurchasedAsync;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.onboarding.UserDataResetter;

import app.settings.SettingsSyncer;

import org.json.JSONObject;

import app.location.LocationsChooserDialog;

public class CreateProfileCurrentLocationActivity extends AppCompatActivity
{
    /**
     * Passed as the source name in each AppUtils.logError call on this screen.
     */
    private final String tag = "CreateProfileCurrentLocationActivity";
    private Context context;
    //UI
    SeekBar progressBar;
    TextView locationText;
    TextView useCurrentLocationText;
    AppCompatButton skipButton, continueButton;
    ImageButton closeButton;
    //Data
    private ChartStructure chartData;
    /**
     * Maps lower-case full US state names to two-letter codes. It is filled once in onCreate and
     * read only by toStateCode, which casts the values back to String because the map is untyped.
     */
    private Map stateAbbreviations;
    private final SharedData sharedData = SharedData.getInstance();
    private FusedLocationProviderClient locationClient;

    @Override
    protected void attachBaseContext(Context baseContext) {
        // Create a new configuration
        Configuration newConfig = new Configuration(baseContext.getResources().getConfiguration());
        // Pinning fontScale to 1.0 makes this screen lay out the same whatever the system
        // font-size setting is.
        newConfig.fontScale = 1.0f; // Set the default font scale

        // Apply the new configuration to the base context
        applyOverrideConfiguration(newConfig);
        super.attachBaseContext(baseContext);
    }
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile_current_location);

        context = this;
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        initStateAbbreviations();

        progressBar = findViewById(R.id.progress_bar);
        locationText = findViewById(R.id.location_text);
        useCurrentLocationText = findViewById(R.id.use_current_location_text);

        // tempMeChartString is this screen's only input; without it there is no chart to complete,
        // so the screen backs out instead of wiring its views.
        String tempChartString = sharedData.persistence.tempMeChartString;
        if (tempChartString == null) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            chartData = new ChartStructure(tempChartString);
            String city = chartData.currentCity;
            // A previously chosen city is shown straight away, so coming back to this screen keeps
            // the earlier choice.
            if (city != null && !city.equals(""))
                locationText.setText(formatLocation());

            useCurrentLocationText.setOnClickListener(this::onUseCurrentLocationClick);
            // The alert only informs and the screen stays usable; the network is checked again
            // before the chooser opens and before the chart request.
            if (!AppUtils.isNetworkConnected(this))
                showNoNetworkAlert();

            locationText.setOnClickListener(this::onEditLocationClick);

            skipButton = findViewById(R.id.skip_button);
            skipButton.setOnClickListener(this::onSkipClick);

            continueButton = findViewById(R.id.continue_button);
            continueButton.setOnClickListener(this::onContinueClick);

            closeButton = findViewById(R.id.close_button);
            closeButton.setOnClickListener(this::onCloseClick);

            // Sets the Continue button's look from whatever text the location field holds after
            // the prefill above.
            updateContinueButton();
        }
    }
    private void onUseCurrentLocationClick(View v)
    {
        //detect location from the last known device location
        detectCurrentLocation();
    }
    private void onEditLocationClick(View v)
    {
        // The chooser needs the network; when offline, only the alert is shown.
        if (!AppUtils.isNetworkConnected(context)) {
            showNoNetworkAlert();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            LocationsChooserDialog locationsChooserDialog = new LocationsChooserDialog();
            Bundle args = new Bundle();
            args.putInt("locationType", 107);
            args.putString("Title", context.getResources().getString(R.string.location_choose_dialog_label));
            //if no previous location set NewChart else EditLocation
            String city = chartData.currentCity;
            // With no city yet, the dialog opens in NewChart mode; otherwise it receives the
            // current country, state and city and opens in EditLocation mode.
            if (city == null || city.equals(""))
                args.putString("type", "NewChart");
            else {
                args.putString("currentCountry", chartData.currentCountry);
                args.putString("currentState", chartData.currentState);
                args.putString("currentCity", chartData.currentCity);
                args.putString("type", "EditLocation");
            }
            locationsChooserDialog.setArguments(args);
            locationsChooserDialog.show(fm, "dialog");
        }
    }
    /**
     * Skipping leaves tempMeChartString untouched and opens MainActivity as a fresh task, clearing
     * the onboarding screens from the back stack.
     */
    private void onSkipClick(View v)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    /**
     * Tapping Continue without a city does nothing; the button's disabled look comes only from
     * updateContinueButton.
     */
    private void onContinueClick(View v) {
        if (hasLocation()) {
            //save current location and create full chart
            sharedData.persistence.tempMeChartString = chartData.toJsonString();
            sharedData.persistence.saveSettings();
            progressBar.setProgress(100, true);
            fetchNatalChart();
        }
    }
    private void onCloseClick(View v) {
        finish();
    }
    /**
     * Receives NatalChartTask's reply on the main thread, where this handler is created with the
     * activity. The bundle carries the request kind, the raw JSON response and TPParams, which is
     * used only in log messages.
     */
    private final Handler responseHandler = new Handler(msg ->
    {
        int httpRequest = msg.getData().getInt("httpRequest");
        String httpResponse = msg.getData().getString("httpResponse");
        String altParameters = msg.getData().getString("TPParams");
        ChartsDBHelper db = ChartsDBHelper.getInstance(this);
        // A missing or blank response, or any request kind other than 10, skips straight to the
        // delayed hand-off at the end.
        if (httpResponse != null && !httpResponse.trim().equals("") && httpRequest == 10) {
            try {
                JSONObject retval = new JSONObject(httpResponse);
                int status = retval.getInt("status");
                // Status 0 builds the chart. Every other status, and any parse failure, shows a
                // message and then reaches finishAfterDelay.
                switch (status) {
                    case 0 -> {
                        try {
                            // Records the subscription level sent with the chart, defaulting to 0
                            // when the field is absent.
                            AppUtils.updateSyncState(context, retval.optInt("subscription_level", 0));

                            // Fills this.chartData, which fetchNatalChart replaced with the
                            // freshly parsed chart just before the request.
                            ChartStructure chartStructure = this.chartData;
                            String chartImagePath = retval.getJSONObject("value").getString("chart_image");
                            String baseJson = retval.getJSONObject("value").getString("chart_json");
                            // An empty image path, or a chart_json that reads as the text "null",
                            // counts as a failed chart: it is logged and reported, and the delayed
                            // hand-off still runs.
                            if (chartImagePath.equals("") || baseJson.equals("null")) {
                                AppUtils.logError(context, tag, "Error from makeNatal", " with params: " + altParameters, httpResponse);
                                AppUtils.showToast(context.getResources().getString(R.string.natal_chart_error));
                            } else {
                                chartStructure.dayLight = retval.getJSONObject("value").getBoolean("dst");
                                chartStructure.lmtAtlas = retval.getJSONObject("value").getBoolean("lmt_atlas");
                                chartStructure.chartTimeStamp = retval.getJSONObject("value").getLong("updated_seconds");
                                chartStructure.miscUpdateTime = retval.getJSONObject("value").getLong("misc_updated_seconds");
                                chartStructure.chartId = retval.getJSONObject("value").getString("new_chart_id");
                                // The base64 chart image is saved under the new chart id, and the
                                // value returned is kept as chartGraphId.
                                chartStructure.chartGraphId = AppUtils.saveBase64Image(this, chartImagePath, chartStructure.chartId);
                                chartStructure.json = retval.getJSONObject("value").getJSONObject("chart_json").getJSONObject("base").toString();
                                //clear tempMeChartString
                                sharedData.persistence.tempMeChartString = null;
                                sharedData.persistence.saveSettings();

                                // A defaultUser chart is marked purchased with a free-chart
                                // purchase record and reported through FlagChartPurchasedAsync.
                                // Its house system and location are then copied into the persisted
                                // chart defaults.
                                if (chartStructure.defaultUser) {
                                    chartStructure.purchased = true;
                                    chartStructure.purchaseJson = AppUtils.buildFreeChartPurchaseJson().toString();
                                    new FlagChartPurchasedAsync(context, chartStructure).start();

                                    //save auto created default Chart as defaults
                                    sharedData.persistence.defaultHousecalc = chartStructure.houseCalc;
                                    sharedData.persistence.chartDefaultCountry = chartStructure.currentCountry;
                                    sharedData.persistence.chartDefaultState = chartStructure.currentState;
                                    sharedData.persistence.chartDefaultCity = chartStructure.currentCity;
                                    // Settings are uploaded only when online; when offline, the
                                    // new defaults stay in local persistence only.
                                    if (AppUtils.isNetworkConnected(context)) {
                                        SettingsSyncer settingsSyncer = new SettingsSyncer(context, false, true, true, false);
                                        settingsSyncer.uploadSettings();
                                    }
                                    // A default chart adds 30 to the usage count, on top of the 20
                                    // that every new chart adds below.
                                    AppUtils.addUsageCount(30);
                                }
                                AppUtils.addUsageCount(20);

                                db.addGeneralChart(chartStructure);
                                sharedData.persistence.lastNatalCreatedId = chartStructure.chartId;
                                sharedData.chartsDirty = true;

                                // Interpretations load on a separate thread from the base chart
                                // JSON, and the hand-off below does not wait for them.
                                if (chartStructure.json != null) {
                                    Runnable runnable = new InterpretationLoader(context, "natal", chartStructure);
                                    Thread interpretationLoaderThread = new Thread(runnable);
                                    interpretationLoaderThread.start();
                                }

                                SharedData.getInstance().initialized = true;
                                Intent intent = new Intent(this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                                // Returning here skips finishAfterDelay, so a successful build
                                // opens MainActivity once, immediately, with a cleared task.
                                return true;
                            }
                        } catch (Exception e) {
                            // A failure while storing the chart is logged with its stack trace,
                            // and the exception's own message is shown; the delayed hand-off then
                            // runs.
                            AppUtils.logError(context, tag, "JSON Error processing natal response", " for params:" + altParameters + " Error:" + AppUtils.stackTraceToString(e) + httpResponse, httpResponse);
                            AppUtils.showToast(e.getMessage());
                        }
                    }
                    case 23 -> AppUtils.showConfirmDialog(context);
                    case 1, 7 -> {
                        AppUtils.logError(context, tag, "Chart engine returned error", httpResponse, null);
                        AppUtils.showToast(context.getResources().getString(R.string.chart_engine_error));
                    }
                    // Statuses 8, 9 and 12 reset the user's data; MainActivity is still opened
                    // three seconds later.
                    case 8, 9, 12 -> new UserDataResetter(context).resetUserData(true); //logout
                    case 27 ->
                            AppUtils.showToast(context.getResources().getString(R.string.chart_limit_reached));
                    default -> {
                        AppUtils.logError(context, tag, "Cloud processing natal response", status + " for params:" + altParameters + httpResponse, null);
                        AppUtils.showToast(context.getResources().getString(R.string.natal_chart_error));
                    }
                }
            } catch (Exception e) {
                // Malformed JSON or a missing status field ends up here.
                AppUtils.logError(context, tag, "JSON Error processing natal response", " for params:" + altParameters + " error:" + AppUtils.stackTraceToString(e), httpResponse);
                AppUtils.showToast(context.getResources().getString(R.string.natal_chart_error));
            }
        }
        // Reached on every path except a stored chart, so the screen always moves on to
        // MainActivity after three seconds, even after an error.
        finishAfterDelay();
        return true;
    });
    /**
     * Runs only after onContinueClick has saved tempMeChartString. When offline, it shows the
     * alert and the user must tap Continue again.
     */
    private void fetchNatalChart()
    {
        //get natal from chart engine, and insert new chart into local db.
        if (!AppUtils.isNetworkConnected(context)) showNoNetworkAlert();
        else {
            // chartData is replaced with this re-parsed copy so that the handler fills the same
            // object that was sent to the task.
            ChartStructure meChartStructure = new ChartStructure(sharedData.persistence.tempMeChartString);
            chartData = meChartStructure;
            NatalChartTask natalChartTask = new NatalChartTask(context, false, false, false, null, meChartStructure, null, responseHandler);
            // The task receives no string arguments; its inputs, including responseHandler for the
            // reply, all come through the constructor.
            natalChartTask.execute(new String[0]);
        }
    }
    //---------------------------------------UTILS-----------------------------------------------------
    private void initStateAbbreviations() {
        // Holds 51 entries, the 50 states plus the District of Columbia. Keys must be lower case
        // because toStateCode lower-cases each lookup.
        stateAbbreviations = new HashMap<>();
        stateAbbreviations.put("alabama", "AL");
        stateAbbreviations.put("alaska", "AK");
        stateAbbreviations.put("arizona", "AZ");
        stateAbbreviations.put("arkansas", "AR");
        stateAbbreviations.put("california", "CA");
        stateAbbreviations.put("colorado", "CO");
        stateAbbreviations.put("connecticut", "CT");
        stateAbbreviations.put("delaware", "DE");
        stateAbbreviations.put("district of columbia", "DC");
        stateAbbreviations.put("florida", "FL");
        stateAbbreviations.put("georgia", "GA");
        stateAbbreviations.put("hawaii", "HI");
        stateAbbreviations.put("idaho", "ID");
        stateAbbreviations.put("illinois", "IL");
        stateAbbreviations.put("indiana", "IN");
        stateAbbreviations.put("iowa", "IA");
        stateAbbreviations.put("kansas", "KS");
        stateAbbreviations.put("kentucky", "KY");
        stateAbbreviations.put("louisiana", "LA");
        stateAbbreviations.put("maine", "ME");
        stateAbbreviations.put("maryland", "MD");
        stateAbbreviations.put("massachusetts", "MA");
        stateAbbreviations.put("michigan", "MI");
        stateAbbreviations.put("minnesota", "MN");
        stateAbbreviations.put("mississippi", "MS");
        stateAbbreviations.put("missouri", "MO");
        stateAbbreviations.put("montana", "MT");
        stateAbbreviations.put("nebraska", "NE");
        stateAbbreviations.put("nevada", "NV");
        stateAbbreviations.put("new hampshire", "NH");
        stateAbbreviations.put("new jersey", "NJ");
        stateAbbreviations.put("new mexico", "NM");
        stateAbbreviations.put("new york", "NY");
        stateAbbreviations.put("north carolina", "NC");
        stateAbbreviations.put("north dakota", "ND");
        stateAbbreviations.put("ohio", "OH");
        stateAbbreviations.put("oklahoma", "OK");
        stateAbbreviations.put("oregon", "OR");
        stateAbbreviations.put("pennsylvania", "PA");
        stateAbbreviations.put("rhode island", "RI");
        stateAbbreviations.put("south carolina", "SC");
        stateAbbreviations.put("south dakota", "SD");
        stateAbbreviations.put("tennessee", "TN");
        stateAbbreviations.put("texas", "TX");
        stateAbbreviations.put("utah", "UT");
        stateAbbreviations.put("vermont", "VT");
        stateAbbreviations.put("virginia", "VA");
        stateAbbreviations.put("washington", "WA");
        stateAbbreviations.put("west virginia", "WV");
        stateAbbreviations.put("wisconsin", "WI");
        stateAbbreviations.put("wyoming", "WY");
    }
    /**
     * Uses only the last known position and never requests location permission; without
     * coarse-location permission it only shows a toast.
     */
    private void detectCurrentLocation() {
        // Check if permissions are granted
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // The success listener is bound to this activity, so Play services removes it when
                // the activity stops. A null location still reaches onLocationReceived.
                locationClient.getLastLocation()
                        .addOnFailureListener(this::onLocationFailure)
                        .addOnSuccessListener(this, this::onLocationReceived);
            } catch (Exception e) {
                AppUtils.showToast(getResources().getString(R.string.location_detect_failed));
            }
        } else {
            try {
                AppUtils.showToast(context.getResources().getString(R.string.location_permission_missing));
            } catch (Exception ignore) {
            }
        }
    }
    private void onLocationFailure(Exception e) {
        AppUtils.showToast(getResources().getString(R.string.location_detect_failed));
    }
    /**
     * Fills chartData and the persisted defaults from the first geocoder match; onPause later
     * writes those defaults to storage.
     */
    private void onLocationReceived(Location location) {
        if (location != null) {
            try {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                // Asks for at most one address. An empty result makes get(0) throw, and a geocoder
                // I/O error also throws; the catch turns both into the failure toast.
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                //save locations
                chartData.currentCountry = normalizeCountry(addresses.get(0).getCountryName());
                chartData.currentState = toStateCode(addresses.get(0).getAdminArea());
                chartData.currentCity = addresses.get(0).getLocality();

                //update defaults
                sharedData.persistence.chartDefaultCountry = chartData.currentCountry;
                sharedData.persistence.chartDefaultState = chartData.currentState;
                sharedData.persistence.chartDefaultCity = chartData.currentCity;
                locationText.setText(formatLocation());
                updateContinueButton();
            } catch (Exception e) {
                AppUtils.showToast(getResources().getString(R.string.location_detect_failed));
            }
        } else {
            AppUtils.showToast(getResources().getString(R.string.location_detect_failed));
        }
    }
    private void showNoNetworkAlert() {
        try {
            FragmentManager fm = getSupportFragmentManager();
            String FRAGMENT_TAG = MessageDialog.TAG;
            // Any MessageDialog already shown under the same tag is dismissed first, so repeated
            // checks never stack alerts.
            DialogFragment databaseUpdateCancelDialogFragment = (MessageDialog) fm.findFragmentByTag(FRAGMENT_TAG);
            if (databaseUpdateCancelDialogFragment != null) {
                databaseUpdateCancelDialogFragment.dismiss();
            }

            MessageDialog messageDialog = MessageDialog.newInstanceWithColors(
                    context.getResources().getString(R.string.network_alert_string),
                    null,
                    context.getResources().getString(R.string.try_again_button),
                    context.getResources().getString(R.string.cancel_string),
                    R.color.alert_dialog_neutral_button,
                    R.color.alert_dialog_negative_button
            );
            messageDialog.show(getSupportFragmentManager(), FRAGMENT_TAG);
            //user clicks confirm
            messageDialog.setPositiveListener(v -> confirmOnboardingAlert(messageDialog, v));
            //user clicks cancel
            messageDialog.setNegativeListener(v -> dismissOnboardingAlert(messageDialog, v));
        } catch (Exception e) {
            AppUtils.logError(context, tag, "No network, onboarding", "Exception building Alert:" + AppUtils.stackTraceToString(e), null);
        }
    }
    private static void confirmOnboardingAlert(MessageDialog alertDialog, View v) {
        // User clicked Confirm
        alertDialog.dismiss();
    }
    private static void dismissOnboardingAlert(MessageDialog alertDialog, View v) {
        // User clicked Cancel
        alertDialog.dismiss();
    }
    /**
     * Persists settings whenever the screen goes to the background, which is what stores the
     * location defaults changed by the callbacks.
     */
    @Override public void onPause() {
        super.onPause();
        //save on exit
        sharedData.persistence.saveSettings();
    }
    /**
     * Used only by finishAfterDelay. Unlike the success path, it starts MainActivity without
     * clearing the task.
     */
    private void openMainActivity() {
        SharedData.getInstance().initialized = true;
        // Create an intent to start MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish(); // Finish the current activity
    }
    /**
     * Uses the same empty-city rule as the prefill in onCreate and the mode choice in
     * onEditLocationClick.
     */
    private boolean hasLocation() {
        String city = chartData.currentCity;
        return city != null && !city.equals("");
    }
    /**
     * Takes a picked location from the extras currentCountry, currentState and currentCity when
     * resultCode is RESULT_OK. Any other code leaves chartData unchanged and only toggles the
     * keyboard.
     */
    public void onLocationPicked(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                // current location selected
                chartData.currentCountry = data.getStringExtra("currentCountry");
                chartData.currentState = data.getStringExtra("currentState");
                chartData.currentCity = data.getStringExtra("currentCity");
                //update defaults
                sharedData.persistence.chartDefaultCountry = chartData.currentCountry;
                sharedData.persistence.chartDefaultState = chartData.currentState;
                sharedData.persistence.chartDefaultCity = chartData.currentCity;
                locationText.setText(formatLocation());
                updateContinueButton();
            } catch (Exception e) {
                AppUtils.logError(context, tag, "Exception in onFragmentResult", AppUtils.stackTraceToString(e), null);
                // Returning after a failure also skips the keyboard toggle below.
                return;
            }
        }
        //reset keyboard
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's current state rather than forcing it shown or
            // hidden.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
        }
    }
    /**
     * Only "united states" and "us", in any letter case, are rewritten; null and every other name
     * pass through unchanged.
     */
    private String normalizeCountry(String country) {
        if (country != null && (country.equalsIgnoreCase("united states") || country.equalsIgnoreCase("us"))) {
            return "USA";
        } else {
            //just leave unmodified, will need individual mappings too many
            return country;
        }
    }
    /**
     * Two-letter input is taken as a code already and returned as is. A full name found in
     * stateAbbreviations, in any case, becomes its code ("New York" gives "NY"). Anything else,
     * such as a non-US region, comes back unchanged.
     */
    private String toStateCode(String state) {
        if (state == null || state.length() == 2)
            return state;
        else {
            //map full US state names to their codes
            String code = null;
            try {
                code = (String) stateAbbreviations.get(state.toLowerCase());
                if (code != null && code.length() == 2)
                    return code;
            } catch (Exception e) {
            }
            return state;
        }
    }
    /**
     * Builds "city, state  country" with two spaces before the country; for example, "Austin",
     * "TX" and "USA" give "Austin, TX  USA". A null, empty or literal "null" state drops the ",
     * state" part, and "%26" in the country is shown as "&".
     */
    private String formatLocation() {
        String country, state;
        String location = chartData.currentCity;
        state = chartData.currentState;
        if (state != null && !state.equals("null")) {
            if (!state.equals("")) location = location + ", " + state;
        }
        //append country
        country = chartData.currentCountry.replace("%26", "&");
        location = location + "  " + country;
        return location;
    }
    private void finishAfterDelay() {
        Handler handler = new Handler();
        // The handler is created on the main thread and runs openMainActivity 3000 ms later.
        handler.postDelayed(this::openMainActivity, 3000);
    }
    /**
     * Only changes the button's look; whether Continue acts is decided by hasLocation in
     * onContinueClick. A non-empty field also gets the normal field background.
     */
    private void updateContinueButton() {
        String location = locationText.getText().toString().trim();
        if (location.isEmpty()) {
            continueButton.setBackgroundResource(R.drawable.create_profile_continue_button_disabled);
            continueButton.setTextColor(getColor(R.color.disabled_text));

        } else {
            locationText.setBackground(ContextCompat.getDrawable(this,
                    R.drawable.create_profile_field));
            continueButton.setBackgroundResource(R.drawable.create_profile_continue_button);
            continueButton.setTextColor(getColor(R.color.white));
        }
    }
}
