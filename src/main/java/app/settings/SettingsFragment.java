/*
 * Edits the global chart settings: setupViews builds spinners and switches that write into
 * chartSettings, while settings stays an unedited baseline, and settingsMatch between the two
 * decides whether leaving asks to save. saveSettings applies and uploads changed settings, then
 * pushes them onto either the default natal chart or the current general chart, along with that
 * chart's sub-charts, depending on two checkboxes. The default-chart path also starts a background
 * pass over every unlocked natal chart. Reset reloads chartSettings and rebuilds the controls. The
 * host must be both a ResultListener and a MainActivity.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.aspects.InfoSheetFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.MessageDialog;
import app.chart2.ResultListener;
import app.model.ChartStructure;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingsFragment extends Fragment {
    private ResultListener listener;
    /**
     * Set from getActivity() in onCreateView, so it stays null until the view exists; onResume,
     * the dialogs and chartSettingsChanged's error log read it.
     */
    private Context context;
    private View rootView;
    /**
     * Bound to the view with id globalChartCheckBox. When it is checked and the other box is not,
     * saveSettings updates the current general chart.
     */
    private AppCompatCheckBox syncCheckBox;
    /**
     * Bound to the view with id syncCheckBox. When it is checked, saveSettings takes the default
     * natal chart path, whatever syncCheckBox shows.
     */
    private AppCompatCheckBox fullSyncCheckBox;
    /**
     * Created in onCreateView and never edited here, so it is the reference that chartSettings is
     * compared with.
     */
    private ChartStructure settings;
    /**
     * String form of the default settings JSON taken in onCreateView; chartSettingsChanged parses
     * it again on every call.
     */
    private String originalJson;
    /**
     * Working copy that every spinner and switch writes to; reset reloads it and saveSettings
     * applies it.
     */
    private ChartStructure chartSettings;
    SwitchCompat helpSwitch;
    SwitchCompat aboutSwitch;
    SwitchCompat switchOne,  switchTwo, switchThree, switchFour,
    switchFive, switchSix, switchSeven, switchEight, switchNine,
    switchTen, switchEleven, switchTwelve, switchThirteen, switchFourteen;
    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) requireActivity()).showLoadingLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) context).hideLoadingLayout();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ResultListener) context;
        } catch (ClassCastException castException) {
            /** The activity does not implement the listener. */
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        listener.onResult("Settings", "Launching");
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(),R.color.backColor));
        View decor = requireActivity().getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // The root view must hold focus for its key listener to receive the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this::onBackKey);
        // Store the settings and the original json for checking for changes
        // before saving and alerting to save on backing out
        settings = new ChartStructure();
        // The snapshot comes from the same default builder that chartSettingsChanged calls, not
        // from chartSettings.
        JSONObject jsonObject = AppUtils.buildDefaultSettingsJson();
        originalJson = jsonObject.toString();
        chartSettings = new ChartStructure();
        // setupViews reads every control's starting value from chartSettings, so it must run after
        // that object is created.
        setupViews();
        rootView.findViewById(R.id.closePage).setOnClickListener(this::onBackClicked);
        rootView.findViewById(R.id.resetText).setOnClickListener(this::showResetDialog);
        int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());
        // pageHeader (in a RelativeLayout) and settingsTabletLayout (in a LinearLayoutCompat) both
        // get the status bar height as top margin, so they clear the status bar that the layout
        // flags above draw over.
        View pageHeader = rootView.findViewById(R.id.pageHeader);
        ((RelativeLayout.LayoutParams) pageHeader.getLayoutParams()).topMargin = statusBarHeight;
        ((LinearLayoutCompat.LayoutParams) rootView.findViewById(R.id.settingsTabletLayout).getLayoutParams()).topMargin = statusBarHeight;
        return rootView;
    }
    /**
     * Returns true when the "global_chart_settings" object of a fresh default JSON differs, as a
     * string, from the one in originalJson. Any JSON failure is logged and returns false, so
     * callers then skip updating sunRise charts.
     */
    private boolean chartSettingsChanged() {
        // Compare the global chart settings now stored with those saved when the page opened
        boolean changed;
        try {
            JSONObject defaultJson = AppUtils.buildDefaultSettingsJson();
            JSONObject savedJson = new JSONObject(originalJson);
            JSONObject defaultGlobalSettings = defaultJson.getJSONObject("global_chart_settings");
            JSONObject chartGlobalSettings = savedJson.getJSONObject("global_chart_settings");
            // changed is true when the two strings are equal, so the method returns its negation.
            changed = chartGlobalSettings.toString().equals(defaultGlobalSettings.toString());
        } catch (Exception e) {
            AppUtils.logError(context,"SettingsAbout", "chartSettingsChanges exception",
                    AppUtils.stackTraceToString(e),null);
            return false;
        }
        return !changed;
    }
    // Back out with unsaved changes - ask whether to save
    private void showExitDialog() {
        String title = context.getResources().getString(R.string.myriadprowarn);
        // The positive button shows the button_no text and is wired to discard; the negative
        // button shows button_yes and is wired to save.
        String yesText = context.getResources().getString(R.string.button_no);
        String noText = context.getResources().getString(R.string.button_yes);
        MessageDialog messageDialog = MessageDialog.newInstanceWithColors(title, null, yesText, noText,
                R.color.dialogBackground,R.color.white);
        messageDialog.show(getParentFragmentManager(), MessageDialog.TAG);
        messageDialog.setPositiveListener(dialogView -> onExitDiscardClicked(messageDialog, dialogView));
        messageDialog.setNegativeListener(dialogView -> onExitSaveClicked(messageDialog, dialogView));
    }

    private void onExitDiscardClicked(MessageDialog dialog, View view) {
        dialog.dismiss();
        try {
            // Any exception is swallowed, such as IllegalStateException from requireActivity when
            // the fragment is already detached.
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        } catch (Exception ignored) {}
    }
    private void onExitSaveClicked(MessageDialog dialog, View view) {
            dialog.dismiss();
            // No back-out is needed here, because saveSettings closes the page itself.
            saveSettings();
    }
    // Intercept the back key to warn about unsaved changes
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN of the back key is handled, and returning true consumes it. The
        // matching ACTION_UP and every other key return false and pass on.
        if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if(!settings.settingsMatch(chartSettings)) {
                showExitDialog();
            } else {
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
            return true;
        }
        return false;
    }
    // Close button - warn about unsaved changes before backing out
    private void onBackClicked(View view) {
        // Same decision as the back key: unsaved changes open the save prompt, otherwise the page
        // closes at once.
        if (!settings.settingsMatch(chartSettings)) {
            showExitDialog();
        } else {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }
    // Reset display sub-functions
    private static void dismissDialog(MessageDialog dialog, View view) {
        dialog.dismiss();
    }

    private void onResetConfirmed(MessageDialog dialog, View view) {
        dialog.dismiss();
        // Calls loadSettings on chartSettings, then rebuilds every control so it shows the
        // reloaded values. The baseline settings is not touched.
        chartSettings.loadSettings();
        setupViews();
    }
    // Prepare reset dialog
    private void showResetDialog(View view) {
        FragmentManager fragmentManager = getParentFragmentManager();
        String tag = MessageDialog.TAG;
        // A MessageDialog already showing under the shared tag is dismissed first, so the reset
        // prompt does not stack on top of it.
        MessageDialog openDialog = (MessageDialog)fragmentManager.findFragmentByTag(tag);
        if (openDialog != null) {
            openDialog.dismiss();
        }
        String title = context.getResources().getString(R.string.resetgloblcontext);
        String yesText = context.getResources().getString(R.string.resettext);
        String noText = context.getResources().getString(R.string.button_cancel);
        MessageDialog messageDialog = MessageDialog.newInstanceWithColors(title, null, yesText, noText,
                R.color.dialogBackground,R.color.white);
        messageDialog.show(getParentFragmentManager(), tag);
        // The positive button, labelled with resettext, only closes the dialog; the negative
        // button, labelled button_cancel, runs the reset.
        messageDialog.setPositiveListener(dialogView -> dismissDialog(messageDialog, dialogView));
        messageDialog.setNegativeListener(dialogView -> onResetConfirmed(messageDialog, dialogView));
    }
    private void syncAfterSave(SharedData sharedData) {
        // Runs on the thread that saveSettings starts. restoreInProgress on the shared instance is
        // true for the whole of syncCharts.
        sharedData.restoreInProgress = true;
        syncCharts();
        sharedData.restoreInProgress = false;
    }
    // Switch handlers - each toggles its setting
    private void onLilithVertexChanged(CompoundButton compoundButton, boolean b) {
        // Each switch handler flips its field and ignores b. It stays in step with its switch
        // because setupViews removes the listener before setting the starting checked state.
        chartSettings.lilithVertexFlag = !chartSettings.lilithVertexFlag;
    }

    private void onMeanNodeChanged(CompoundButton compoundButton, boolean b) {
        chartSettings.meanNodeFlag = !chartSettings.meanNodeFlag;
    }

    private void onMinorAspectsChanged(CompoundButton compoundButton, boolean b) {
        chartSettings.minorAspectsFlag = !chartSettings.minorAspectsFlag;
    }

    private void onOneDegreeChanged(CompoundButton compoundButton, boolean b) {
        chartSettings.oneDegreeOnlyFlag = !chartSettings.oneDegreeOnlyFlag;
    }

    private void onIncludeDwarfChanged(CompoundButton compoundButton, boolean b) {
        chartSettings.includeSmallerTNOs = !chartSettings.includeSmallerTNOs;
    }

    private void onShowAspectLinesChanged(CompoundButton compoundButton, boolean b) {
        chartSettings.showAspectLines = !chartSettings.showAspectLines;
    }

    private void onDrawThinAspectsChanged(CompoundButton compoundButton, boolean b) {
        chartSettings.drawThinAspects = !chartSettings.drawThinAspects;
    }

    private void onAspectLinesToBiWheelChanged(CompoundButton compoundButton, boolean b) {
        chartSettings.aspectLinesToBiWheel = !chartSettings.aspectLinesToBiWheel;
    }

    private void onSaveClicked(View view) {
        saveSettings();
    }
    // Show the info sheet
    private void onShareClicked(View v) {
        // Opens an info sheet with a title and description taken from resources, on the activity's
        // fragment manager under the tag "chooser_popup", and lets the user cancel it.
        InfoSheetFragment infoSheetFragment = new InfoSheetFragment();
        Bundle result = new Bundle();
        result.putString("Title", context.getResources().getString(R.string.chartShareTitle));
        result.putString("description", context.getResources().getString(R.string.chartShareText));
        infoSheetFragment.setArguments(result);
        infoSheetFragment.setCancelable(true);
        infoSheetFragment.show(requireActivity().getSupportFragmentManager(), "chooser_popup");
    }

    private void onOtherCentaursChanged(CompoundButton compoundButton, boolean b) {
        chartSettings.otherCentaursFlag = !chartSettings.otherCentaursFlag;
    }

    private void onMajorAsteroidsChanged(CompoundButton compoundButton, boolean b) {
        chartSettings.majorAsteroidsFlag = !chartSettings.majorAsteroidsFlag;
    }

    private void onIncludeErisChanged(CompoundButton compoundButton, boolean b) {
        chartSettings.includeEris = !chartSettings.includeEris;
    }

    private void onIncludeMakemakeHaumeaChanged(CompoundButton compoundButton, boolean b) {
        // One switch drives both fields and shows their OR, and each change flips both together.
        chartSettings.includeMakemake = !chartSettings.includeMakemake;
        chartSettings.includeHaumea = !chartSettings.includeHaumea;
    }

    private void saveSettings(){
        // Read at save time from the views bound in the most recent setupViews call.
        boolean syncFlag = syncCheckBox.isChecked();
        boolean globalFlag = fullSyncCheckBox.isChecked();
        // Compares the house system names before and after editing; the result goes to
        // SettingsSyncer as its house-change flag.
        boolean houseChangeFlag = !settings.houseCalc.equals(chartSettings.houseCalc);
        String generalChartIdent;
        // If the settings changed, store them and update the charts selected
        // by the checkboxes
        if(!settings.settingsMatch(chartSettings)) {
            // Had changes - store in common storage
            AppUtils.applyChartSettings(chartSettings);
            // This block runs only when chartSettings differs from the baseline; otherwise the
            // method just backs out below.
            SharedData sharedData = SharedData.getInstance();
            ChartsDBHelper writeChartDatabase = ChartsDBHelper.getInstance(context);

            // Empty chart to compare the stored charts against
            ChartStructure controlChart = new ChartStructure();
            // Passes true and false as its second and third arguments, then the house-change flag
            // and the global flag, and uploads before any chart is rewritten.
            SettingsSyncer settingsSyncer = new SettingsSyncer(requireActivity(),true,
                    false ,houseChangeFlag,globalFlag);
            settingsSyncer.uploadSettings();
            // When both checkboxes are ticked this branch wins, and the syncFlag branch is never
            // reached.
            if(globalFlag) {
                AppUtils.showToast(context.getResources().getString(R.string.otherlockedtoast));
                AppUtils.markCurrentChartViewed();
                sharedData.persistence.globalSyncPending = true;
                // May return null; then the default chart and its sub-charts are skipped, and only
                // the background pass follows.
                ChartStructure globalChart = writeChartDatabase.getDefaultNatalChart();
                if (globalChart != null) {
                    // Update the default natal chart if its settings are locked
                    if (globalChart.settingsLocked && !(globalChart.settingsMatch(controlChart))) {
                        // A sunRise chart gets applySharedSettings(false), and only when
                        // chartSettingsChanged reports a difference. Any other chart always gets
                        // applySharedSettings(true) and is written back.
                        if(globalChart.sunRise){
                            if(chartSettingsChanged()){
                                globalChart.applySharedSettings(false);
                                globalChart.settingsUpdated = true;
                                writeChartDatabase.replaceGeneralChart(globalChart);
                            }
                        } else {
                            globalChart.applySharedSettings(true);
                                globalChart.settingsUpdated = true;
                                writeChartDatabase.replaceGeneralChart(globalChart);
                        }
                        // Flag and update all charts associated with it
                        ArrayList<ChartStructure> list = writeChartDatabase.getAllAssociatedSubCharts(globalChart);
                        // Every sub-chart of the chart is flagged, gets applySharedSettings(true)
                        // and is rewritten, whichever branch ran above.
                        for (int j = 0; j < list.size(); j++) {
                            ChartStructure subChart = list.get(j);
                            subChart.settingsUpdated = true;
                            subChart.applySharedSettings(true);
                            writeChartDatabase.replaceGeneralChart(subChart);
                        }
                    }


                }

                // Sync the remaining charts in the background
                Runnable syncAfterSaveDialog = () -> syncAfterSave(sharedData);
                // syncAfterSave runs off the main thread, so the page backs out below while the
                // remaining charts are still being written.
                new Thread(syncAfterSaveDialog).start();

            } else if (syncFlag){
                // With no stored general chart ident, or no chart for it in the database, nothing
                // is updated on this path.
                generalChartIdent = sharedData.persistence.generalChartIdent;
                if (generalChartIdent != null) {
                    ChartStructure associatedChart = writeChartDatabase.getGeneralChart(generalChartIdent);
                    if (associatedChart != null) {
                        // Same rule as the default chart: only a locked chart that differs from an
                        // empty ChartStructure is updated, with the same sunRise split and
                        // sub-chart loop.
                        if (associatedChart.settingsLocked && !(associatedChart.settingsMatch(controlChart))) {
                            if(associatedChart.sunRise){
                                if(chartSettingsChanged()){
                                    associatedChart.applySharedSettings(false);
                                    associatedChart.settingsUpdated = true;
                                    writeChartDatabase.replaceGeneralChart(associatedChart);
                                }
                            } else {
                                associatedChart.applySharedSettings(true);
                                associatedChart.settingsUpdated = true;
                                writeChartDatabase.replaceGeneralChart(associatedChart);
                            }
                            // Get all other charts associated with local chart,
                            // flag, update chart
                            ArrayList<ChartStructure> list = writeChartDatabase.getAllAssociatedSubCharts(associatedChart);
                            for (int j = 0; j < list.size(); j++) {
                                ChartStructure subChart = list.get(j);
                                subChart.settingsUpdated = true;
                                subChart.applySharedSettings(true);
                                writeChartDatabase.replaceGeneralChart(subChart);
                            }
                        }
                    }
                }
            }
        }
        try {
            // Reached on every path, so saving always closes the page; a failure such as a
            // detached fragment is swallowed.
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        } catch (Exception ignored) {}
    }

    private void setupViews() {
        ImageView shareButton = rootView.findViewById(R.id.shareButton);
        shareButton.setClickable(true);
        shareButton.setOnClickListener(this::onShareClicked);
        // Set up the house calculation spinner
        Spinner houseCalcSpinner = rootView.findViewById(R.id.spinner_houseCalc);
        String houseCalc = chartSettings.houseCalc;
        // houseCalcArray keeps the raw names that get stored. The display copy differs only in the
        // label shown for "Placidus".
        final String[] houseCalcArray = requireActivity().getResources().getStringArray(R.array.houseCalcArray);
        String[] modifiedHousesCalcArray = new String[houseCalcArray.length];
        int houseIndex = 0;
        for (int i = 0; i < houseCalcArray.length; i++) {
            if (houseCalcArray[i].equals("Placidus")) {
                modifiedHousesCalcArray[i] = "Placidus (System Default)";
            } else {
                modifiedHousesCalcArray[i] = houseCalcArray[i];
            }
        }

        // Find the house index based on the original value
        for (int i = 0; i < houseCalcArray.length; i++) {
            // When chartSettings.houseCalc matches no entry, houseIndex stays 0.
            if (houseCalcArray[i].equals(houseCalc)) {
                houseIndex = i;
                break;
            }
        }
        ArrayAdapter<String> houseCalcAdapter = new ArrayAdapter<>(requireActivity(),
                R.layout.simple_spinner_item, modifiedHousesCalcArray);
        houseCalcSpinner.setAdapter(houseCalcAdapter);
        // The adapter holds the display names, so a raw "Placidus" is not found, getPosition gives
        // -1 and the selection falls back to 0. Any other name, for example one at index 3, is
        // found at the same index 3.
        houseCalcSpinner.setSelection(houseCalcAdapter.getPosition(houseCalcArray[houseIndex])==-1?0:houseCalcAdapter.getPosition(houseCalcArray[houseIndex]));
        houseCalcSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Maps the position back to the raw array, so the stored value never carries the
                // "(System Default)" label.
                chartSettings.houseCalc = houseCalcArray[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Set up the house cusp margin spinner
        Spinner houseCuspMarginSpinner = rootView.findViewById(R.id.spinner_houseCusp);
        final String[] houseCuspMarginArray = {
                "0 degrees", "1 degree", "2 degrees", "3 degrees", "4 degrees",
                "5 degrees"
        };
        ArrayAdapter<String> houseCuspAdapter = new ArrayAdapter<>(requireActivity(),
                R.layout.simple_spinner_item, houseCuspMarginArray);
        houseCuspMarginSpinner.setAdapter(houseCuspAdapter);
        // houseCuspMargin is used directly as the list position, so it must lie in 0..5, and
        // position n means n degrees.
        houseCuspMarginSpinner.setSelection(chartSettings.houseCuspMargin);
        houseCuspMarginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // For example, picking "2 degrees" at position 2 stores 2.
                chartSettings.houseCuspMargin = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // set up the planet switches
        switchOne = rootView.findViewById(R.id.aspectSwitchOne);
        switchTwo = rootView.findViewById(R.id.aspectSwitchTwo);
        switchThree = rootView.findViewById(R.id.aspectSwitchThree);
        switchFour = rootView.findViewById(R.id.aspectSwitchFour);
        switchFive = rootView.findViewById(R.id.aspectSwitchFive);
        switchSix = rootView.findViewById(R.id.aspectSwitchSix);
        switchSeven = rootView.findViewById(R.id.aspectSwitchSeven);
        switchEight = rootView.findViewById(R.id.aspectSwitchEight);
        switchNine = rootView.findViewById(R.id.aspectSwitchNine);
        switchTen = rootView.findViewById(R.id.aspectSwitchTen);
        switchEleven = rootView.findViewById(R.id.aspectSwitchEleven);
        switchTwelve = rootView.findViewById(R.id.aspectSwitchTwelve);
        switchThirteen = rootView.findViewById(R.id.aspectSwitchThirteen);
        switchFourteen = rootView.findViewById(R.id.aspectSwitchFourteen);
        aboutSwitch = rootView.findViewById(R.id.aspectSwitchAbout);
        helpSwitch = rootView.findViewById(R.id.aspectSwitchHelp);
        // Switches one, two and ten are forced on, dimmed and made unclickable, with their labels
        // tinted; no setting field is tied to them.
        switchOne.setChecked(true);
        switchOne.setAlpha(0.5f);
        switchOne.setClickable(false);
        TextView txtView = rootView.findViewById(R.id.aspectPlanetsOne);
        txtView.setTextColor(ContextCompat.getColor(context,R.color.aspectsBlue));
        switchTwo.setChecked(true);
        switchTwo.setAlpha(0.5f);
        switchTwo.setClickable(false);
        txtView = rootView.findViewById(R.id.aspectPlanetsTwo);
        txtView.setTextColor(ContextCompat.getColor(context,R.color.aspectsBlue));
        switchTen.setChecked(true);
        switchTen.setAlpha(0.5f);
        switchTen.setClickable(false);
        txtView = rootView.findViewById(R.id.aspectPlanetsTen);
        txtView.setTextColor(ContextCompat.getColor(context,R.color.aspectsBlue));
        // The listener is removed before setChecked so the starting state does not fire a toggle.
        // This matters each time setupViews runs again after a reset.
        switchThree.setOnCheckedChangeListener(null);
        switchThree.setChecked(chartSettings.otherCentaursFlag);
        switchThree.setOnCheckedChangeListener((compoundButton, b) -> {
            onOtherCentaursChanged(compoundButton,b);
        });
        switchFour.setOnCheckedChangeListener(null);
        switchFour.setChecked(chartSettings.majorAsteroidsFlag);
        switchFour.setOnCheckedChangeListener((compoundButton, b) -> {
            onMajorAsteroidsChanged(compoundButton,b);
        });
        switchFive.setOnCheckedChangeListener(null);
        switchFive.setChecked(chartSettings.includeEris);
        switchFive.setOnCheckedChangeListener((compoundButton, b) -> {
            onIncludeErisChanged(compoundButton,b);
        });
        switchSix.setOnCheckedChangeListener(null);
        // Checked when either of the two fields is set.
        switchSix.setChecked(chartSettings.includeMakemake || chartSettings.includeHaumea);
        switchSix.setOnCheckedChangeListener((compoundButton, b) -> {
            onIncludeMakemakeHaumeaChanged(compoundButton,b);
        });
        switchEight.setOnCheckedChangeListener(null);
        switchEight.setChecked(chartSettings.lilithVertexFlag);
        switchEight.setOnCheckedChangeListener((compoundButton, b) -> {
            onLilithVertexChanged(compoundButton,b);
        });
        switchNine.setOnCheckedChangeListener(null);
        switchNine.setChecked(chartSettings.meanNodeFlag);
        switchNine.setOnCheckedChangeListener((compoundButton, b) -> {
            onMeanNodeChanged(compoundButton,b);
        });
        switchEleven.setOnCheckedChangeListener(null);
        switchEleven.setChecked(chartSettings.minorAspectsFlag);
        switchEleven.setOnCheckedChangeListener((compoundButton, b) -> {
            onMinorAspectsChanged(compoundButton,b);
        });
        switchTwelve.setOnCheckedChangeListener(null);
        switchTwelve.setChecked(chartSettings.oneDegreeOnlyFlag);
        switchTwelve.setOnCheckedChangeListener((compoundButton, b) -> {
            onOneDegreeChanged(compoundButton,b);
        });
        switchThirteen.setOnCheckedChangeListener(null);
        switchThirteen.setChecked(chartSettings.includeSmallerTNOs);
        switchThirteen.setOnCheckedChangeListener((compoundButton, b) -> {
            onIncludeDwarfChanged(compoundButton,b);
        });
        switchFourteen.setOnCheckedChangeListener(null);
        switchFourteen.setChecked(chartSettings.showAspectLines);
        switchFourteen.setOnCheckedChangeListener((compoundButton, b) -> {
            onShowAspectLinesChanged(compoundButton,b);
        });
        aboutSwitch.setOnCheckedChangeListener(null);
        aboutSwitch.setChecked(chartSettings.drawThinAspects);
        aboutSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            onDrawThinAspectsChanged(compoundButton,b);
        });
        helpSwitch.setOnCheckedChangeListener(null);
        helpSwitch.setChecked(chartSettings.aspectLinesToBiWheel);
        helpSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            onAspectLinesToBiWheelChanged(compoundButton,b);
        });
        // Set up the checkboxes and save text
        syncCheckBox = rootView.findViewById(R.id.globalChartCheckBox);
        // Both checkboxes start unchecked on every setupViews call, including the call made after
        // a reset.
        syncCheckBox.setChecked(false);
        fullSyncCheckBox = rootView.findViewById(R.id.syncCheckBox);
        fullSyncCheckBox.setChecked(false);
        TextView saveText = rootView.findViewById(R.id.saveText);
        saveText.setOnClickListener(this::onSaveClicked);
    }
    private void syncCharts(){
        SharedData sharedData = SharedData.getInstance();
        // Takes its context from SharedData's persistence, not from the fragment's field.
        ChartsDBHelper writeChartDatabase = ChartsDBHelper.getInstance(sharedData.persistence.context);
        // Update every stored natal chart whose settings are not locked
        ArrayList<ChartStructure> list = writeChartDatabase.getAllNatalCharts();
        ChartStructure controlChart = new ChartStructure();
        for(int i = 0; i < list.size(); i++){
            // Works on a copy built with the copy constructor. Charts whose settings are locked,
            // or that match an empty ChartStructure, are skipped.
            ChartStructure associatedChart = new ChartStructure(list.get(i));
            if(!associatedChart.settingsLocked) {
                if(!associatedChart.settingsMatch(controlChart)) {
                    if(!associatedChart.settingsMatch(controlChart)) {
                        // Apply the globals to the general chart
                        if(associatedChart.sunRise){
                            if(chartSettingsChanged()){
                                associatedChart.applySharedSettings(false);
                                associatedChart.settingsUpdated = true;
                                writeChartDatabase.replaceGeneralChart(associatedChart);
                            }
                        } else {
                            associatedChart.applySharedSettings(true);
                            associatedChart.settingsUpdated = true;
                            writeChartDatabase.replaceGeneralChart(associatedChart);
                        }
                        // Get all other charts associated with local chart,
                        // flag, update chart
                        ArrayList<ChartStructure> listChartStructures = writeChartDatabase.getAllAssociatedSubCharts(associatedChart);
                        for (int j = 0; j < listChartStructures.size(); j++) {
                            ChartStructure chartStructure = listChartStructures.get(j);
                            // Here a sub-chart is only flagged and rewritten, with no
                            // applySharedSettings call.
                            chartStructure.settingsUpdated = true;
                            writeChartDatabase.replaceGeneralChart(chartStructure);
                        }
                    }
                }
            }
        }
    }

}
