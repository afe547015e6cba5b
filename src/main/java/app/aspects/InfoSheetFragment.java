/*
 * Shows a bottom sheet with a title and description taken from its arguments, adding a warning
 * block or a learn-more link when the title equals one of two known strings. onCreateView fills
 * the views and registers a show listener that sets the sheet's peek height to its full content
 * height once it is on screen. The learn-more link dismisses the sheet and opens a definition page
 * about house calculations.
 */
package app.aspects;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Objects;

import app.learn.LearnDefinitionFragment;
import app.chart2.AppUtils;

/**
 * An info popup sheet
 */
public class InfoSheetFragment extends BottomSheetDialogFragment {

    /**
     * Closing simply dismisses the sheet.
     */
    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onLearnMoreClicked(View v) {
        // The sheet is dismissed before the new page starts, so it is not left above it.
        dismiss();
        Fragment fragment = LearnDefinitionFragment.newInstance("", "", false, 0);

        Bundle args = new Bundle();

        ArrayList<String> learnKeys = new ArrayList<>();
        // A single-entry key list at index 0 selects the one page this link opens.
        learnKeys.add(0, "houses_000_about_house_calculations");

        args.putStringArrayList("learnKey", learnKeys);

        args.putInt("index", 0);

        args.putString("barText", "");

        args.putBoolean("signDefinitions", false);

        fragment.setArguments(args);

        AppUtils.startFragment(requireActivity(), "learnDef", fragment);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = requireView();
        Objects.requireNonNull(v);
        ((View)v.getParent()).setBackgroundColor(Color.TRANSPARENT);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated first, so a null argument bundle still returns a view after dismiss is
        // requested.
        View rootView = inflater.inflate(R.layout.info_sheet, container, false);

        // get data set by the fragment that opened this sheet
        Bundle args = getArguments();
        if (args == null) {
            dismiss();
        } else {

            ImageView close = rootView.findViewById(R.id.close);
            close.setBackgroundResource(android.R.color.transparent);
            close.setOnClickListener(this::onCloseClicked);

            // Reads the same "Title" and "description" keys that
            // ChartSettingsFragment.showInfoSheet puts in.
            String title = args.getString("Title");
            ((TextView) rootView.findViewById(R.id._title)).setText(title);

            ((TextView) rootView.findViewById(R.id.description)).setText( args.getString("description"));

            if (title != null) {

                Context context = requireActivity();
                Objects.requireNonNull(context);
                // Warning detection needs an exact, case-sensitive match, while the house-systems
                // check below ignores case.
                if (title.equals(context.getResources().getString(R.string.info_warning_title))) {
                    ImageView warning = rootView.findViewById(R.id.warning);
                    warning.setVisibility(View.VISIBLE);

                    TextView aboutWarning = rootView.findViewById(R.id.warningMsg);
                    aboutWarning.setVisibility(View.VISIBLE);
                    // Trailing newlines add blank space below the warning text.
                    aboutWarning.setText(requireActivity().getResources().getString(R.string.info_warning_text) +"\n\n\n");
                } else if (title.equalsIgnoreCase(requireActivity().getResources().getString(R.string.house_systems_title))) {
                    TextView learnMore = rootView.findViewById(R.id.more_info);
                    // The extra cusp block is shown unless the caller passes "showAboutCusp" as
                    // false; a missing key counts as true.
                    if (args.getBoolean("showAboutCusp", true)) ((LinearLayoutCompat) rootView.findViewById(R.id.extraInfo)).setVisibility(View.VISIBLE);
                    learnMore.setVisibility(View.VISIBLE);
                    learnMore.setOnClickListener(this::onLearnMoreClicked);
                }
            }
            Dialog dialog = getDialog();
            // Throws if the fragment has no dialog.
            Objects.requireNonNull(dialog);
            // The height can be read only after the sheet is shown, so the peek height is set in
            // the show listener.
            dialog.setOnShowListener(dialog1 -> InfoSheetFragment.setSheetPeekToContent(dialog1));
        }
        return rootView;
    }

    /**
     * This sets the infoSheet's peek height to be the height of the contents
     *
     * @param dialogI the shown bottom sheet dialog
     */
    private static void setSheetPeekToContent(DialogInterface dialogI) {

        // The cast requires a BottomSheetDialog, which BottomSheetDialogFragment supplies.
        BottomSheetDialog dialog = (BottomSheetDialog) dialogI;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

        // If the sheet container is not found, the peek height is left unchanged.
        if (bottomSheet != null) {
            CoordinatorLayout coordinator = (CoordinatorLayout) bottomSheet.getParent();
            // The shown sheet's current height becomes the peek height, so it opens with all
            // content visible rather than partly collapsed.
            int contentHeight = bottomSheet.getHeight();

            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setPeekHeight(contentHeight);

            ViewParent parent = coordinator.getParent();
            // Requests a new layout from the coordinator's parent so the new peek height takes
            // effect.
            parent.requestLayout();
        }
    }
}
