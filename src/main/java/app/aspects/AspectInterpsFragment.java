/*
 * Shows the interpretation of one astrological aspect, chosen from a list, and lets the user page
 * through the list with next and previous arrows. onCreateView reads the fragment arguments: a
 * chart type, a start index, a list of aspect strings that are each parsed into an AspectValue,
 * and optional person names. updateAspect then clamps the index, refreshes the learn-more links
 * and glyph taps, and picks one of three renderers by chart type. Each renderer fills the glyphs
 * and an upper-cased title, then builds the body text from the interpretation rows returned by
 * ChartsDBHelper.fetchInterpretation. The index and aspect list are shared state that the paging
 * handlers change before calling updateAspect again.
 */
package app.aspects;

import android.content.Context;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.ResultListener;
import app.learn.LearnMoreSheet;
import app.model.AspectValue;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import com.xw.repo.widget.BounceScrollView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity must implement ResultListener; onAttach enforces this before any view is
 * created.
 */
public class AspectInterpsFragment extends Fragment {

    private Context context;
    private ChartsDBHelper dataStore;
    /**
     * Raw aspect strings from the "jsonArrary" argument; each one is parsed into an AspectValue in
     * onCreateView.
     */
    private ArrayList jsonArray;
    /**
     * Parsed AspectValue items in argument order; entries that fail to parse are left out, so
     * positions may not match jsonArray.
     */
    private ArrayList aspects;
    /**
     * Position of the aspect on screen; clamped into range by updateAspect and wrapped around by
     * the next and previous handlers.
     */
    private int index;
    private TextView headerText;
    private TextView interpretationText;
    private TextView leftLink;
    private TextView rightLink;

    private ImageView centerGlyph;
    private ImageView leftGlyph;
    private ImageView rightGlyph;
    private BounceScrollView scrollView;
    private String firstPlanet;
    private String secondPlanet;
    private String chartType;
    private String firstName;
    private String secondName;
    /**
     * Learn keys of the two planets, set by updateLabels and read by the link click handlers when
     * they open the learn sheet.
     */
    private String firstLearnKey;
    private String secondLearnKey;
    /**
     * The host activity cast in onAttach; onCreateView uses it to report which screen is showing.
     */
    private ResultListener listener;

    public AspectInterpsFragment() {

    }

