/*
 * Shows a bottom sheet for picking a year from 1 to 3000, an optional location and notes, and
 * returns them to the fragment that opened it. onCreateView fills the wheel, preselects the
 * current year and chooses buttons by the shared subscription flag. The location icon opens
 * LocationsChooserDialog with this dialog as target under request code 105. Its result reaches
 * onActivityResult, which stores city, state and country and refreshes the label. Save, save-only
 * and buy turn the wheel index into a year and call returnResult.
 */
package app.aspects;

import android.app.Activity;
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
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.chart2.AppUtils;
import app.location.LocationsChooserDialog;
import app.model.ChartStructure;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import sh.tyy.wheelpicker.core.TextWheelPickerView;
import sh.tyy.wheelpicker.core.TextWheelAdapter;

public class YearPickerDialog extends BottomSheetDialogFragment {

    /**
     * Its values are set once in onCreateView from the 3000-item year list.
     */
    private final TextWheelAdapter wheelAdapter = new TextWheelAdapter();

    /**
     * Used only for city, state and country: starts empty, is filled by a location result, and is
     * sent back by returnResult.
     */
    private final ChartStructure location = new ChartStructure();
    private String notes;

    /**
     * Assigned in onCreateView; the handlers and onActivityResult read them, so they need the view
     * to exist.
     */
    private TextView locationView, notesView;

    private void onCloseClicked(View view){

        dismiss();
    }

    /**
     * The zero-based index becomes a year: index 0 gives year 1, index 9 gives year 10.
     */
    private void onSaveClicked(TextWheelPickerView wheel, View view){

        wheel.clearFocus();
        notes=notesView.getText().toString();
        returnResult(wheel.getSelectedIndex() +1, false);
    }
    /**
     * Gives the same result as onSaveClicked; non-subscribers see it in place of save.
     */
    private void onSaveOnlyClicked(TextWheelPickerView wheel, View view){

        wheel.clearFocus();
        notes=notesView.getText().toString();
        returnResult(wheel.getSelectedIndex() +1, false);
    }

    /**
     * Like onSaveClicked but with the purchase flag true.
     */
    private void onBuyClicked(TextWheelPickerView wheel, View view){

        wheel.clearFocus();
        notes=notesView.getText().toString();
        returnResult(wheel.getSelectedIndex() +1, true);
    }


    /**
     * Sets the peek height to the laid-out sheet height so the sheet opens fully; skipped if the
     * frame is missing.
     */
    private static void expandBottomSheet(DialogInterface d) {

        BottomSheetDialog dialog = (BottomSheetDialog) d;
        FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

        if (bottomSheet != null) {

            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();

            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(bottomSheet.getHeight()); // Set the height.
            ViewParent parent = coordinatorLayout.getParent();
            parent.requestLayout();
        }
    }

    /**
     * The chooser reads locationType 107 and type "NewChart", and its result returns here under
     * request code 105. Without network only a toast shows.
     */
    private void showLocationDialog() {

        if (AppUtils.isNetworkConnected(requireContext())) {
            FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();

            LocationsChooserDialog newFragment = new LocationsChooserDialog();
            newFragment.setTargetFragment(this, 105);
            Bundle args = new Bundle();
            args.putInt("locationType", 107);
            args.putString("Title",requireContext().getResources().getString(R.string.choose_location));
            args.putString("type", "NewChart");
            newFragment.setArguments(args);
            newFragment.show(fragmentManager, "dialog");
        } else {

            AppUtils.showToast(requireContext().getResources().getString(R.string.noInternet));
        }
    }

    private void onLocationClicked(View view){

        if (AppUtils.isNetworkConnected(requireContext())){
            showLocationDialog();
        }else{
            AppUtils.showToast(requireContext().getResources().getString(R.string.noInternet));
        }
    }

    /**
     * Adds ", state" only when state is not null, "null" or empty, then two spaces and the country
     * with "%26" turned into "&". Example: "Lyon", "", "France" gives "Lyon  France".
     */
    private String formatLocation(){

        String location = this.location.currentCity;

        if(!(this.location.currentState == null || this.location.currentState.equals("null") || this.location.currentState.equals(""))){
            location+= ", " + this.location.currentState;
        }
        location+= "  " + this.location.currentCountry.replace("%26", "&");
        return location;
    }

