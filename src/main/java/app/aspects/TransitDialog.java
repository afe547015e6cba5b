/*
 * Shows a bottom sheet where the user picks a date and time, optional notes and, for charts that
 * are not transits, a choice between progression and solar arc. The choice is handed back to the
 * fragment that opened the sheet. onCreateView seeds the fields from the clock or from a chart
 * passed as JSON, wires the pickers, and shows buttons according to the shared subscription flag.
 * Each save or buy handler copies the picker values and notes into the fields and calls
 * returnResult, which delivers them through the target fragment's onActivityResult and then
 * dismisses.
 */
package app.aspects;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.ChartSupportViews.CustomPickers.DatePicker.DatePickerView;
import com.calranex.timepassages.ChartSupportViews.CustomPickers.DatePicker.TimePickerView;
import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.model.ChartStructure;
import app.chart2.AppUtils;

import java.util.Calendar;
import java.util.Objects;

public class TransitDialog extends BottomSheetDialogFragment {

    /**
     * Filled first in onCreateView, then overwritten from the pickers by each save or buy handler
     * before returnResult reads them.
     */
    private int transitYear, transitMonth, transitDay, transitHour, transitMinute;

    /**
     * chartType ends up "transit", "progression" or "solar arc"; notes is the text sent back under
     * the "notes" extra.
     */
    private String chartType, notes;

    /**
     * Built only when the arguments hold "chartAsJson"; its transit fields and notes replace the
     * clock defaults.
     */
    private ChartStructure chart;

    /**
     * Styles progression as chosen and records "progression", which returnResult later sends; the
     * view argument is not read.
     */
    private void selectProgression(TextView progression, TextView solarArc, View v){

        progression.setBackgroundResource(R.drawable.choicerect);
        progression.setTextColor(ContextCompat.getColor(requireContext(), R.color.red));

        solarArc.setBackgroundResource(R.color.choice_unselected);
        solarArc.setTextColor(ContextCompat.getColor(requireContext(), R.color.darkergrey));
        chartType = "progression";
    }

    /**
     * Mirror of selectProgression: styles solar arc as chosen and records "solar arc".
     */
    private void selectSolarArc(TextView progression, TextView solarArc, View v){

        progression.setBackgroundResource(R.color.choice_unselected);
        progression.setTextColor(ContextCompat.getColor(requireContext(), R.color.darkergrey));

        solarArc.setBackgroundResource(R.drawable.choicerect);
        solarArc.setTextColor(ContextCompat.getColor(requireContext(), R.color.red));
        chartType = "solar arc";
    }

    /**
     * Trims the notes, cuts them to 50 characters and upper-cases the first character, then
     * reports RESULT_OK (-1) with the purchase flag false. The empty check keeps substring(0, 1)
     * from throwing. Example: "  good day " becomes "Good day".
     */
    private void onSaveClicked(DatePickerView dp, TimePickerView tp, EditText notesView, View view){

        transitYear = dp.getYear();
        transitMonth = dp.getMonth();
        transitDay = dp.getDay();
        transitHour = tp.getHour();
        transitMinute = tp.getMinute();
        notes = notesView.getText().toString().trim();
        if(!notes.equals("")) {
            if (notes.length() > 50) {
                notes = notes.substring(0, 50);
            }
            notes = notes.substring(0, 1).toUpperCase() + notes.substring(1);
        }
        returnResult(-1, false);
    }

    /**
     * Same capture as onSaveClicked but without trimming, so a leading space stays first and is
     * what gets upper-cased; the purchase flag is true.
     */
    private void onBuyClicked(DatePickerView dp, TimePickerView tp, EditText notesView, View view){

        transitYear = dp.getYear();
        transitMonth = dp.getMonth();
        transitDay = dp.getDay();
        transitHour = tp.getHour();
        transitMinute = tp.getMinute();
        notes = notesView.getText().toString();
        if(!notes.equals("")) {
            if (notes.length() > 50) {
                notes = notes.substring(0, 50);
            }
            notes = notes.substring(0, 1).toUpperCase() + notes.substring(1);
        }
        returnResult(-1, true);
    }
    /**
     * Shown to non-subscribers next to buy; untrimmed notes as in onBuyClicked, purchase flag
     * false.
     */
    private void onSaveOnlyClicked(DatePickerView dp, TimePickerView tp, EditText notesView, View view){

        transitYear = dp.getYear();
        transitMonth = dp.getMonth();
        transitDay = dp.getDay();
        transitHour = tp.getHour();
        transitMinute = tp.getMinute();
        notes = notesView.getText().toString();
        if(!notes.equals("")) {
            if (notes.length() > 50) {
                notes = notes.substring(0, 50);
            }
            notes = notes.substring(0, 1).toUpperCase() + notes.substring(1);
        }
        returnResult(-1, false);
    }

    /**
     * Result code 0 (RESULT_CANCELED) makes returnResult send no Intent.
     */
    private void onCloseClicked(View view){

        returnResult(0, false);
    }

    /**
     * Runs from the show listener after layout, so getHeight() is the real sheet height. Using it
     * as the peek height opens the sheet fully. Does nothing if the sheet frame is not found.
     */
    private static void expandBottomSheet(DialogInterface d) {

        BottomSheetDialog dialog = (BottomSheetDialog) d;
        FrameLayout bottomSheet = dialog.
                findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {

            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(bottomSheet.getHeight()); // Set the height.
            ViewParent parent = coordinatorLayout.getParent();
            parent.requestLayout();
        }
    }