    /**
     * The only argument set here is callerId; chartType, index, the aspect strings and the names
     * are read by onCreateView from the same arguments bundle.
     */
    public static AspectInterpsFragment newInstance() {
        AspectInterpsFragment fragment = new AspectInterpsFragment();
        Bundle args = new Bundle();
        args.putString("callerId","hi");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The cast fails for any host that does not implement ResultListener, and the rethrown
     * exception names the host in its message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ResultListener) context;


        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    /**
     * Reads the arguments, sets up the window and views, parses the aspects and draws the first
     * one. The aspect and paging setup sits in one try block, so a failure there (for example a
     * null aspect list) is logged and the view comes back partly filled rather than crashing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        if (context != null) {
            dataStore = ChartsDBHelper.getInstance(context);
        }
        if (getArguments() != null) {
            String callerId = getArguments().getString("callerId");
            // Tells the host which screen is now showing, passing the caller id taken from the
            // arguments.
            listener.onResult("GenericAspectInterp", callerId);
            chartType = getArguments().getString("chartType");
            index = getArguments().getInt("index");
            jsonArray = new ArrayList<>();
            // The list stored under "jsonArrary" replaces the empty list made on the line above;
            // if that key is missing the field becomes null.
            jsonArray = (ArrayList) getArguments().getStringArrayList("jsonArrary");
            // Names are used only in relationship titles and text; each is trimmed, and a key that
            // is absent leaves the field null.
            if (getArguments().containsKey("firstName")) {
                firstName = getArguments().getString("firstName").trim();
            }
            // The second person's name is read from the key "firstName2;" exactly as written,
            // semicolon included.
            if (getArguments().containsKey("firstName2;")) {
                secondName = getArguments().getString("firstName2;").trim();
            }
        } else {
            // no args?
            try {
                // Without arguments there is nothing to show, so the fragment tries to remove
                // itself from the back stack and ignores any failure.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignore) {

            }
        }

        // Colours the status bar and adds layout flags so the content is laid out as if the status
        // bar were hidden, while the existing visibility flags are kept by OR-ing them in.
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.newGold));
        requireActivity().getWindow().getDecorView().
                setSystemUiVisibility(requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        View view = inflater.inflate(R.layout.aspect_interp_fragment, container, false);

        leftGlyph = view.findViewById(R.id.left_glyph);
        rightGlyph = view.findViewById(R.id.right_glyph);
        centerGlyph = view.findViewById(R.id.center_glyph);
        headerText = view.findViewById(R.id.title_text);
        interpretationText = view.findViewById(R.id.interp);
        scrollView = view.findViewById(R.id.interp_scroller);

        try {
            // build the list of aspects with the JsonArray strings
            aspects = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                try {
                    // A string that AspectValue cannot parse is logged and skipped, so one bad
                    // entry does not stop the rest of the list.
                    AspectValue item = new AspectValue((String) jsonArray.get(i));
                    aspects.add(item);
                } catch (Exception ex) {
                    AppUtils.logError(context, "AspectInterpsViewer",
                            "Exception building JsonAspectValue:",
                            ex.getLocalizedMessage(), null);
                }
            }

            leftLink = view.findViewById(R.id.left_link);
            rightLink = view.findViewById(R.id.right_link);
            leftLink.setOnClickListener(this::onFirstLearnClick);
            rightLink.setOnClickListener(this::onSecondLearnClick);

            RelativeLayout prevNextArea = view.findViewById(R.id.next_prev_area);

            // The arrows appear only when there are two or more aspects; with one or none the
            // paging area is removed from the layout.
            if (aspects != null && aspects.size() > 1) {
                // show arrows to allow paging through aspects list
                prevNextArea.setVisibility(View.VISIBLE);
                ImageView nextIndicator = view.findViewById(R.id.next_indicator);
                ImageView prevIndicator = view.findViewById(R.id.prev_indicator);
                nextIndicator.setOnClickListener(this::onNextClick);
                prevIndicator.setOnClickListener(this::onPrevClick);
            } else {
                prevNextArea.setVisibility(View.GONE);
            }

            // Draws the aspect at the start index; any exception from it is caught by the
            // surrounding block and logged.
            updateAspect();

        } catch (Exception ex) {
            AppUtils.logError(getActivity(), "AspectInterpsViewer",
                    "Exception building aspects list",
                    AppUtils.stackTraceToString(ex), null);
        }
        return view;
    }

    /**
     * Draws the aspect at index by clamping the index, storing both planet names, refreshing the
     * labels and taps, and then dispatching on chartType. updateLabels must run after firstPlanet
     * and secondPlanet are set, because it reads them.
     */
    private void updateAspect() {
        if (index < 0) index = 0;
        // If the list is empty, the index becomes -1 and the get below throws; the caller's catch
        // then logs the exception.
        if (index >= aspects.size()) index = aspects.size() - 1;
        AspectValue value = (AspectValue) aspects.get(index);

        firstPlanet = value.firstPlanetName;
        secondPlanet = value.secondPlanetName;
        updateLabels();


        scrollView.fullScroll(33);
        // A chartType of "solar arc" or "progression" uses one renderer, "composite" or "transit"
        // a second, and "harmony" or "relationship" a third; any other value is drawn as a
        // transit-style aspect with the subtype "natal".
        switch (chartType) {
            case "solar arc":
                showSolarArcOrProgression(chartType);
                break;
            case "progression":
                showSolarArcOrProgression(chartType);
                break;
            case "composite":
                showTransitOrComposite(chartType);
                break;
            case "transit":
                showTransitOrComposite(chartType);
                break;
            case "harmony":
            case "relationship":
                showRelationship();
                break;
            default:
                // Passing "natal" gives the title no prefix and uses the "and" connector between
                // the two planet names.
                showTransitOrComposite("natal");
                break;
        }

    }

