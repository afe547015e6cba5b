/*
 * Shows a settings panel for one stored chart and edits a working copy of it, leaving the loaded
 * original untouched for comparison. onCreateView loads the chart named by the "chartId" argument,
 * copies it, and wires each spinner and switch to write into that copy. Done, Cancel, the back key
 * and the unsaved-changes dialog all end in finishWithResult or a plain back-stack pop.
 * finishWithResult can save and sync the copy, then hands it to the target fragment as JSON
 * through onActivityResult. Every handler relies on onCreateView having set both chart fields and
 * the save checkbox first.
 */
package app.aspects;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;
import com.github.mmin18.widget.RealtimeBlurView;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.MessageDialog;
import app.model.ChartStructure;
import app.settings.SettingsSyncer;

/**
 * ChartSettingsFragment - chart settings panel
 */
public class ChartSettingsFragment extends Fragment {
    /**
     * Chart as loaded from the database; it is never edited here and serves only as the baseline
     * that settingsMatch compares against.
     */
    private ChartStructure originalChart;
    /**
     * Working copy that every control writes into; it is saved, uploaded or returned as JSON only
     * when it differs from originalChart.
     */
    private ChartStructure chartSettings;

    /**
     * Opt-in save toggle; onCreateView unchecks it, so on each visit changes stay local to the
     * returned result unless the user ticks it.
     */
    private AppCompatCheckBox saveCheckBox;
    /**
     * Persists and syncs only when the copy differs from the original and the checkbox is ticked;
     * otherwise it does nothing.
     */
    private void saveAndSync() {
        if (!originalChart.settingsMatch(chartSettings)) {
            if (saveCheckBox.isChecked()) {

                // Applies the settings locally first, so they are kept even when the device is
                // offline and the upload below is skipped.
                AppUtils.applyChartSettings(chartSettings);

                if (AppUtils.isNetworkConnected(requireActivity())) {
                    // Tells the syncer whether the house system changed, computed by string
                    // comparison of the two houseCalc values.
                    boolean isHouseCalculationChanged =  !originalChart.houseCalc.equals(chartSettings.houseCalc);
                    SettingsSyncer settingsSyncer = new SettingsSyncer(getActivity(), true, false, isHouseCalculationChanged, false);
                    settingsSyncer.uploadSettings();
                } else {
                    // Without a connection only a toast is shown; the settings were already
                    // applied on the line above.
                    AppUtils.showToast(requireActivity().getResources().getString(R.string.settings_saved_offline));
                }

            }
        }
    }

    /**
     * Builds a two-button dialog and attaches its listeners after show; one listener pops without
     * saving, the other goes through finishWithResult with RESULT_OK.
     */
    private void confirmDiscard(){
        MessageDialog confirmDialog = MessageDialog.newInstanceWithColors(requireActivity().getResources().getString(R.string.chart_settings_unsaved_title), null, requireActivity().getResources().getString(R.string.chart_settings_save),requireActivity().getResources().getString(R.string.chart_settings_discard), R.color.alert_dialog_neutral_button, R.color.alert_dialog_negative_button);
        confirmDialog.show(getParentFragmentManager(), MessageDialog.TAG);
        confirmDialog.setPositiveListener(v -> onDiscardConfirmed(confirmDialog, v));
        confirmDialog.setNegativeListener(v -> onSaveConfirmed(confirmDialog, v));
    }

    /**
     * Pops this panel without calling finishWithResult, so the target fragment receives no result
     * and nothing is saved.
     */
    private void onDiscardConfirmed(MessageDialog confirmDialog, View v) {
        confirmDialog.dismiss();
        try{
            // Exceptions from the pop are swallowed, so a failed pop leaves the panel open without
            // crashing.
            requireActivity().getSupportFragmentManager().popBackStackImmediate();
        } catch (Exception ignored) {}
    }

    /**
     * Runs the full OK path, which saves only if the checkbox is ticked and passes the edited
     * chart back.
     */
    private void onSaveConfirmed(MessageDialog confirmDialog, View v) {
        confirmDialog.dismiss();
        finishWithResult(Activity.RESULT_OK);
    }

