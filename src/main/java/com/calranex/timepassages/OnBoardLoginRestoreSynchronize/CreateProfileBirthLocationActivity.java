/*
 * Runs the onboarding step that collects a birth place for the profile chart, which is held as
 * JSON in the shared settings' tempMeChartString. onCreate parses that string into a
 * ChartStructure and shows any stored place. Tapping the location field opens a location chooser,
 * and onLocationPicked applies a picked place from an intent's extras to the structure and the
 * field. Continue checks that a city is set, writes the structure back and opens the
 * current-location step; Skip starts the main screen in a fresh task, and Close just finishes.
 */
package com.calranex.timepassages.OnBoardLoginRestoreSynchronize;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.chart2.AppUtils;
import app.chart2.MessageDialog;
import app.location.LocationsChooserDialog;
import app.model.ChartStructure;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

public class CreateProfileBirthLocationActivity extends AppCompatActivity {

    TextView locationText;

    AppCompatButton continueButton;

    AppCompatButton skipButton;

    ImageButton closeButton;

    private Context activityContext;
    private ChartStructure location;
    /**
     * This is read when the activity object is built, which relies on the Application's onCreate
     * having already set the instance.
     */
    private final SharedData sharedData = SharedData.getInstance();
    private final String TAG = "CreateProfileBirthLocationActivity";

    /**
     * Builds text like "Paris, Ile-de-France  France". The state is added only when it is
     * non-null, non-empty and not the literal string "null". The country follows after two spaces,
     * with "%26" turned back into "&". As a side effect, the field's normal background is
     * restored.
     */
    private String getLocationDisplay() {
        locationText.setBackground(ContextCompat.getDrawable(CreateProfileBirthLocationActivity.this, R.drawable.create_profile_field));
        String birthCity = location.birthCity;
        String locationDisplay = birthCity;
        if (location.birthState != null && !location.birthState.equals("null") && !location.birthState.equals("")) {
            locationDisplay = locationDisplay + ", " + location.birthState;
        }
        locationDisplay = locationDisplay + "  " + location.birthCountry.replace("%26", "&");
        return locationDisplay;
    }

    private void onEditLocationClick(View view) {
        if (AppUtils.isNetworkConnected(activityContext)) {
            FragmentManager fm = getSupportFragmentManager();
            LocationsChooserDialog locationsChooser = new LocationsChooserDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("locationType", 104);
            bundle.putString("Title", activityContext.getResources().getString(R.string.location_choose_dialog_label));
            // With a city already chosen, the chooser opens on the current place in edit mode;
            // otherwise it opens for a new entry.
            if (location.birthCity != null && !location.birthCity.equals("")) {
                bundle.putString("currentCountry", location.birthCountry);
                bundle.putString("currentState", location.birthState);
                bundle.putString("currentCity", location.birthCity);
                bundle.putString("type", "EditLocation");
            } else {
                bundle.putString("type", "NewChart");
            }
            locationsChooser.setArguments(bundle);
            locationsChooser.show(fm, "dialog");
        } else {
            showNetworkAlert();
        }
    }