    /**
     * Renders a solar arc or progressed aspect. The body expects exactly four interpretation rows:
     * short summary, keywords, long summary and advice. Any failure is logged and the fragment
     * pops itself off the back stack.
     */
    private void showSolarArcOrProgression(String subType) {
        AspectValue value = (AspectValue) aspects.get(index);
        try {
            // display the glyphs
            leftGlyph.setImageResource(getResources().getIdentifier(
                    value.firstPlanetGlyphImg,
                    "drawable", context.getPackageName()));
            rightGlyph.setImageResource(
                    getResources().getIdentifier(
                            value.secondPlanetGlyphImg,
                            "drawable", context.getPackageName()));
            centerGlyph.setImageResource(
                    getResources().getIdentifier(
                            value.aspectGlyphImg,
                            "drawable", context.getPackageName()));

            // display Title
            StringBuilder sb = new StringBuilder();

            // Start building the line
            if (subType != null) {
                // Any subtype other than "progression" is given the solar arc prefix, so a null
                // subtype is the only way to get no prefix.
                if (subType.equals("progression")) {
                    sb.append(getString(R.string.progressed));
                } else {
                    sb.append(getString(R.string.solar_arc));
                }
            }
            sb.append(value.firstPlanetName);

            sb.append(getString(R.string.asp_sum_then_transiting));

            // The strength word and its connector are left out when AspectValue reports the
            // strength as unknown.
            if (!value.strengthString.equals(getString(R.string.unknown))) {
                sb.append(value.strengthString);
                sb.append(getString(R.string.asp_summ_of_the));
            }

            sb.append(value.aspectName);
            sb.append(getString(R.string.asp_sum_to_the));
            sb.append(value.secondPlanetName);
            // For example, a progressed Sun in a strong trine to Moon has the prefix, "Sun", the
            // connector, the strength, "trine", "to the" and "Moon" joined in that order, then the
            // whole title is upper-cased.
            headerText.setText(sb.toString().toUpperCase());


            // display interpretation
            JSONArray interps = dataStore.fetchInterpretation(chartType, "ASPECT",
                    value.majorKey, value.minorKey, false);

            SpannableStringBuilder bodyText = new SpannableStringBuilder();
            // Any row count other than four, or a null result, falls through to the "no
            // interpretation" message.
            if (interps != null && interps.length() == 4) {
                String shortSummary = interps.getString(0).trim();
                String keywords = interps.getString(1).trim();
                String longSummary = interps.getString(2).trim();
                String advice = interps.getString(3).trim();

                if (!shortSummary.equals("")) {
                    bodyText.append(shortSummary);
                    bodyText.append("\n\n");
                }
                if (!keywords.equals("")) {
                    SpannableStringBuilder kwText = new SpannableStringBuilder();
                    kwText.append(keywords);
                    // Only the keywords are italic; the span stops at the keyword length, so the
                    // newlines appended after it stay plain.
                    kwText.setSpan(new StyleSpan(Typeface.ITALIC),
                            0, keywords.length(), 0);

                    bodyText.append(kwText);
                    bodyText.append("\n\n");
                }

                if (!longSummary.equals("")) {
                    bodyText.append(longSummary);
                    bodyText.append("\n\n");
                }

                // These two newlines are always added, so the advice is set off from the text
                // above even when the long summary is empty.
                bodyText.append("\n\n");

                if (!advice.equals("")) {
                    bodyText.append(advice);
                }
                bodyText.append("\n\n\n");
            } else {
                bodyText.append(getString(R.string.no_grimoire_interp_available));
            }

            interpretationText.setText(bodyText);
            scrollView.fullScroll(33);
        } catch (Exception ex) {
            AppUtils.logError(context, "AspectInterpsViewer",
                    "Exception displaying aspect interpretation",
                    AppUtils.stackTraceToString(ex), null);

            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Renders transit, composite and natal aspects. The body can include a short in-orb date
     * block, an italic warning and the main text, followed by a fuller date block with exact
     * dates. Errors are logged and the fragment pops itself, as in the solar arc renderer.
     */
    private void showTransitOrComposite(String subType) {
        scrollView.fullScroll(33);
        AspectValue value = (AspectValue) aspects.get(index);
        try {
            // display glyphs
            leftGlyph.setImageResource(getResources().getIdentifier(
                    value.firstPlanetGlyphImg,
                    "drawable", context.getPackageName()));
            rightGlyph.setImageResource(
                    getResources().getIdentifier(
                            value.secondPlanetGlyphImg,
                            "drawable", context.getPackageName()));
            centerGlyph.setImageResource(
                    getResources().getIdentifier(
                            value.aspectGlyphImg,
                            "drawable", context.getPackageName()));

            // display Title
            StringBuilder sb = new StringBuilder();

            // Start building the line
            if (subType != null) {
                // "transit" gets the transiting prefix and "composite" gets its word plus a space;
                // "natal" and other subtypes get no prefix.
                if (subType.equals("transit")) {
                    sb.append(getString(R.string.transiting));
                } else if (subType.equals("composite")) {
                    sb.append(getString(R.string.composite));
                    // a space
                    sb.append(" ");
                }
            }
            sb.append(value.firstPlanetName);

            sb.append(getString(R.string.asp_sum_then_transiting));

            if (!value.strengthString.equals(getString(R.string.unknown))) {
                sb.append(value.strengthString);
                sb.append(getString(R.string.asp_summ_of_the));
            }

            sb.append(value.aspectName);

            // Only transits use the "to the" connector; composite and natal titles join the
            // planets with "and".
            if (subType != null) {
                if (subType.equals("transit")) {
                    sb.append(getString(R.string.asp_sum_to_the));
                } else {
                    sb.append(getString(R.string.and));
                }
            }
            sb.append(value.secondPlanetName);
            headerText.setText(sb.toString().toUpperCase());

            // display interpretation
            JSONArray interps = dataStore.fetchInterpretation(chartType, "ASPECT",
                    value.majorKey, value.minorKey, false);

            String warning;
            String short_interp;
            SpannableStringBuilder bodyText = new SpannableStringBuilder();
            // The short date block is added when both date fields are non-null, even if they are
            // empty strings; buildDateString(false) adds the hint to touch for exact days.
            if (value.withinString != null && value.dateRangeString != null) {
                bodyText.append(buildDateString(value, false));
                bodyText.append("\n\n");
            }
            if (interps == null) {
                bodyText.append(getString(R.string.no_grimoire_interp_available));
            } else {
                // With one row it is the interpretation alone; with more rows, row 0 is a warning
                // and row 1 is the interpretation, and further rows are ignored. An empty array
                // reaches getString(0), which throws, and the catch below handles it.
                if (interps.length() == 1) {
                    short_interp = interps.getString(0).trim();
                    warning = "";
                } else {
                    warning = interps.getString(0).trim();
                    short_interp = interps.getString(1).trim();
                }
                // When both parts trim to empty, the "no interpretation" message takes their
                // place, while the date blocks around it are still added.
                if (warning.equals("") && short_interp.equals("")) {
                    bodyText.append(getString(R.string.no_grimoire_interp_available));
                } else {
                    if (!warning.equals("")) {
                        SpannableStringBuilder warningSS = new SpannableStringBuilder();
                        warningSS.append(warning);
                        warningSS.append("\n\n");
                        // The italic span covers only the warning text, not the two newlines
                        // appended to it.
                        warningSS.setSpan(new StyleSpan(Typeface.ITALIC),
                                0, warning.length(), 0);
                        bodyText.append(warningSS);
                    }

                    if (!short_interp.equals("")) {
                        bodyText.append(short_interp);
                    }
                }
            }
            // The full date block, with the within text and exact dates, needs both fields
            // non-null and non-empty, which is a stricter test than the one for the short block
            // above.
            if (value.withinString != null && value.dateRangeString != null &&
                    !value.withinString.equals("") && !value.dateRangeString.equals("")
            ) {
                bodyText.append(buildDateString(value, true));
            }
            bodyText.append("\n\n\n");
            interpretationText.setText(bodyText);

            scrollView.fullScroll(33);

        } catch (Exception ex) {
            AppUtils.logError(context, "AspectInterpsViewer",
                    "Exception displaying aspect interpretation",
                    AppUtils.stackTraceToString(ex), null);
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Renders a relationship or harmony aspect between two people's charts, with the second
     * person's planet named first in the title. Placeholders in the interpretation text are
     * replaced by the two names, and bidirectional aspects get an extra lead-in paragraph. Errors
     * are logged and the fragment pops itself.
     */
    private void showRelationship() {

        AspectValue value = (AspectValue) aspects.get(index);
        try {
            // display glyphs
            leftGlyph.setImageResource(getResources().getIdentifier(
                    value.firstPlanetGlyphImg,
                    "drawable", context.getPackageName()));
            rightGlyph.setImageResource(
                    getResources().getIdentifier(
                            value.secondPlanetGlyphImg,
                            "drawable", context.getPackageName()));
            centerGlyph.setImageResource(
                    getResources().getIdentifier(
                            value.aspectGlyphImg,
                            "drawable", context.getPackageName()));
            // display Title
            StringBuilder sb = new StringBuilder();

            // Start building the line
            sb.append(secondName);
            // The title joins secondName, the geniture_s string and the first planet, then the
            // aspect, "and", firstName, geniture_s and the second planet.
            sb.append(getString(R.string.geniture_s));
            sb.append(value.firstPlanetName);

            sb.append(getString(R.string.asp_sum_then_transiting));

            if (!value.strengthString.equals(getString(R.string.unknown))) {
                sb.append(value.strengthString);
                sb.append(getString(R.string.asp_summ_of_the));
            }

            sb.append(value.aspectName);
            sb.append(getString(R.string.and));
            sb.append(firstName);
            sb.append(getString(R.string.geniture_s));
            sb.append(value.secondPlanetName);

            headerText.setText(sb.toString().toUpperCase());

            // display interpretation
            SpannableStringBuilder displayBuilder = new SpannableStringBuilder();

            JSONArray interps = dataStore.fetchInterpretation(chartType, "ASPECT",
                    value.majorKey, value.minorKey, false);

            // Unlike the transit renderer, an empty array is caught here and shown as the "no
            // interpretation" message.
            if (interps == null || interps.length() < 1) {
                displayBuilder.append(getString(R.string.no_grimoire_interp_available));

            } else {

                String warning;
                String short_interp;
                // The row split matches the transit renderer: one row is the interpretation alone,
                // and two or more rows are a warning followed by the interpretation.
                if (interps.length() == 1) {
                    // missing warning line
                    short_interp = interps.getString(0).trim();
                    warning = "";
                } else {
                    warning = interps.getString(0).trim();
                    short_interp = interps.getString(1).trim();
                }
                if (warning.equals("") && short_interp.equals("")) {
                    displayBuilder.append(getString(R.string.no_grimoire_interp_available));

                } else {

                    // For an aspect that also holds in the other direction, a paragraph describes
                    // the matching planets, the second aspect's name, its strength when known, and
                    // its orb in degrees from deviationString2.
                    if (value.isBidirectional) {
                        displayBuilder.append(getString(R.string.bidirectional_aspect_warning));
                        displayBuilder.append(secondName);
                        displayBuilder.append(getString(R.string.geniture_s));
                        displayBuilder.append(value.matchPlanet);

                        displayBuilder.append(getString(R.string.placidus_descr_moving));

                        if (!value.strengthString2.equals(getString(R.string.unknown))) {
                            displayBuilder.append(value.strengthString2);
                            displayBuilder.append(" ");
                        }

                        displayBuilder.append(value.aspectName2);
                        displayBuilder.append(" (");
                        displayBuilder.append(getString(R.string.orb));
                        displayBuilder.append(value.deviationString2);
                        displayBuilder.append("°)");

                        displayBuilder.append(getString(R.string.and));
                        displayBuilder.append(firstName);
                        displayBuilder.append(getString(R.string.geniture_s));
                        displayBuilder.append(value.matchPlanet2);

                        // When either text already starts with "An interpretation", the paragraph
                        // ends with a plain period; otherwise the relationship warning string
                        // closes it.
                        if (warning.startsWith("An interpretation") ||
                                short_interp.startsWith("An interpretation")) {
                            displayBuilder.append(".\n\n");
                        } else {
                            displayBuilder.append(getString(R.string.relationship_warning));
                            displayBuilder.append("\n\n");
                        }
                    }

                    // Unlike the transit renderer, the span here covers the whole builder, which
                    // holds only the warning because the newlines are appended afterwards.
                    if (!warning.equals("")) {
                        SpannableStringBuilder warningSS = new SpannableStringBuilder();
                        warningSS.append(warning);
                        warningSS.setSpan(new StyleSpan(Typeface.ITALIC),
                                0, warningSS.length(), 0);
                        displayBuilder.append(warningSS);
                        displayBuilder.append("\n\n");
                    }
                    if (!short_interp.equals("")) {
                        String interpResult;

                        String name1;
                        String name2;

                        name1 = firstName;
                        name2 = secondName;
                        // The names are swapped when the first planet's value is lower. For
                        // example, with firstName Ann, secondName Bob and planet values 3 and 5,
                        // name1 becomes Bob and name2 becomes Ann.
                        if (value.firstPlanetValue < value.secondPlanetValue) {
                            String fuzz = name1;
                            name1 = name2;
                            name2 = fuzz;
                        }

                        // flipNames reverses the substitution again. Continuing the example,
                        // flipNames false makes <Subject1> Bob and <Subject2> Ann, and flipNames
                        // true makes <Subject1> Ann.
                        if (value.flipNames) {
                            interpResult = short_interp.replaceAll("<Subject1>",
                                    name2).replaceAll("<Subject2>", name1);

                        } else {
                            interpResult = short_interp.replaceAll("<Subject1>",
                                    name1).replaceAll("<Subject2>", name2);
                        }
                        displayBuilder.append(interpResult);
                    }
                }
            }
            displayBuilder.append("\n\n\n");
            interpretationText.setText(displayBuilder);
            scrollView.fullScroll(33);

        } catch (Exception ex) {
            // This catch logs through the shared persistence context instead of the fragment's own
            // context field.
            AppUtils.logError(SharedData.getInstance().persistence.context, "AspectInterpsViewer",
                    "Exception displaying aspect interpretation",
                    AppUtils.stackTraceToString(ex), null);
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * Makes each planet glyph forward taps to its learn-more link, except for Lilith and Vertex,
     * which have no link. Must run after updateLabels, which sets up the links these taps trigger.
     */
    private void updateClickListeners() {
        boolean shouldRemoveLeft = false;

        if (firstPlanet.equals("Lilith") || firstPlanet.equals("Vertex")) {
            leftGlyph.setOnClickListener(null);
            shouldRemoveLeft = true;
        } else {
            leftGlyph.setOnClickListener(this::onLeftLinkClick);
        }

        if (secondPlanet.equals("Lilith") || secondPlanet.equals("Vertex")) {
            rightGlyph.setOnClickListener(null);
        } else {
            rightGlyph.setOnClickListener(this::onRightLinkClick);
            // The flag stays true only when both planets are Lilith or Vertex. For example, Lilith
            // with Mars resets it to false here, and Lilith with Vertex keeps it true.
            shouldRemoveLeft = false;
        }

        // when both planets are the same, the right glyph opens the first planet's link
        if (!shouldRemoveLeft && secondPlanet.equals(firstPlanet)) {
            // For example, Sun with Sun: the right glyph was just set to open its own link, and
            // this line makes it open the left link instead.
            rightGlyph.setOnClickListener(this::onLeftLinkTap);
        }

    }

    /**
     * Shows an underlined "learn more" link for each planet, made from the learn_more prefix and
     * the string resource whose name is the planet's learn key. The keys are stored for the click
     * handlers, and the glyph taps are refreshed at the end.
     */
    private void updateLabels() {

        // Lilith and Vertex have no learn key here, so their link is hidden and the old key stays
        // in firstLearnKey.
        if (firstPlanet.equals("Lilith") || firstPlanet.equals("Vertex")) {
            leftLink.setVisibility(View.GONE);
        } else {
            leftLink.setVisibility(View.VISIBLE);
            firstLearnKey = AppUtils.getPlanetLearnKey(firstPlanet);
            String prefix = requireActivity().getResources().getString(R.string.learn_more);

            // The learn key is used as a resource name and turned into an id at runtime, so every
            // key returned needs a matching string resource.
            String text = prefix + context.getResources().getString(
                    AppUtils.getStringResourceId(context, firstLearnKey));
            leftLink.setText(AppUtils.underlineText(text));

        }

        if (secondPlanet.equals("Lilith") || secondPlanet.equals("Vertex")) {
            rightLink.setVisibility(View.GONE);
        } else {
            rightLink.setVisibility(View.VISIBLE);
            secondLearnKey = AppUtils.getPlanetLearnKey(secondPlanet);
            String prefix = requireActivity().getResources().getString(R.string.learn_more);
            String text = prefix + context.getResources().getString(
                    AppUtils.getStringResourceId(context, secondLearnKey));
            rightLink.setText(AppUtils.underlineText(text));
        }

        updateClickListeners();
    }

    /**
     * Opens a cancelable LearnMoreSheet for the given learn key, with the aspect bar label.
     */
    private void showLearnPopup(String key) {
        if (getArguments() != null) {
            // Saving the current index into this fragment's arguments means a recreated view,
            // which reads "index" in onCreateView, reopens on the same aspect instead of the first
            // one it was given.
            getArguments().putInt("index", index);
        }
        LearnMoreSheet modalBottomSheet = new LearnMoreSheet();
        modalBottomSheet.setCancelable(true);
        Bundle sheetArgs = new Bundle();
        sheetArgs.putString("learnKey", key);
        sheetArgs.putString("barText",
                context.getResources().getString(R.string.aspect_planets_barLabel));
        // The house definitions flag is true only for the ascendant and midheaven learn keys; a
        // null key gives false.
        sheetArgs.putBoolean("houseDefinitions",  (key != null &&
                (key.equals("houses_001_ascendant") || key.equals("houses_003_midheaven_or_mc"))));
        sheetArgs.putBoolean("signDefinitions", false);

        modalBottomSheet.setArguments(sheetArgs);
        modalBottomSheet.setCancelable(true);
        modalBottomSheet.show(requireActivity().getSupportFragmentManager(), "popup");
    }

    /**
     * Builds the in-orb text from dateRangeString, a JSON array of objects with "from", "to" and,
     * in full mode, "exact". Short mode lists only the ranges and then the touch hint. Full mode
     * adds leading blank lines, the within text in parentheses and any exact dates.
     */
    private String buildDateString(AspectValue value, boolean showFullInterpretationDates) {
        StringBuilder sb = new StringBuilder();
        if (showFullInterpretationDates) {
            sb.append("\n\n");
        }
        sb.append(getString(R.string.trn_sum_in_orb));
        if (showFullInterpretationDates) {
            sb.append(" (");
            sb.append(value.withinString);
            sb.append(")");
        }
        sb.append(getString(R.string.chart_from));
        try {
            // If parsing fails, the error is logged and the text built so far is returned, so the
            // caller still gets at least the in-orb label.
            JSONArray dates = new JSONArray(value.dateRangeString);
            int spanCount = dates.length();
            if (spanCount > 0) {
                sb.append("\n");
                for (int j = 0; j < spanCount; j++) {
                    JSONObject spanObj = dates.getJSONObject(j);

                    sb.append(spanObj.getString("from"));

                    sb.append(" - ");
                    sb.append(spanObj.getString("to"));
                    if (showFullInterpretationDates) {
                        // An "exact" value whose text is empty skips the exact dates; otherwise it
                        // is read as an array of date strings appended after the exact_on label.
                        if (!spanObj.getString("exact").equals("")) {
                            JSONArray  exactArray = spanObj.getJSONArray("exact");
                            if (exactArray.length() > 0) {
                                sb.append(getString(R.string.trn_exact_on));
                                int dateCount = exactArray.length();
                                for (int i = 0; i < dateCount; i++) {
                                    sb.append(exactArray.getString(i));
                                    // A newline follows each exact date except the last date of
                                    // the last span. Between spans, the newline added below then
                                    // leaves a blank line: with two spans where the first has
                                    // exact dates a and b, the text runs "a", newline, "b",
                                    // newline, newline, then the second range.
                                    if (j < spanCount - 1 || i < dateCount - 1) {
                                        sb.append("\n");
                                    }
                                }
                            }
                        } else {
                            if (j < spanCount - 1) {
                                sb.append("\n");
                            }
                        }
                    }

                    // Ranges are separated by single newlines, and nothing follows the last range.
                    if (j < spanCount - 1) {
                        sb.append("\n");
                    }
                }
                // The hint appears only when at least one range was parsed, because it sits inside
                // the span-count check.
                if (!showFullInterpretationDates) {
                    sb.append("\n");
                    sb.append(getString(R.string.touch_for_exact_days));
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(context, "AspectInterpsViewer",
                    "Exception in buildDateString parsing:" + value,
                    AppUtils.stackTraceToString(ex), null);
        }

        return sb.toString();
    }

    private void onFirstLearnClick(View view) {
        showLearnPopup(firstLearnKey);
    }

    private void onSecondLearnClick(View view) {
        showLearnPopup(secondLearnKey);
    }

    /**
     * Moves to the next aspect and wraps from the last back to the first. For example, with five
     * aspects, index 4 becomes 0.
     */
    private void onNextClick(View view) {
        if (aspects != null) {
            if (index >= aspects.size() - 1) {
                index = 0;
            } else {
                ++index;
            }
            updateAspect();
        }
    }

    /**
     * Moves back one aspect and wraps from the first to the last. For example, with five aspects,
     * index 0 becomes 4.
     */
    private void onPrevClick(View v) {
    if (aspects != null) {
        if (index <= 0) {
            index = aspects.size() - 1;
        } else {
            --index;
        }
        updateAspect();
    }
    }

    /**
     * The glyph reuses the link's own listener through performClick, so a tap opens the same learn
     * sheet as the link.
     */
    private void onLeftLinkClick(View v) {
        leftLink.performClick();
    }

    private void onRightLinkClick(View v) {
        rightLink.performClick();
    }

    private void onLeftLinkTap(View v) {
        leftLink.performClick();
    }
}