    private void onCancelClicked(View v) {
        finishWithResult( Activity.RESULT_CANCELED );
    }
    /**
     * Installed as the root view's key listener; it acts only on the ACTION_DOWN of the back key
     * and returns false for the matching ACTION_UP and every other key.
     */
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {

        if ((event.getAction()  == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {

            // Unchanged settings close the panel at once; changed ones ask first through the
            // dialog.
            if (!originalChart.settingsMatch(chartSettings)) {
                confirmDiscard();
            } else {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }

            // Consuming the event stops the activity from also handling this back press.
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Makes the container behind this fragment's view transparent.
        View v = requireView();
        ((View)v.getParent()).setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Each toggle handler flips its flag instead of reading isChecked; the switch was seeded from
     * the same flag before the listener was attached, so each change event keeps switch and flag
     * equal.
     */
    private void onOneDegreeOnlyChanged(CompoundButton button, boolean isChecked){
        chartSettings.oneDegreeOnlyFlag = !chartSettings.oneDegreeOnlyFlag;
    }
    private void onAdditionalOptionChanged(CompoundButton button, boolean isChecked){
        chartSettings.includeSmallerTNOs = !chartSettings.includeSmallerTNOs;
    }

    private void onShowAspectLinesChanged(CompoundButton button, boolean isChecked){
        chartSettings.showAspectLines = !chartSettings.showAspectLines;
    }

    private void onDrawThinAspectsChanged(CompoundButton button, boolean isChecked){
        chartSettings.drawThinAspects = !chartSettings.drawThinAspects;
    }

    private void onAspectLinesToBiWheelChanged(CompoundButton button, boolean isChecked){
        chartSettings.aspectLinesToBiWheel = !chartSettings.aspectLinesToBiWheel;
    }

    private void onDoneClicked(View v) {
        finishWithResult( Activity.RESULT_OK );
    }

    /**
     * Opens the info sheet with the "Title" and "description" keys that InfoSheetFragment reads;
     * because the title is the house-systems title, the sheet also shows its learn-more link.
     */
    private void showInfoSheet(View v) {
        InfoSheetFragment infoFragment = new InfoSheetFragment();
        Bundle args = new Bundle();
        args.putString("Title", requireActivity().getResources().getString(R.string.house_systems_title));
        args.putString("description", requireActivity().getResources().getString(R.string.house_systems_text));
        infoFragment.setArguments(args);
        infoFragment.setCancelable(true);
        // Shown on the activity's fragment manager, not this fragment's child manager.
        infoFragment.show(requireActivity().getSupportFragmentManager(), "chooser_popup");
    }

    private void onIncludeAsteroidsChanged(CompoundButton button, boolean isChecked){
        chartSettings.includeAsteroidsFlag = !chartSettings.includeAsteroidsFlag;
    }

    private void onMajorAsteroidsChanged(CompoundButton button, boolean isChecked){
        chartSettings.majorAsteroidsFlag = !chartSettings.majorAsteroidsFlag;
    }


    private void onIncludeErisChanged(CompoundButton button, boolean isChecked){
        chartSettings.includeEris = !chartSettings.includeEris;
    }

    /**
     * One switch drives two flags, and both follow it.
     */
    private void onDualSwitchChanged(CompoundButton button, boolean isChecked){
        chartSettings.includeMakemake = isChecked;
        chartSettings.includeHaumea = isChecked;
    }

    private void onLilithVertexChanged(CompoundButton button, boolean isChecked){
        chartSettings.lilithVertexFlag = !chartSettings.lilithVertexFlag;
    }

    private void onMeanNodeChanged(CompoundButton button, boolean isChecked){
        chartSettings.meanNodeFlag = !chartSettings.meanNodeFlag;
    }

    private void onMinorAspectsChanged(CompoundButton button, boolean isChecked){
        chartSettings.minorAspectsFlag = !chartSettings.minorAspectsFlag;
    }

    /**
     * Calls saveAndSync first for RESULT_OK only and then reports to the target fragment, if one is set.
     */
    private void finishWithResult( int resultCode ) {
        /*************
         * onActivityResult passes the new chart back to the target fragment
         *************/

        if (resultCode == Activity.RESULT_OK) saveAndSync();

        // With no target fragment nothing below runs, so the panel is neither popped nor reports,
        // though saveAndSync has already run for RESULT_OK.
        String jsonString;
        Fragment parentFrag = getTargetFragment();

        if ( parentFrag != null  ) {
            if (resultCode == Activity.RESULT_OK) {
                if (originalChart.settingsMatch(chartSettings)) {
                    // The pop happens before the callback, so the target handles the result after
                    // this panel has left the back stack.
                    requireActivity().getSupportFragmentManager().popBackStackImmediate();
                    parentFrag.onActivityResult( getTargetRequestCode(), Activity.RESULT_CANCELED, null );
                } else {
                    requireActivity().getSupportFragmentManager().popBackStackImmediate();
                    Intent i = new Intent();
                    // Serialised copy is the only data sent back; the receiver reads it from the
                    // "chartAsJson" extra.
                    jsonString = chartSettings.toJsonString();
                    i.putExtra( "chartAsJson", jsonString);
                    parentFrag.onActivityResult( getTargetRequestCode(), resultCode, i );
                }
            } else {
                // Cancel always pops and reports RESULT_CANCELED with no data, whatever was
                // edited.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
                parentFrag.onActivityResult( getTargetRequestCode(), Activity.RESULT_CANCELED, null );
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {

        // Inflated before any checks so that every early exit below can still return a view.
        View rootView = inflater.inflate( R.layout.fragment_chart_settings, container, false );

        args = getArguments();
        getContext();
        // Missing arguments or a missing chartId pop the panel; the unconfigured view is then
        // returned.
        if (args == null) {
            requireActivity().getSupportFragmentManager().popBackStackImmediate();

        } else {
            ChartsDBHelper myChartsDb = ChartsDBHelper.getInstance(requireActivity());
            String chartId = args.getString("chartId", null);
            if (chartId == null) requireActivity().getSupportFragmentManager().popBackStackImmediate();
            else {
                // A chart id that the database does not resolve leaves originalChart null and pops
                // the panel.
                originalChart = myChartsDb.getGeneralChart(chartId);
                if (originalChart == null) {
                    try{
                        requireActivity().getSupportFragmentManager().popBackStackImmediate();
                    } catch (Exception ignored) {}
                }
            }
            try {
                // Copies the original so edits do not touch it; any exception from the copy closes
                // the panel.
                chartSettings = new ChartStructure(originalChart);
            } catch (Exception e) {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }

            // no chart to edit, the fragment is already being closed
            if (originalChart == null || chartSettings == null) {
                // Returning here skips all wiring, so no listener can run against null chart
                // fields.
                return rootView;
            }

            Button cancelButton = rootView.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(this::onCancelClicked);

            //for receiving the back-key event
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
            rootView.setOnKeyListener(this::onBackKey);

            //House calculation spinner
            LinearLayout houseCalcLayout = rootView.findViewById(R.id.houseCalcLayout);
            ImageView houseCalcInfo = rootView.findViewById(R.id.houseCalcInfo);
            houseCalcInfo.setClickable(true);
            houseCalcInfo.setOnClickListener(this::showInfoSheet);

            Spinner mHouseCalcSpinner = rootView.findViewById(R.id.houseCalcSpinner);

            // House-system choice appears only when the chart's sunRise flag is false; otherwise
            // the row and its info icon are hidden and houseCalc is left as loaded.
            if (!originalChart.sunRise) {
                houseCalcInfo.setVisibility(View.VISIBLE);
                houseCalcLayout.setVisibility(View.VISIBLE);

                String userSelection = chartSettings.houseCalc;
                String[] rawHouseCalcArray = requireActivity().getResources().getStringArray(R.array.houseCalcArray);

                //copy the array
                String[] fixedHouseCalcArray = new String[rawHouseCalcArray.length];
                System.arraycopy(rawHouseCalcArray, 0, fixedHouseCalcArray, 0, rawHouseCalcArray.length);

                //Now show the stored system in the spinner
                int spinnerPosition = 0;

                // Finds the stored system by exact match; if none matches, spinnerPosition stays 0
                // and the first system is shown. Example: a stored value equal to the fourth entry
                // gives spinnerPosition 3.
                for (int i = 0; i < rawHouseCalcArray.length; i++) {
                    String system = rawHouseCalcArray[i];

                    if (system.equals(userSelection)) {
                        spinnerPosition = i;
                        break;
                    }
                }

                ArrayAdapter<String> mAdapter = new ArrayAdapter<>(requireActivity(), R.layout.simple_spinner_item,  fixedHouseCalcArray);
                mHouseCalcSpinner.setAdapter(mAdapter);
                // getPosition returns the first matching entry in the copied array, which equals
                // spinnerPosition unless the array holds duplicates; -1 falls back to 0.
                int housePosition = mAdapter.getPosition(rawHouseCalcArray[spinnerPosition]);

                if (housePosition == -1) housePosition = 0;
                mHouseCalcSpinner.setSelection(housePosition);

                mHouseCalcSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Writes the system name, not its index, into the copy.
                        chartSettings.houseCalc = rawHouseCalcArray[position];
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else {
                houseCalcInfo.setVisibility(View.GONE);
                houseCalcLayout.setVisibility(View.GONE);
            }


            //House cusp Margin spinner
            Spinner mHouseCuspMarginSpinner = rootView.findViewById(R.id.houseCuspMarginSpinner);

            // Index equals the margin in degrees, 0 to 5, so houseCuspMargin must lie in that
            // range for setSelection; picking "2 degrees" stores 2.
            String[] cuspMargins = new String[] {"0 degrees", "1 degree", "2 degrees","3 degrees","4 degrees","5 degrees"};
            ArrayAdapter<String> aspectMarginAdapter = new ArrayAdapter<>(requireActivity(), R.layout.simple_spinner_item,  cuspMargins);
            mHouseCuspMarginSpinner.setAdapter(aspectMarginAdapter);
            mHouseCuspMarginSpinner.setSelection(chartSettings.houseCuspMargin);

            mHouseCuspMarginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    chartSettings.houseCuspMargin = position;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });

            SwitchCompat firstLockedSwitch = rootView.findViewById(R.id.switch_locked_planets);
            SwitchCompat secondLockedSwitch = rootView.findViewById(R.id.switch_locked_angles);
            SwitchCompat includeAsteroidsSwitch = rootView.findViewById(R.id.switch_include_asteroids);
            SwitchCompat majorAsteroidsSwitch = rootView.findViewById(R.id.switch_major_asteroids);
            SwitchCompat erisSwitch = rootView.findViewById(R.id.switch_eris);
            SwitchCompat dualSwitch = rootView.findViewById(R.id.switch_makemake_haumea);
            SwitchCompat unusedSwitch = rootView.findViewById(R.id.switch_unused);
            SwitchCompat lilithVertexSwitch = rootView.findViewById(R.id.switch_lilith_vertex);
            SwitchCompat meanNodeSwitch = rootView.findViewById(R.id.switch_mean_node);
            SwitchCompat thirdLockedSwitch = rootView.findViewById(R.id.switch_locked_aspects);
            SwitchCompat minorAspectsSwitch = rootView.findViewById(R.id.switch_minor_aspects);
            SwitchCompat oneDegreeOnlySwitch = rootView.findViewById(R.id.switch_one_degree);
            SwitchCompat additionalOptionSwitch = rootView.findViewById(R.id.switch_dwarf_planets);
            SwitchCompat showAspectLinesSwitch = rootView.findViewById(R.id.switch_aspect_lines);
            SwitchCompat drawThinAspectsSwitch = rootView.findViewById(R.id.switch_thin_aspects);
            SwitchCompat biWheelAspectLinesSwitch = rootView.findViewById(R.id.switch_biwheel_lines);

            // Three switches are fixed on, dimmed, made unclickable and given the locked label
            // colour; they get no listener and change no chart field.
            firstLockedSwitch.setChecked(true);
            firstLockedSwitch.setAlpha((float) 0.5); //set to semi transparent because the user shouldn't ever turn these off
            firstLockedSwitch.setClickable(false);
            TextView firstLockedLabel = rootView.findViewById(R.id.locked_planets_label);
            // One colour value is fetched once and shared by all three locked labels.
            int color = ContextCompat.getColor(requireActivity(), R.color.settings_locked_label);
            firstLockedLabel.setTextColor(color);

            secondLockedSwitch.setChecked(true);
            secondLockedSwitch.setAlpha((float) 0.5);
            secondLockedSwitch.setClickable(false);
            TextView secondLockedLabel = rootView.findViewById(R.id.locked_angles_label);
            secondLockedLabel.setTextColor(color);

            thirdLockedSwitch.setChecked(true);
            thirdLockedSwitch.setAlpha((float) 0.5);
            thirdLockedSwitch.setClickable(false);
            TextView thirdLockedLabel = rootView.findViewById(R.id.locked_aspects_label);
            thirdLockedLabel.setTextColor(color);

            // Each switch is set checked before its listener is attached, so seeding the initial
            // state does not fire the toggle handlers.
            includeAsteroidsSwitch.setChecked(chartSettings.includeAsteroidsFlag);
            includeAsteroidsSwitch.setOnCheckedChangeListener((button, isChecked) -> onIncludeAsteroidsChanged(button, isChecked));

            majorAsteroidsSwitch.setChecked(chartSettings.majorAsteroidsFlag);
            majorAsteroidsSwitch.setOnCheckedChangeListener((button, isChecked) -> onMajorAsteroidsChanged(button, isChecked));

            erisSwitch.setChecked(chartSettings.includeEris);
            erisSwitch.setOnCheckedChangeListener((button, isChecked) -> onIncludeErisChanged(button, isChecked));

            // The combined switch shows on if either flag is set; its handler then sets both flags
            // to the switch state, e.g. Makemake true and Haumea false shows on, and turning it
            // off makes both false.
            dualSwitch.setChecked((chartSettings.includeMakemake || chartSettings.includeHaumea));
            dualSwitch.setOnCheckedChangeListener((button, isChecked) -> onDualSwitchChanged(button, isChecked));

            lilithVertexSwitch.setChecked(chartSettings.lilithVertexFlag);
            lilithVertexSwitch.setOnCheckedChangeListener((button, isChecked) -> onLilithVertexChanged(button, isChecked));

            meanNodeSwitch.setChecked(chartSettings.meanNodeFlag);
            meanNodeSwitch.setOnCheckedChangeListener((button, isChecked) -> onMeanNodeChanged(button, isChecked));

            minorAspectsSwitch.setChecked(chartSettings.minorAspectsFlag);
            minorAspectsSwitch.setOnCheckedChangeListener((button, isChecked) -> onMinorAspectsChanged(button, isChecked));

            oneDegreeOnlySwitch.setChecked(chartSettings.oneDegreeOnlyFlag);
            oneDegreeOnlySwitch.setOnCheckedChangeListener((button, isChecked) -> onOneDegreeOnlyChanged(button, isChecked));

            additionalOptionSwitch.setChecked(chartSettings.includeSmallerTNOs);
            additionalOptionSwitch.setOnCheckedChangeListener((button, isChecked) -> onAdditionalOptionChanged(button, isChecked));

            showAspectLinesSwitch.setChecked(chartSettings.showAspectLines);
            showAspectLinesSwitch.setOnCheckedChangeListener((button, isChecked) -> onShowAspectLinesChanged(button, isChecked));

            drawThinAspectsSwitch.setChecked(chartSettings.drawThinAspects);
            drawThinAspectsSwitch.setOnCheckedChangeListener((button, isChecked) -> onDrawThinAspectsChanged(button, isChecked));

            biWheelAspectLinesSwitch.setChecked(chartSettings.aspectLinesToBiWheel);
            biWheelAspectLinesSwitch.setOnCheckedChangeListener((button, isChecked) -> onAspectLinesToBiWheelChanged(button, isChecked));


            saveCheckBox = rootView.findViewById(R.id.saveSettingsCheckbox);
            saveCheckBox.setChecked(false);

            TextView doneButton = rootView.findViewById(R.id.doneButton);
            doneButton.setOnClickListener(this::onDoneClicked);

            // The status bar height becomes the top margin of the top bar and of the house layout,
            // keeping them below the status bar.
            int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());


            //Set marginTop of the top bar and the house calculation layout to the status bar height
            RelativeLayout.LayoutParams doneParams = (RelativeLayout.LayoutParams)rootView.findViewById(R.id.top_bar).getLayoutParams();

            // Edits the existing layout params in place.
            doneParams.topMargin = statusBarHeight;

            // Casts assume these views sit in a RelativeLayout and a LinearLayoutCompat; another
            // parent type in the layout would throw here.
            LinearLayoutCompat.LayoutParams houseParams = (LinearLayoutCompat.LayoutParams)rootView.findViewById(R.id.houseCalcLayout).getLayoutParams();
            houseParams.topMargin = statusBarHeight;


            //show the blur view after the first layout pass
            ViewTreeObserver vto = rootView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            ViewTreeObserver obs = rootView.getViewTreeObserver();
                            // Removing the listener first makes this run once, after the first
                            // layout pass.
                            obs.removeOnGlobalLayoutListener(this);
                            RealtimeBlurView chartSettingsButtonsBlur = rootView.findViewById(R.id.chartSettingsButtonsBlur);

                            // The blur behind the buttons is shown only once the layout has sizes.
                            chartSettingsButtonsBlur.setVisibility(View.VISIBLE);
                        }
                    });
        }

        return rootView;

    }
    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the host activity to be MainActivity, otherwise it throws; resuming
        // hides the activity's loading overlay.
        MainActivity activity = (MainActivity) requireActivity();
        activity.hideLoadingLayout();
    }
}