    private void onSkipClick(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task removes the onboarding screens from the back stack, so pressing back
        // on the main screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void onContinueClick(View view) {
        if (validateLocation()) {
            // Writes the updated structure back over the JSON this screen started from, then calls
            // saveSettings before the next screen starts.
            sharedData.persistence.tempMeChartString = location.toJsonString();
            sharedData.persistence.saveSettings();
            
            Intent intent = new Intent(this, CreateProfileCurrentLocationActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        }
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void showNetworkAlert() {
        try {
            String dialogString;
            MessageDialog messageDialog;
            FragmentManager dialogFm = getSupportFragmentManager();
            // Dismissing any dialog already shown under the same tag keeps repeated alerts from
            // stacking.
            MessageDialog messageDialogExisting = (MessageDialog) dialogFm.findFragmentByTag(MessageDialog.TAG);
            if (null != messageDialogExisting) {
                messageDialogExisting.dismiss();
            }
            dialogString = activityContext.getResources().getString(R.string.network_alert_string);
            String title = null;
            messageDialog = MessageDialog.newInstanceWithColors(dialogString, title,
                    activityContext.getResources().getString(R.string.try_again_button),
                    activityContext.getResources().getString(R.string.cancel_string),
                    R.color.alert_dialog_neutral_button,
                    R.color.alert_dialog_negative_button);
            messageDialog.show(getSupportFragmentManager(), MessageDialog.TAG);
            // Both buttons simply close the alert.
            messageDialog.setPositiveListener(v -> messageDialog.dismiss());
            messageDialog.setNegativeListener(v -> messageDialog.dismiss());
        } catch (Exception ex) {
            // Failures while building or showing the alert are logged and otherwise ignored.
            AppUtils.logError(activityContext, TAG, "No network, onboarding", "Exception building Alert:" + AppUtils.stackTraceToString(ex), null);
        }
    }

    /**
     * Checks the structure's city rather than the text field, so the result follows the last
     * picked or stored place. On failure it shows a toast and paints the field with the error
     * color.
     */
    private boolean validateLocation() {
        if (location.birthCity == null || location.birthCity.equals("")) {
            AppUtils.showToast(getResources().getString(R.string.enter_your_city));
            locationText.setBackgroundColor(ContextCompat.getColor(CreateProfileBirthLocationActivity.this, R.color.create_profile_field_error));
            return false;
        }
        return true;
    }

    /**
     * Changes only the button's look and the field background. The button stays clickable, and
     * onContinueClick still runs validateLocation.
     */
    private void updateContinueButton() {
        String locationString = locationText.getText().toString().trim();
        if (locationString.isEmpty()) {
            continueButton.setBackgroundResource(R.drawable.create_profile_continue_button_disabled);
            continueButton.setTextColor(getColor(R.color.disabled_text));
        } else {
            locationText.setBackground(ContextCompat.getDrawable(CreateProfileBirthLocationActivity.this, R.drawable.create_profile_field));
            continueButton.setBackgroundResource(R.drawable.create_profile_continue_button);
            continueButton.setTextColor(getColor(R.color.white));
        }
    }

    /**
     * Expects the extras currentCountry, currentState and currentCity. Any other result code
     * leaves the location unchanged.
     */
    public void onLocationPicked(int resultCode, final Intent dataIntent) {
        if (resultCode == Activity.RESULT_OK) {
            try {
                location.birthCountry = dataIntent.getStringExtra("currentCountry");
                location.birthState = dataIntent.getStringExtra("currentState");
                location.birthCity = dataIntent.getStringExtra("currentCity");

                locationText.setText(getLocationDisplay());
                // This error color is overwritten right away when the displayed text is non-empty,
                // because updateContinueButton then restores the normal field background.
                locationText.setBackgroundColor(ContextCompat.getColor(CreateProfileBirthLocationActivity.this, R.color.create_profile_field_error));
                updateContinueButton();
            } catch (Exception e) {
                AppUtils.logError(activityContext, TAG, "Exception in BirthLocation", AppUtils.stackTraceToString(e), null);
                return;
            }
        }
        try {
            // The soft keyboard is toggled on every call that reaches this point, whether or not a
            // place was picked, and any failure is ignored.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Fixes the font scale at 1.0 so the system text-size setting does not enlarge this
        // screen. The override is applied before the base context is attached, ahead of any
        // resource use.
        Configuration override = new Configuration(newBase.getResources().getConfiguration());
        override.fontScale = 1.0f;
        applyOverrideConfiguration(override);
        super.attachBaseContext(newBase);
    }

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile_birth_location);
        
        activityContext = this;
        locationText = findViewById(R.id.location_text_view);

        // Without a pending profile chart there is nothing to edit, so the screen backs out and no
        // listeners are set up; only the location field has been looked up.
        if (sharedData.persistence.tempMeChartString == null) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            location = new ChartStructure(sharedData.persistence.tempMeChartString);

            // Show the stored birth location, if any
            if (location.birthCity != null && !location.birthCity.equals("")) {
                locationText.setText(getLocationDisplay());
            }

            // This only warns: the screen stays usable, and the network is checked again when the
            // field is tapped.
            if (!AppUtils.isNetworkConnected(this)) {
                showNetworkAlert();
            }

            locationText.setOnClickListener(view -> onEditLocationClick(view));
            skipButton = findViewById(R.id.skip_button);
            skipButton.setOnClickListener(view -> onSkipClick(view));
            continueButton = findViewById(R.id.continue_button);
            continueButton.setOnClickListener(view -> onContinueClick(view));
            closeButton = findViewById(R.id.close_button);
            closeButton.setOnClickListener(view -> onCloseClick(view));
            // Sets the initial button look from whatever text is shown, so the button looks
            // disabled when no stored place was displayed.
            updateContinueButton();
        }
    }
}
