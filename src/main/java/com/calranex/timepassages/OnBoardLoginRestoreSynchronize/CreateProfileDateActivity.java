/*
 * Onboarding screen that collects the profile chart's birth date and time, working on the shared
 * chart JSON in sharedData.persistence.tempMeChartString. onCreate parses that JSON into
 * chartData, where -1 marks an unset date or time part. It sets up inline DatePicker and
 * TimePicker views that copy their values into chartData only when their Done buttons are pressed.
 * The unknown-time checkbox sets chartData.sunRise and the house system in place of a time.
 * Continue validates, writes chartData back to tempMeChartString and opens
 * CreateProfileBirthLocationActivity, leaving this screen on the back stack.
 */
package com.calranex.timepassages.OnBoardLoginRestoreSynchronize;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import app.model.ChartStructure;

import app.chart2.AppUtils;

import app.aspects.InfoSheetFragment;

import java.util.Calendar;

public class CreateProfileDateActivity extends AppCompatActivity
{
    private final String tag = "CreateProfileDateActivity";
    //UI
    EditText dateEdit;
    EditText timeEdit;
    AppCompatButton skipButton, continueButton;
    ImageButton closeButton;
    TextView dateButton;
    TextView dateDoneButton;
    TextView timeButton;
    TextView timeDoneButton;
    DatePicker datePicker;
    TimePicker timePicker;
    CheckBox unknownTimeCheckBox;
    //DATA
    private final SharedData sharedData = SharedData.getInstance();
    /**
     * Working copy of the picker values. Month is zero-based, as in Calendar and DatePicker, so
     * March is 2. The chart fields change only when a picker's Done button is pressed.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private boolean unknownTime;
    private ChartStructure chartData;

    @Override
    protected void attachBaseContext(Context baseContext) {
        // Create a new configuration
        Configuration newConfig = new Configuration(baseContext.getResources().getConfiguration());
        // A fixed font scale keeps this form's layout independent of the system text size.
        newConfig.fontScale = 1.0f; // Set the default font scale

        // Apply the new configuration to the base context
        applyOverrideConfiguration(newConfig);
        super.attachBaseContext(baseContext);
    }
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile_date);

        skipButton = findViewById(R.id.skip_button);
        skipButton.setOnClickListener(this::onSkipClick);

        closeButton = findViewById(R.id.close_button_date);
        closeButton.setOnClickListener(this::onCloseClick);

        dateEdit = findViewById(R.id.date_edit);
        timeEdit = findViewById(R.id.time_edit);

        String tempChartString = sharedData.persistence.tempMeChartString;
        if (tempChartString == null) {
            // Without the shared chart string there is nothing to edit, so the screen backs out
            // before wiring the pickers.
            getOnBackPressedDispatcher().onBackPressed();
        } else {

            chartData = new ChartStructure(tempChartString);

            //initialize date, time
            year = chartData.birthYear;
            month = chartData.birthMonth;
            day = chartData.birthDay;
            hour = chartData.birthHour;
            minute = chartData.birthMinute;
            // sunRise also serves as the chart's unknown-time flag and is read back here as such.
            unknownTime = chartData.sunRise;

            //set any existing birth date
            if (day == -1 || month == -1 || year == -1) {
                //new chart, set to now
                Calendar calendar = Calendar.getInstance();
                // When any date part is unset, the picker opens on today's date, but the chart
                // keeps -1 until Done is pressed, so validation still fails.
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            } else
                updateDateText();
            //set any existing birth time
            if (hour != -1 && minute != -1) {
                // An existing time is shown only when both hour and minute are set.
                updateTimeText();
            }
            //unknown
            unknownTimeCheckBox = findViewById(R.id.unknown_time_checkbox);
            // The checkbox is restored before its listener is attached, so reopening the screen
            // does not rerun the house-system change in onUnknownTimeChecked.
            unknownTimeCheckBox.setChecked(unknownTime);
            unknownTimeCheckBox.setOnCheckedChangeListener(this::onUnknownTimeChecked);

            //date
            datePicker = findViewById(R.id.date_picker);
            // There is no change listener; picker movements are read only in onDateDoneClick.
            datePicker.init(year, month, day, null);
            // TYPE_NULL keeps the soft keyboard from opening, and a tap shows the picker instead.
            dateEdit.setInputType(InputType.TYPE_NULL);
            dateEdit.setOnClickListener(this::onDateEditClick);

            dateButton = findViewById(R.id.fragment_date_done_button);
            dateButton.setOnClickListener(this::onDateDoneClick);

            // This button cancels: it hides the picker without copying its value.
            dateDoneButton = findViewById(R.id.fragment_date_cancel_button);
            dateDoneButton.setOnClickListener(this::onDateCancelClick);

            //time
            timePicker = findViewById(R.id.time_picker);
            // An unset birth hour opens the time picker on the current time, again without
            // touching chartData.
            if (chartData.birthHour == -1) {
                Calendar calendar = Calendar.getInstance();
                timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setMinute(calendar.get(Calendar.MINUTE));
            } else {
                timePicker.setHour(hour);
                timePicker.setMinute(minute);
            }
            timeEdit.setOnClickListener(this::onTimeEditClick);

            timeButton = findViewById(R.id.time_done_button);
            timeButton.setOnClickListener(this::onTimePicked);

            timeDoneButton = findViewById(R.id.time_cancel_button);
            timeDoneButton.setOnClickListener(this::onTimeCancelClick);

            View timeZoneTextView = findViewById(R.id.tz_text);
            timeZoneTextView.setOnClickListener(this::onTimeZoneInfoClick);

            continueButton = findViewById(R.id.continue_button);
            continueButton.setOnClickListener(this::onContinueClick);
            updateContinueButton();
        }
    }
    /**
     * validateInput checks chartData and not the visible text, so a picker value that was not
     * confirmed with Done does not count.
     */
    private void onContinueClick(View v) {
        if (validateInput()) {
            sharedData.persistence.tempMeChartString = chartData.toJsonString();
            sharedData.persistence.saveSettings();
            startActivity(new Intent(this, CreateProfileBirthLocationActivity.class));
            // Custom enter and exit animations for the move to the next screen, passed as resource
            // ids.
            overridePendingTransition(2130771996, 2130771997);
        }
    }
    /**
     * Skipping leaves the partial chart in persistence and starts MainActivity as a new task,
     * clearing the onboarding stack.
     */
    private void onSkipClick(View v)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    private void onCloseClick(View v)
    {
        finish();
    }
    private void onTimeZoneInfoClick(View v) {
        String title = getResources().getString(R.string.tz_info_title);
        String message = getResources().getString(R.string.tz_info_text);
        InfoSheetFragment modalBottomSheet = new InfoSheetFragment();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("description", message);
        modalBottomSheet.setArguments(args);
        modalBottomSheet.setCancelable(true);
        modalBottomSheet.show(getSupportFragmentManager(), "chooser_popup");
    }
    private void onDateEditClick(View view) {
        // Show the DatePicker
        datePicker.setVisibility(View.VISIBLE);
    }
    /**
     * Copies the picker's year, zero-based month and day into both the working fields and
     * chartData, then hides the picker.
     */
    private void onDateDoneClick(View v) {
        datePicker.clearFocus();
        year = datePicker.getYear();
        chartData.birthYear = datePicker.getYear();
        month = datePicker.getMonth();
        chartData.birthMonth = datePicker.getMonth();
        day = datePicker.getDayOfMonth();
        chartData.birthDay = datePicker.getDayOfMonth();
        datePicker.setVisibility(View.GONE);
        updateDateText();
        updateContinueButton();
    }
    private void onDateCancelClick(View v) {
        datePicker.setVisibility(View.GONE);
    }
    private void updateDateText() {
        dateEdit.setBackground(ContextCompat.getDrawable(this, R.drawable.create_profile_field));
        // AppUtils.formatMediumDate receives the zero-based month exactly as stored.
        dateEdit.setText(AppUtils.formatMediumDate(year, month, day));
    }
    private void onTimeEditClick(View view) {
        // Show the TimePicker
        timePicker.setVisibility(View.VISIBLE);
    }
    /**
     * The 24-hour hour (0 to 23) and the minute reach chartData only here, when Done is pressed.
     */
    private void onTimePicked(View v) {
        timeEdit.clearFocus();
        hour = timePicker.getHour();
        chartData.birthHour = timePicker.getHour();
        minute = timePicker.getMinute();
        chartData.birthMinute = timePicker.getMinute();
        timePicker.setVisibility(View.GONE);
        updateTimeText();
        updateContinueButton();
    }
    private void onTimeCancelClick(View v) {
        timePicker.setVisibility(View.GONE);
    }
    private void updateTimeText() {
        timeEdit.setBackground(ContextCompat.getDrawable(this, R.drawable.create_profile_field));
        // With unknown time checked, the placeholder text is shown in place of any stored time.
        if (unknownTime) {
            timeEdit.setText(getResources().getString(R.string.unknown_time_placeholder));
        } else {
            if (hour == -1 || minute == -1)
                timeEdit.setText("");
            else {
                String newTime = AppUtils.formatTime(hour, minute);
                timeEdit.setText(newTime);
            }
        }
    }
    /**
     * Every problem is collected before returning, so a missing date and a missing time both
     * highlight their fields and share one toast, one line each.
     */
    private boolean validateInput() {
        boolean validationFailed = false;
        String errorMessage = "";
        // check birth time defined
        if (!chartData.sunRise && ((chartData.birthHour == -1 || chartData.birthMinute == -1))) {
            validationFailed = true;
            errorMessage = errorMessage + getResources().getString(R.string.birth_time_missing) + "\n";
            //change visual style
            timeEdit.setBackgroundColor(ContextCompat.getColor(this, R.color.create_profile_field_error));
        }
        //check birth date defined
        if (chartData.birthYear == -1 || chartData.birthMonth == -1 || chartData.birthDay == -1) {
            validationFailed = true;
            errorMessage = errorMessage + getResources().getString(R.string.birth_date_missing) + "\n";
            //change visual style
            dateEdit.setBackgroundColor(ContextCompat.getColor(this, R.color.create_profile_field_error));
        }
        if (validationFailed) {
            AppUtils.showToast(errorMessage);
        }
        return !validationFailed;
    }
    /**
     * Checking forces the unknown-time house system, waives the time check and disconnects the
     * time field's tap. Unchecking restores the persisted default house system, the time check and
     * the tap.
     */
    private void onUnknownTimeChecked(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            //Unknown Time Selected
            unknownTime = true;
            //force the house calculation used for an unknown time
            chartData.houseCalc = getResources().getString(R.string.unknown_time_house_system);
            //skip the birth time check
            chartData.sunRise = true;
            //remove listener to avoid unnecessary timepicker display
            timeEdit.setOnClickListener(null);
        } else {
            //User wants to specify time
            unknownTime = false;
            //restore defaults
            chartData.houseCalc = SharedData.getInstance().persistence.defaultHousecalc;
            chartData.sunRise = false; //reinstate error check
            //restore time listener
            timeEdit.setOnClickListener(this::onTimeEditClick);
        }
        updateTimeText();
        updateContinueButton();
    }
    /**
     * Controls only the look of Continue: it appears enabled when a date is shown and either
     * unknown time is checked or a time is shown. onContinueClick relies on validateInput instead.
     */
    private void updateContinueButton() {
        String date = dateEdit.getText().toString().trim();
        String time = timeEdit.getText().toString().trim();
        if (date.isEmpty()) {
            continueButton.setBackgroundResource(R.drawable.create_profile_continue_button_disabled);
            continueButton.setTextColor(getColor(R.color.disabled_text));

        } else if (!unknownTimeCheckBox.isChecked() && time.isEmpty()) {
            continueButton.setBackgroundResource(R.drawable.create_profile_continue_button_disabled);
            continueButton.setTextColor(getColor(R.color.disabled_text));

        } else {
            continueButton.setBackgroundResource(R.drawable.create_profile_continue_button);
            continueButton.setTextColor(getColor(R.color.white));
        }
    }
}
