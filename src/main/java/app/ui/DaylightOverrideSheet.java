/*
 * Bottom sheet with two switches, "dayLight" and "lmtOverride", of which at most one can be on.
 * onCreateView loads both values from the arguments into the initial fields and the working
 * checked fields, and each switch's listener turns the other switch off. Saving compares the
 * working values with the initial ones. Only if either changed does it send both values to the
 * target fragment with result code 117; it then closes the sheet.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

public class DaylightOverrideSheet extends BottomSheetDialogFragment {
    /**
     * Values read from the arguments and left unchanged, so returnResult can tell whether anything
     * was modified.
     */
    private boolean initialDayLight;
    private boolean initialLmtOverride;
    /**
     * Working values, updated by the switch listeners.
     */
    private boolean dayLightChecked;
    private boolean lmtOverrideChecked;

    private void onSaveClick(View v) {
        returnResult(117);
    }

    private void onDayLightToggled(SwitchCompat lmt, CompoundButton v, boolean isChecked) {
        // If the other switch was on, setChecked(false) also fires that switch's listener; its
        // flag is cleared here either way.
        if (v.isChecked()) {
            dayLightChecked = true;
            lmt.setChecked(false);  // one will disable the other
            lmtOverrideChecked = false;
        } else {
            dayLightChecked = false;
        }
    }

    private void onLmtOverrideToggled(SwitchCompat dayLight, CompoundButton v, boolean isChecked) {
        if (v.isChecked()) {
            lmtOverrideChecked = true;
            dayLight.setChecked(false); // one will disable the other
            dayLightChecked = false;
        } else {
            lmtOverrideChecked = false;
        }
    }

    /**
     * Setting the peek height to the sheet's full measured height makes it open fully shown
     * instead of partly collapsed. The layout request on the coordinator's parent applies the new
     * height.
     */
    private static void expandBottomSheet(final DialogInterface dialog) {
        FrameLayout bottomSheet = (FrameLayout) ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
            BottomSheetBehavior<FrameLayout> shetBehavior = BottomSheetBehavior.from(bottomSheet);
            shetBehavior.setPeekHeight(bottomSheet.getHeight());
            coordinatorLayout.getParent().requestLayout();
        }
    }

    private void returnResult(int Action) {
        // Example: opened with dayLight true and lmtOverride false. Turning lmtOverride on clears
        // dayLight, so both values differ and the Intent is sent. Turning lmtOverride off again
        // leaves both false, but dayLight still differs from its initial true, so a result is
        // still sent.
        if (dayLightChecked != initialDayLight || lmtOverrideChecked != initialLmtOverride) {    // modified?
            Intent intent = new Intent();
            intent.putExtra("dayLight", dayLightChecked);
            intent.putExtra("lmtOverride", lmtOverrideChecked);
            Fragment target = getTargetFragment();
            if (target != null) {
                target.onActivityResult(getTargetRequestCode(), Action, intent);
            }
        }
        dismiss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The parent container behind the inflated view is made transparent, so only the layout's
        // own background is drawn.
        super.onActivityCreated(savedInstanceState);
        ((View) requireView().getParent()).setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.season, container, false);

        Bundle args = getArguments();
        if (args == null) {
            // Without arguments the sheet closes at once, and the switches get no values or
            // listeners.
            dismiss();
        } else {
            ImageView save = (ImageView) view.findViewById(R.id.save);
            save.setBackgroundResource(android.R.color.transparent);
            save.setOnClickListener(this::onSaveClick);

            initialDayLight = args.getBoolean("dayLight");
            dayLightChecked = initialDayLight;
            initialLmtOverride = args.getBoolean("lmtOverride");
            lmtOverrideChecked = initialLmtOverride;
            SwitchCompat dayLight = (SwitchCompat) view.findViewById(R.id.summer);
            dayLight.setChecked(dayLightChecked);
            SwitchCompat lmtOverride = (SwitchCompat) view.findViewById(R.id.winter);
            lmtOverride.setChecked(lmtOverrideChecked);
            dayLight.setOnCheckedChangeListener((v, isChecked) -> this.onDayLightToggled(lmtOverride, v, isChecked));
            lmtOverride.setOnCheckedChangeListener((v, isChecked) -> this.onLmtOverrideToggled(dayLight, v, isChecked));
        }

        Dialog dialog = getDialog();
        // Runs on show, when the sheet has been laid out and its height is known.
        Objects.requireNonNull(dialog).setOnShowListener(IGNORED -> expandBottomSheet(IGNORED));
        return view;
    }
}