    /**
     * Acts only on request code 105 with RESULT_OK. Any exception, such as from a null Intent, is
     * logged instead of propagating.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 105) { // request code for choosing a location from list of locations

                if (resultCode == Activity.RESULT_OK) {

                    location.currentCountry = data.getStringExtra("currentCountry");
                    location.currentState = data.getStringExtra("currentState");
                    location.currentCity = data.getStringExtra("currentCity");

                    locationView.setText(formatLocation());
                    if(locationView.getText().toString().isEmpty()){
                        locationView.setVisibility(View.GONE);
                    }else{
                        locationView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }catch (Exception exc){
            AppUtils.logError(getContext(), "AboutPopup", "onActivityResult exception", AppUtils.stackTraceToString(exc), null);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears the sheet container's background; here, unlike the transit dialog, failures are
        // not caught.
        View view = (View) requireView().getParent();
        view.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.perchartyearpickerdialog, container, false);

        View closeButton =  view.findViewById(R.id.closePerChartYearPickerDialog );
        closeButton.setBackgroundResource(android.R.color.transparent );
        closeButton.setOnClickListener(this::onCloseClicked );

        notesView = view.findViewById(R.id.yearNotes);

        Calendar cal= Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);

        TextWheelPickerView yearWheel = view.findViewById(R.id.yearWheel);
        yearWheel.setAdapter(wheelAdapter);
        List<TextWheelPickerView.Item> listOfYears = new ArrayList<>();

        String yearStr;
        TextWheelPickerView.Item i;

        // Item y-1 holds year y, so selecting year - 1 preselects the current year.
        for (int y =1; y<=3000; y++) {

            yearStr = "" + y ;
            i = new TextWheelPickerView.Item(yearStr, yearStr, true);
            listOfYears.add(i);
        }
        wheelAdapter.setValues(listOfYears);
        yearWheel.setSelectedIndex(year -1);

        Button saveButton =  view.findViewById(R.id.saveBtn);
        Button buyButton =  view.findViewById(R.id.buyBtn);
        Button saveOnlyButton =  view.findViewById(R.id.saveOnlyBtn);

        // Non-subscribers see buy and save-only. When the language code is null, a toast shows and
        // neither button gets a listener.
        if(SharedData.getInstance().persistence.hasActiveCloudSubscription){
            saveButton.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.GONE);
            saveOnlyButton.setVisibility(View.GONE);
            saveButton.setOnClickListener( b -> onSaveClicked( yearWheel, b));
        }else{

            saveButton.setVisibility(View.GONE);
            buyButton.setVisibility(View.VISIBLE);
            saveOnlyButton.setVisibility(View.VISIBLE);

            String templateString =  requireActivity().getResources().getString(R.string.buy_with_btn);

            String localeValue = SharedData.getInstance().languageCode;
            if(localeValue == null) {
                AppUtils.showToast(requireActivity().getResources().getString(R.string.could_not_get_locale));
            }
            else{
                buyButton.setText(templateString.replace("xxx",localeValue));
                buyButton.setOnClickListener( b -> onBuyClicked( yearWheel, b));
                saveOnlyButton.setOnClickListener( b -> onSaveOnlyClicked( yearWheel, b));
            }
        }

        Objects.requireNonNull(getDialog()).setOnShowListener(dialog -> {
            YearPickerDialog.expandBottomSheet(dialog);
        });

        // Formats the still-empty location and hides the label when the text is empty.
        locationView = view.findViewById(R.id.locationTxtView);
        locationView.setText(formatLocation());

        if(locationView.getText().toString().isEmpty()){
            locationView.setVisibility(View.GONE);
        }else{
            locationView.setVisibility(View.VISIBLE);
        }
        View locationIconView = view.findViewById(R.id.locationIcon);
        locationIconView.setOnClickListener(b -> onLocationClicked(b));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A zero dim amount keeps the screen behind undimmed.
        Window window =  Objects.requireNonNull(getDialog()).getWindow();

        if(window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.dimAmount = 0.0f;
            lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(lp);
        }
    }

    /**
     * Always reports RESULT_OK with year, location and notes. With no target fragment nothing is
     * sent and dismiss() is not reached.
     */
    private void returnResult(int year, boolean buySingleChartOnly){

        Fragment fragment = getTargetFragment();
        if(fragment != null) {

            // State may be null or "null" and is passed as is.
            Intent intent = new Intent();
            intent.putExtra("buySingleChartOnly", buySingleChartOnly);
            intent.putExtra("year", year);
            intent.putExtra("currentCountry", location.currentCountry);
            intent.putExtra("currentState", location.currentState);
            intent.putExtra("currentCity", location.currentCity);
            intent.putExtra("notes", notes);
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            dismiss();
        }
    }
}
