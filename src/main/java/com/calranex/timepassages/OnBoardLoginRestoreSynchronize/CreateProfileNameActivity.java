/*
 * Collects the user's first name and optional last name as the first onboarding step for their own
 * natal chart. A draft chart travels between steps as a JSON string in
 * sharedData.persistence.tempMeChartString, and onCreate either rebuilds the profile from it or
 * starts a new one with its location cleared. A TextWatcher on the first-name field keeps Next
 * enabled only while the trimmed name is non-empty. Next, or the keyboard's next action on the
 * last-name field, runs validateAndSaveName. That method writes the filled profile back to the
 * draft, saves settings and opens CreateProfileDateActivity. System back and home discard the
 * draft.
 */
package com.calranex.timepassages.OnBoardLoginRestoreSynchronize;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import app.model.ChartStructure;

import app.chart2.AppUtils;

public class CreateProfileNameActivity extends AppCompatActivity {

    // Class and TAG Settings
    private final String logTag = "CreateProfileNameActivity";
    /**
     * Singleton whose persistence object holds the draft chart string and the default house
     * calculation used by this screen.
     */
    private SharedData sharedData;

    // Form Input Elements
    EditText nameInput, secondNameInput;

    // Individual User Profile
    private ChartStructure profile;

    // Buttons
    Button nextButton, homeButton;
    ImageButton backButton;

    @Override
    public void onBackPressed() {
        // The draft is cleared after the activity is popped, so the next visit to this screen
        // starts a new profile. The on-screen back button does not clear it.
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in2, R.anim.fade_out2);
        sharedData.persistence.tempMeChartString = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_create_profile_name);

        // Shared Data
        sharedData = SharedData.getInstance();

        // Buttons
        nextButton = findViewById(R.id.next_button);
        nextButton.setOnClickListener(v -> onNextClick(v));

        nameInput = findViewById(R.id.create_profile_name_edittext);

        // Add TextWatcher to nameInput
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Not used
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Update the Next button state based on nameInput content
                updateNextButtonState();
            }
        });

        secondNameInput = findViewById(R.id.create_profile_second_name_edittext);

        // Routing the keyboard action through the Next button makes it follow the same validation
        // path as a tap.
        secondNameInput.setOnEditorActionListener((v, actionId, event) -> onNameEditorAction(v, actionId, event));

        // Load existing profile data from our temp chart string, if present
        String tempChartString = sharedData.persistence.tempMeChartString;

        // A draft exists when the user returns to this step. Null names are skipped so the fields
        // keep their empty text.
        if (tempChartString != null) {
            profile = new ChartStructure(tempChartString);
            if (profile.firstName != null) {
                nameInput.setText(profile.firstName);
            }
            if (profile.lastName != null) {
                secondNameInput.setText(profile.lastName);
            }
        } else {
            // A new profile has no current country, state or city, so later steps start without a
            // location.
            profile = new ChartStructure(); // Start fresh
            profile.currentCountry = null; // Clear the location
            profile.currentState = null;
            profile.currentCity = null;
        }

        // Other buttons
        homeButton = findViewById(R.id.home_button);
        homeButton.setOnClickListener(v -> onHomeClick(v));

        backButton = findViewById(R.id.back_button);
        backButton.setClickable(true);
        // Raises the button above any overlapping views so it is the one that receives taps.
        backButton.bringToFront();
        backButton.setOnClickListener(v -> onBackClick(v));

        // Initialize Next button state
        updateNextButtonState();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The copied configuration pins fontScale at 1.0, so the system font-size setting does not
        // resize this layout. applyOverrideConfiguration must run before resources are first
        // fetched, which is why it comes before super.attachBaseContext.
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.fontScale = (float) 1.0; // Prevent scaling relative to phone font settings.
        applyOverrideConfiguration(configuration);
        super.attachBaseContext(base);
    }

    // Button and Field Click Listeners
    private void onNextClick(View view) {
        // Validate and store the name, then continue to the date step
        boolean validated = validateAndSaveName();
        // On failure the user stays on this screen with the error already shown. On success this
        // activity is not finished, so it stays below the date step.
        if (validated) {
            Intent intent = new Intent(this, CreateProfileDateActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private boolean onNameEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returns true to consume the next action. Other actions return false and get default
        // handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            nextButton.performClick();
            return true;
        }
        return false;
    }

    private void onHomeClick(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity becomes the root of a new task, and every onboarding screen is removed from
        // the stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        sharedData.persistence.tempMeChartString = null;
        finish();
    }

    private void onBackClick(View view) {
        // Only closes the screen. Unlike onBackPressed, it keeps the draft and uses no fade
        // animation.
        finish();
    }

    /**
     * Both fields are trimmed, so "  Ann " becomes "Ann". A first name of spaces only trims to ""
     * and fails validation. The last name may stay "" and is still stored.
     */
    private boolean validateAndSaveName() {
        try {
            String firstName = nameInput.getText().toString().trim();
            String lastName = secondNameInput.getText().toString().trim();

            if (firstName.length() > 0) {
                // Replaces the rose error highlight left by an earlier failed attempt.
                nameInput.setBackground(ContextCompat.getDrawable(this, R.drawable.bubble_all_redline));

                profile.firstName = firstName;
                profile.lastName = lastName;

                // Every profile saved here is the default user's natal chart, filed under the
                // user_me category. It uses the stored default house system.
                profile.defaultUser = true;

                profile.category = getResources().getString(R.string.user_me);
                profile.chartType = "natal";

                profile.houseCalc = sharedData.persistence.defaultHousecalc;

                // The serialized profile becomes the draft that later steps read. saveSettings
                // then persists the settings.
                sharedData.persistence.tempMeChartString = profile.toJsonString();

                sharedData.persistence.saveSettings();

                return true;
            } else {
                // Empty first name: a toast, a rose field background and focus send the user back
                // to the field.
                AppUtils.showToast(getResources().getString(R.string.put_name_please_bracket));

                nameInput.setBackgroundColor(ContextCompat.getColor(this, R.color.rose));
                nameInput.requestFocus();
                return false;
            }
        } catch (Exception E) {
            // Any exception is logged and reported as a failed validation, so no navigation
            // happens.
            AppUtils.logError(this, logTag, "Exception in processName", AppUtils.stackTraceToString(E),null);
            return false;
        }
    }

    private void updateNextButtonState() {
        String name = nameInput.getText().toString().trim();
        // When disabled, the button is gray with muted text and ignores taps. When the name is
        // non-empty, the button turns green and clickable, and the name field loses any error
        // highlight.
        if (name.isEmpty()) {
            nextButton.setBackgroundResource(R.drawable.edittext_corners_gray2);
            nextButton.setTextColor(getColor(R.color.mountain_mist));
            nextButton.setClickable(false);
        } else {
            nameInput.setBackground(ContextCompat.getDrawable(this, R.drawable.bubble_all_redline));
            nextButton.setBackgroundResource(R.drawable.bubble_all_green2);
            nextButton.setTextColor(getColor(R.color.black));
            nextButton.setClickable(true);
        }
    }
}