    /**
     * Clears the background of the container holding this view so only the layout's own background
     * shows; any exception is ignored.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        try {
            View view = (View) requireView().getParent();
            view.setBackgroundColor(Color.TRANSPARENT);
        }catch(Exception ignored){}
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.transitdialog2, container, false);

        // Clock defaults; Calendar.MONTH is zero-based, so January is 0.
        Calendar cal = Calendar.getInstance();
        transitYear = cal.get(Calendar.YEAR);
        transitMonth = cal.get(Calendar.MONTH);
        transitDay = cal.get(Calendar.DAY_OF_MONTH);
        transitHour = cal.get(Calendar.HOUR_OF_DAY);
        transitMinute = cal.get(Calendar.MINUTE);

        String title="";
        notes = "";

        // "Title" and "chartType" both fall back to "transit".
        Bundle args = getArguments();
            if (args != null) {
            title = args.getString("Title","transit");
            chartType = args.getString("chartType","transit");

            if (args.containsKey("chartAsJson")) {
                chart = new ChartStructure(args.getString("chartAsJson"));
                transitYear = chart.transitYear;
                transitMonth = chart.transitMonth;
                transitDay = chart.transitDay;
                transitHour = chart.transitHour;
                transitMinute = chart.transitMinute;
                notes = chart.notes;
            }
        }
        TextView titleView = view.findViewById(R.id.titleTxtView);
        titleView.setText(title);

        EditText notesView = view.findViewById(R.id.notes);
        // A literal "null" string is skipped as well as a real null.
        if(notes != null && (!notes.equals("null")) ){
            notesView.setText(notes);
        }

        LinearLayoutCompat progressionChoice = view.findViewById(R.id.progressionParent);
        // For other types performClick runs the listener, so styling and chartType go through the
        // same path as a tap. Any value but "solar arc" selects progression and turns chartType
        // into "progression".
        if(chartType.equals("transit")){
            progressionChoice.setVisibility(View.GONE);
        }else{
            progressionChoice.setVisibility(View.VISIBLE);
            TextView progression = view.findViewById(R.id.progressionTxtView);
            TextView solarArc = view.findViewById(R.id.solarArcTxtView);

            progression.setClickable(true);
            progression.setOnClickListener(b -> selectProgression(progression, solarArc, b));

            solarArc.setClickable(true);
            solarArc.setOnClickListener(b -> selectSolarArc(progression, solarArc, b));

            if (chartType.equals("solar arc")) {
                solarArc.performClick();
            } else {
                progression.performClick();
            }
        }
        DatePickerView dp = view.findViewById(R.id.datepicker1);
        dp.setDate(transitYear, transitMonth, transitDay);

        TimePickerView tp = view.findViewById(R.id.timepicker1);
        tp.setTime(transitHour, transitMinute);

        Button saveButton = view.findViewById(R.id.transitSaveBtn);
        Button buyButton = view.findViewById(R.id.buyBtn);
        Button saveOnlyButton = view.findViewById(R.id.saveOnlyBtn);

        // Subscribers see only save. Others get buy, labelled with "xxx" in buy_with_btn replaced
        // by the language code, plus save-only. If the code is null, a toast shows and buy gets no
        // listener, while save-only is still wired.
        if(SharedData.getInstance().persistence.hasActiveCloudSubscription){

            saveButton.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.GONE);
            saveOnlyButton.setVisibility(View.GONE);
            saveButton.setOnClickListener( b -> onSaveClicked( dp, tp, notesView, b));
        }else{

            saveButton.setVisibility(View.GONE);
            buyButton.setVisibility(View.VISIBLE);

            String templateString =  requireActivity().getResources().getString(R.string.buy_with_btn);
            String localeValue = SharedData.getInstance().languageCode;

            if(localeValue == null) {
                AppUtils.showToast(requireActivity().getResources().getString(R.string.could_not_get_locale));
            }
            else{
                buyButton.setText(templateString.replace("xxx",localeValue));
                buyButton.setOnClickListener( b -> onBuyClicked( dp, tp, notesView, b));
            }
            saveOnlyButton.setVisibility(View.VISIBLE);
            saveOnlyButton.setOnClickListener( b -> onSaveOnlyClicked( dp, tp, notesView, b));
        }
        View closeButton =  view.findViewById(R.id.transitCloseBtn);
        closeButton.setBackgroundResource(android.R.color.transparent );
        closeButton.setOnClickListener(this::onCloseClicked );

        // getDialog() must be non-null here.
        Objects.requireNonNull(getDialog()).setOnShowListener(dialog -> {
            TransitDialog.expandBottomSheet(dialog);
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A zero dim amount with the dim flag keeps the screen behind the sheet undimmed.
        Window window = Objects.requireNonNull(getDialog()).getWindow();

        if(window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.0f;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
        }
    }

    /**
     * The first argument is the result code. A value of 0 sends null data; any other value (here
     * -1) sends the date, time, chartType, notes and purchase flag. Without a target fragment
     * nothing is sent and the sheet stays open.
     */
    private void returnResult(int year, boolean buySingleChartOnly){

        Fragment fragment = getTargetFragment();
        if(fragment != null) {
            if (year == 0) {
                fragment.onActivityResult(getTargetRequestCode(), year, null);
            } else {
                Intent intent = new Intent();
                intent.putExtra("transitYear", transitYear);
                intent.putExtra("transitMonth", transitMonth);
                intent.putExtra("transitDay", transitDay);
                intent.putExtra("transitHour", transitHour);
                intent.putExtra("transitMinute", transitMinute);
                intent.putExtra("chartType", chartType);
                intent.putExtra("notes", notes);
                intent.putExtra("buySingleChartOnly", buySingleChartOnly);
                fragment.onActivityResult(getTargetRequestCode(), year, intent);
            }
            dismiss();
        }
    }
}
