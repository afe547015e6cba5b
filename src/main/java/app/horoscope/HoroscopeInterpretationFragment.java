/*
 * Shows one transit interpretation at a time from a list of JSON strings passed in the arguments
 * under "jsonArrary", starting at the entry given by "index". onCreateView parses the strings into
 * JSONObjects, wires the two learn buttons and, when there is more than one entry, the next and
 * previous arrows, then calls refreshHoroscope. refreshHoroscope reads the entry's "text" to find
 * the first body and either a second body or a house, and sets the icons. It then calls
 * updateSignLabels, which sets learnKey and houseKey and then rebuilds the icon click listeners
 * through updateClickListeners, and finally displayInterpretation loads the text from the chart
 * database. Failures are logged and reported to the target fragment as RESULT_CANCELED.
 */
package app.horoscope;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import com.xw.repo.widget.BounceScrollView;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.learn.LearnMoreSheet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoroscopeInterpretationFragment extends Fragment {

    private TextView titleView;
    private ImageView planetIconView;
    private ImageView secondIconView;
    private ImageView signIconView;
    private TextView interpretationView;
    private TextView learnButton;
    private TextView houseButton;
    private BounceScrollView scrollView;

    private ChartsDBHelper repository;

    /**
     * Holds the raw strings from the arguments; interpretations holds the parsed objects in the
     * same order, and currentIndex indexes into it.
     */
    private ArrayList jsonStrings;
    private ArrayList interpretations;

    /**
     * Wraps in both directions on next and previous, and is written back into the arguments as
     * "index" before a popup opens, so a recreated view resumes on the same entry.
     */
    private int currentIndex;

    private Context context;
    private String signName;
    /**
     * Holds either a body name taken from the fourth word of the text, or a house label built from
     * the fifth and sixth words.
     */
    private String otherSignName;
    private String learnKey;
    private String houseKey;
    /**
     * Is true only for house entries, and is passed to the popup opened from houseButton.
     */
    private boolean showHouseDefinitions;

    public HoroscopeInterpretationFragment() {
    }

    /**
     * Resets the scroll position to the top before swapping content, so each new entry is read
     * from its start.
     */
    private void refreshHoroscope() {
        scrollView.fullScroll(View.FOCUS_UP);

        try {
            JSONObject jsonObject = (JSONObject) interpretations.get(currentIndex);
            String text = jsonObject.getString("text");
            // Splits on single spaces; for example "Transiting Mars trine Venus" gives four words,
            // so signName is "Mars" and otherSignName is "Venus". Any other word count takes the
            // house branch, which reads words 4 and 5, so a five-word text throws into the catch
            // below.
            String[] split = text.split(" ");
            signName = split[1];

            // Normalizes the abbreviation before it is used for image and learn-key lookups, and
            // before the Lilith and Vertex checks.
            if (signName.equals("Asc.")) signName = "Ascendant";

            Resources res = getResources();
            int planetImage = res.getIdentifier(AppUtils.getPlanetImageId(signName),
                    "drawable", requireActivity().getPackageName());

            planetIconView.setImageResource(planetImage);

            if (split.length == 4) {
                otherSignName = split[3];

                if (otherSignName.equals("Asc.")) {
                    otherSignName = "Ascendant";
                }

                secondIconView.setVisibility(View.VISIBLE);
                // The middle icon comes from the entry's own "fileName" field rather than from a
                // name parsed out of the text.
                planetImage = res.getIdentifier(jsonObject.getString("fileName"),
                        "drawable", requireActivity().getPackageName());

                secondIconView.setImageResource(planetImage);

                int signImage = res.getIdentifier(AppUtils.getPlanetImageId(otherSignName),
                        "drawable", requireActivity().getPackageName());

                signIconView.setImageResource(signImage);
                updateSignLabels(false);
            } else {
                // For example "Transiting Mars in the 5th House" gives otherSignName "5th House",
                // and only "5th" is used for the house image.
                otherSignName = split[4] + " " + split[5];

                secondIconView.setVisibility(View.GONE);

                int houseImage = res.getIdentifier(AppUtils.getHouseImageId(split[4]),
                        "drawable", requireActivity().getPackageName());

                signIconView.setImageResource(houseImage);
                updateSignLabels(true);
            }

            // Runs after the labels are set; it has its own catch, so a database failure does not
            // undo the icons set above.
            displayInterpretation();
        } catch (Exception e) {
            // Catches JSON errors and index errors from the split alike. Views updated before the
            // failure keep their new values.
            AppUtils.logError(getActivity(), "HoroscopeInterpretations", "Exception refreshing horoscope data",
                    AppUtils.stackTraceToString(e), null);

            // Report the failure to the target fragment
            //noinspection ConstantConditions
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Must run after updateSignLabels, so that the icons forward to buttons whose keys belong to
     * the current entry. Lilith and Vertex have no learn key, so their icon gets no listener.
     */
    private void updateClickListeners() {
        boolean noClicks = false;

        if (signName.equals("Lilith") || signName.equals("Vertex")) {
            planetIconView.setOnClickListener(null);
            noClicks = true;
        } else {
            planetIconView.setOnClickListener(this::onPlanetIconClick);
        }

        if (otherSignName.equals("Lilith") || otherSignName.equals("Vertex")) {
            signIconView.setOnClickListener(null);
            noClicks = true;
        } else {
            signIconView.setOnClickListener(this::onSignIconClick);
        }

        if (!noClicks) {
            // When both names match, the sign icon opens the same 'learn' popup as the planet icon
            if (otherSignName.equals(signName)) {
                signIconView.setOnClickListener(this::onSignLinkClick);
            }
        }
    }

    /**
     * Each label is the "learn" string followed by the localized name found through the key.
     * isHouse picks a house key over a planet key for the second button.
     */
    private void updateSignLabels(boolean isHouse) {

        if (signName.equals("Lilith") || signName.equals("Vertex")) {
            learnButton.setVisibility(View.GONE);
        } else {
            learnButton.setVisibility(View.VISIBLE);
            learnKey = AppUtils.getPlanetLearnKey(signName);
            // context is the activity captured in onCreateView; requireActivity throws if the
            // fragment is detached, and that exception reaches the caller's catch.
            String buttonText = requireActivity().getResources().getString(R.string.learn) + context.getResources().getString(AppUtils.getStringResourceId(context, learnKey));
            learnButton.setText(AppUtils.underlineText(buttonText));
        }

        if (isHouse) {
            showHouseDefinitions = true;
            houseButton.setVisibility(View.VISIBLE);
            houseKey = AppUtils.getHouseLearnId(otherSignName);
            String buttonText = requireActivity().getResources().getString(R.string.learn) + context.getResources().getString(AppUtils.getStringResourceId(context, houseKey));
            houseButton.setText(AppUtils.underlineText(buttonText));
        } else {
            showHouseDefinitions = false;
            // The second button is hidden when it would repeat learnButton's body or has no learn
            // key.
            if (otherSignName.equals("Lilith") || otherSignName.equals("Vertex") || otherSignName.equals(signName)) {
                houseButton.setVisibility(View.GONE);
            } else {
                houseButton.setVisibility(View.VISIBLE);
                houseKey = AppUtils.getPlanetLearnKey(otherSignName);
                String buttonText = requireActivity().getResources().getString(R.string.learn) + context.getResources().getString(AppUtils.getStringResourceId(context, houseKey));
                houseButton.setText(AppUtils.underlineText(buttonText));
            }
        }

        updateClickListeners();
    }

    /**
     * Stores the current index before opening the sheet, then passes the key, the "houses" bar
     * text and the house-definitions flag as the sheet's arguments.
     */
    private void showLearnPopup(String learnKey, boolean showHouseDefinitions) {
        if (getArguments() != null) {
            getArguments().putInt("index", currentIndex);
        }
        LearnMoreSheet sheet = new LearnMoreSheet();
        sheet.setCancelable(true);
        Bundle args = new Bundle();
        args.putString("learnKey", learnKey);
        args.putString("barText", context.getResources().getString(R.string.houses));
        args.putBoolean("houseDefinitions", showHouseDefinitions);
        sheet.setArguments(args);
        sheet.show(requireActivity().getSupportFragmentManager(), "popup");
    }

    /**
     * The title is the entry text in upper case. The body is looked up by the entry's "major" and
     * "minor" values under the type "transit" and the kind "ASPECT".
     */
    private void displayInterpretation() {
        try {
            SpannableStringBuilder sb;
            JSONArray interpretationArray;

            JSONObject jsonObject = (JSONObject) interpretations.get(currentIndex);
            titleView.setText(jsonObject.getString("text").toUpperCase());

            interpretationArray = repository.fetchInterpretation("transit", "ASPECT", jsonObject.getString("major"),
                    jsonObject.getString("minor"), false);

            sb = new SpannableStringBuilder();

            String preEventImpact = "";
            String generalInterp;
            // A null result means no interpretation was found; the placeholder text is shown and
            // the major and minor values are logged.
            if (interpretationArray == null) {
                sb.append(getString(R.string.missing_transit_interpretation));
                AppUtils.logError(SharedData.getInstance().persistence.context, "HoroscopeInterpretations", "Horoscope interpretation not found",
                        "Transit - major: " + jsonObject.getString("major") + ", minor: " + jsonObject.getString("minor"), null);
            } else {

                // One element holds only the general text. Two or more hold the pre-event impact
                // first and the general text second. An empty array throws on getString(0) and
                // lands in the catch.
                if (interpretationArray.length() == 1) {
                    generalInterp = interpretationArray.getString(0);
                } else {
                    preEventImpact = interpretationArray.getString(0);
                    generalInterp = interpretationArray.getString(1);
                }

                if (preEventImpact.equals("") && generalInterp.equals("")) {
                    sb.append(getString(R.string.missing_transit_interpretation));
                } else {
                    if (!preEventImpact.equals("")) {
                        sb.append(preEventImpact);
                        StyleSpan italic = new StyleSpan(Typeface.ITALIC);
                        // The builder is empty before the pre-event text is appended, so a span
                        // from 0 to the current length italicizes only that text.
                        sb.setSpan(italic, 0, sb.length(), 0);
                        sb.append("\n\n");
                    }
                    if (!generalInterp.equals("")) {
                        sb.append(generalInterp);
                        sb.append("\n\n");
                    }
                }
            }

            // Appended in every case, so the text always ends with blank lines, even after the
            // missing-interpretation message.
            sb.append("\n\n");

            interpretationView.setText(sb);

        } catch (Exception e) {
            AppUtils.logError(getActivity(), "HoroscopeInterpretations", "Exception displaying horoscope interpretation",
                    AppUtils.stackTraceToString(e), null);

            // Report the failure to the target fragment
            //noinspection ConstantConditions
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        }
    }

    private void onLearnClick(View view) {
        showLearnPopup(learnKey, false);
    }

    private void onHouseClick(View view) {
        showLearnPopup(houseKey, showHouseDefinitions);
    }

    /**
     * For example, with three entries index 2 wraps to 0, and in onPreviousClick index 0 wraps to
     * 2. The arrows are only wired when there is more than one entry.
     */
    private void onNextClick(View view) {
        if (interpretations != null) {
            if (currentIndex >= (interpretations.size() - 1))
                currentIndex = 0;
            else
                currentIndex++;
            refreshHoroscope();
        }
    }

    private void onPreviousClick(View view) {
        if (interpretations != null) {
            if (currentIndex <= 0)
                currentIndex = interpretations.size() - 1;
            else
                currentIndex--;
            refreshHoroscope();
        }
    }

    /**
     * These forwarders make a tap on an icon run the same handler as the matching button, using
     * that button's current key.
     */
    private void onPlanetIconClick(View view) {
        learnButton.performClick();
    }

    private void onSignIconClick(View view) {
        houseButton.performClick();
    }

    private void onSignLinkClick(View view) {
        learnButton.performClick();
    }

    public static HoroscopeInterpretationFragment newInstance() {

        return new HoroscopeInterpretationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The repository is set only when an activity is attached; without it, fetchInterpretation
        // fails inside displayInterpretation's catch.
        context = getActivity();
        if (context != null) {
            repository = ChartsDBHelper.getInstance(context);
        }

        // Without arguments the fragment pops itself off the back stack, but inflation still
        // continues. jsonStrings then stays null, and the parse loop below fails into its catch.
        Bundle args = getArguments();
        if (args != null) {
            currentIndex = args.getInt("index", 0);
            jsonStrings = new ArrayList<String>();
            jsonStrings = args.getStringArrayList("jsonArrary");
        } else {
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
            }
        }

        View view = inflater.inflate(R.layout.fragment_horoscope_interpretations, container, false);

        titleView = view.findViewById(R.id.HI_title);
        planetIconView = view.findViewById(R.id.HI_firstSign);
        secondIconView = view.findViewById(R.id.HI_secondSign);
        signIconView = view.findViewById(R.id.HI_toOrHouseSign);
        interpretationView = view.findViewById(R.id.HI_text);
        scrollView = view.findViewById(R.id.HI_scroll);


        // Any parse failure is logged and pops the back stack; entries parsed before the failure
        // stay in the list.
        try {
            interpretations = new ArrayList<JSONObject>();
            for (int i = 0; i < jsonStrings.size(); i++) {
                interpretations.add(new JSONObject((String) jsonStrings.get(i)));
            }
        } catch (Exception e) {
            AppUtils.logError(getActivity(), "HoroscopeInterpretations", "Exception building interps array",
                    AppUtils.stackTraceToString(e), null);
            getActivity().getSupportFragmentManager().popBackStack();
        }

        learnButton = view.findViewById(R.id.HI_learnMore);
        houseButton = view.findViewById(R.id.HI_learnMoreHouse);

        learnButton.setOnClickListener(view1 -> onLearnClick(view1));
        houseButton.setOnClickListener(view1 -> onHouseClick(view1));

        RelativeLayout nextPreviousLayout = view.findViewById(R.id.HI_nextPrevious);

        if (interpretations != null && interpretations.size() > 1) {
            nextPreviousLayout.setVisibility(View.VISIBLE);

            ImageView nextButton = view.findViewById(R.id.HI_nextArrow);
            ImageView previousButton = view.findViewById(R.id.HI_previousArrow);

            nextButton.setOnClickListener(view1 -> onNextClick(view1));
            previousButton.setOnClickListener(view1 -> onPreviousClick(view1));
        } else {
            nextPreviousLayout.setVisibility(View.GONE);
        }

        // Shows the entry at the index taken from the arguments; an index outside the list throws
        // into refreshHoroscope's catch.
        refreshHoroscope();

        return view;
    }
}
