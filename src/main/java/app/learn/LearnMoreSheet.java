/*
 * Shows a bottom sheet with a short definition for the key passed in its arguments, plus a link to
 * a fuller learning screen. onCreateView reads "learnKey" and three category flags, fills the
 * title and body from string resources found by the key and by the key plus "_def", and labels the
 * link by category. Tapping the link calls showLearnLink, which closes the sheet, loads the
 * sign_descriptions raw JSON, picks one array by the same flags, and starts a planet, sign or
 * generic list fragment with that array serialized into its arguments. When the dialog is shown,
 * it is forced fully expanded.
 */
package app.learn;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.chart2.AppUtils;

import java.io.InputStream;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class LearnMoreSheet extends BottomSheetDialogFragment {

    /**
     * The close icon only dismisses the sheet and starts no navigation.
     */
    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * The flags are tested in a fixed order: signs, then houses, then general, and planets when
     * none is set. If several are true, the first one wins. description reaches only the generic
     * list branch.
     */
    private void showLearnLink(Context context, boolean signsDef, boolean housesDef,
                               boolean generalDef, String description, View view) {
        // The sheet is dismissed before any loading, so it closes even when reading the JSON fails
        // and the catch below only logs.
        dismiss();

        try {
            String json;
            InputStream inputStream = context.getResources().openRawResource(R.raw.sign_descriptions);

            try {
                // The buffer is sized from available(), the resource is read in one call, and the
                // bytes are decoded with the platform default charset.
                byte[] buffer = new byte[inputStream.available()];
                //noinspection ResultOfMethodCallIgnored
                inputStream.read(buffer);
                json = new String(buffer);
            } catch (Throwable error) {
                try {
                    inputStream.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }

                throw error;
            }

            // The success path closes the stream separately because the inner catch covers only
            // failures.
            inputStream.close();
            JSONObject signs = new JSONObject(json);
            JSONArray signsObj;
            // type is 0 for the signs, houses and general arrays and 1 for "planetary_bodies";
            // only 1 routes to PlanetLearnFragment below.
            int type = 0;

            if (signsDef) {
                signsObj = signs.getJSONArray("signs");
            } else if (housesDef) {
                signsObj = signs.getJSONArray("houses");
            } else {
                if (generalDef) {
                    signsObj = signs.getJSONArray("general_terms");
                } else {
                    signsObj = signs.getJSONArray("planetary_bodies");
                    type = 1;
                }
            }

            Fragment map;

            // Example: with all three flags false, type is 1 and PlanetLearnFragment gets the
            // array plus a fixed "planetary_bodies" description. With signsDef true,
            // SignLearnFragment gets only the array. Houses or general go to LearnListFragment
            // with the caller's description and both booleans false.
            if (type != 0) {
                map = PlanetLearnFragment.newInstance();
                Bundle args = new Bundle();
                // The key "jsonArrary" is spelled exactly as PlanetLearnFragment and
                // SignLearnFragment read it.
                args.putString("jsonArrary", signsObj.toString());
                args.putString("description", "planetary_bodies");
                map.setArguments(args);
                AppUtils.startFragment(context, "subLearn", map);
            } else if (signsDef) {
                map = SignLearnFragment.newInstance();
                Bundle args = new Bundle();
                args.putString("jsonArrary", signsObj.toString());
                map.setArguments(args);
                AppUtils.startFragment(context, "subLearn", map);
            } else {
                map = LearnListFragment.newInstance(description);
                Bundle args = new Bundle();
                args.putString("jsonArrary", signsObj.toString());
                args.putString("description", description);
                args.putBoolean("signDefinitions", false);
                args.putBoolean("alphabetize", false);
                map.setArguments(args);
                AppUtils.startFragment(context, "subLearn", map);
            }

            ((RelativeLayout) requireActivity().findViewById(R.id.learnMask)).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // A JSON parse error or a missing array ends here: no fragment is started, and the
            // sheet is already gone.
            AppUtils.logError(context, "LearnMorePopup", "Exception building learn " +
                            "link", AppUtils.stackTraceToString(e), null);
        }
    }

    /**
     * Starts the bottom sheet fully expanded.
     * @param dialogInterface the shown bottom sheet dialog
     */
    private static void expandSheet(DialogInterface dialogInterface) {
        // This runs from the show listener, so the sheet has been laid out and getHeight is
        // measured. The peek height is set to the full height so even the collapsed state shows
        // everything, the coordinator's parent is asked to re-layout, and then the state is set to
        // expanded. If the Material container id is not found, nothing changes.
        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            CoordinatorLayout coordinatorLayout = (CoordinatorLayout) bottomSheet.getParent();
            BottomSheetBehavior<FrameLayout> behaviour = BottomSheetBehavior.from(bottomSheet);
            behaviour.setPeekHeight(bottomSheet.getHeight());
            coordinatorLayout.getParent().requestLayout();
            BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Makes the container that holds the inflated view transparent, so only the popover layout
     * paints a background.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = requireView();
        View parent = (View) view.getParent();
        parent.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the dialog fragment adds it to its
        // own window.
        View view = inflater.inflate(R.layout.learn_more_popover, container, false);
        ImageView cancel = view.findViewById(R.id.cancel);
        cancel.setBackgroundResource(android.R.color.transparent);
        cancel.setOnClickListener(this::onCloseClicked);

        String learnKey = "";
        Context context = requireActivity();
        Bundle args = getArguments();
        boolean signsDef = false;
        boolean housesDef = false;
        boolean generalDef = false;

        if (args != null) {
            learnKey = getArguments().getString("learnKey");
            // The "natalDefinitions" argument feeds the general-terms flag.
            signsDef = args.getBoolean("signDefinitions", false);
            housesDef = args.getBoolean("houseDefinitions", false);
            generalDef = args.getBoolean("natalDefinitions", false);
        }

        TextView title = view.findViewById(R.id.popupTitle);
        title.setText(context.getResources().getString(AppUtils.getStringResourceId(context, learnKey)));
        TextView text = view.findViewById(R.id.popupText);
        // For a key "k", the title comes from resource "k" and the body from "k_def". Two newlines
        // are appended after the body text.
        text.setText(context.getResources().getString((AppUtils.getStringResourceId(context, learnKey + "_def"))) + "\n\n");
        TextView learnLink = view.findViewById(R.id.learnMore);
        String description;


        // This uses the same flag order as showLearnLink, so the link label matches where the link
        // leads. The general-terms label comes from R.string.Hoodoo.
        if (signsDef) {
            description = context.getResources().getString(R.string.Signs);
        } else if (housesDef) {
            description = context.getResources().getString(R.string.Houses);
        } else if (generalDef) {
            description = context.getResources().getString(R.string.Hoodoo);
        } else {
            description = context.getResources().getString(R.string.PlanetaryBodies);
        }

        // The category name is appended directly to the LearnMore string; no separator is added
        // here.
        learnLink.setText(AppUtils.underlineText(context.getResources().getString(R.string.LearnMore) + description));
        // These effectively final copies exist because the lambda cannot capture the flags, which
        // were reassigned above.
        boolean finalSignsDef = signsDef;
        boolean finalHousesDef = housesDef;
        boolean finalGeneralDef = generalDef;
        learnLink.setOnClickListener(view1 -> {showLearnLink(context, finalSignsDef, finalHousesDef,
                finalGeneralDef, description, view1); });

        Dialog d = getDialog();

        // Fails fast with NullPointerException if this fragment is used without a dialog.
        Objects.requireNonNull(d);
        // Expansion waits for the show event because the sheet's height is known only after it is
        // laid out.
        d.setOnShowListener(dialog -> { expandSheet(dialog); });
        return view;
    }
}
