package app.aspects;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TabStopSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.R;
import com.calranex.timepassages.Datastructures.SharedData;
import com.xw.repo.widget.BounceScrollView;

import app.model.PlanetValue;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.ResultListener;
import app.chart2.TypefaceSpan;

import app.learn.LearnMoreSheet;

import java.util.ArrayList;
import java.util.Objects;

import androidx.core.content.res.ResourcesCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiPlanetInterpretationsFragment extends Fragment {
    private ArrayList<PlanetValue> planets;
    private Context context;
    private ChartsDBHelper database;
    private SharedData sharedData;
    private ResultListener listener;
    private Bundle args;
    private TextView headerText;
    private TextView subtitleText;
    private TextView bodyText;
    private BounceScrollView scrollView;
    private ImageView planetIcon;
    private ImageView signIcon;
    private TextView planetInfoButton; //tap to launch planet learn popup
    private TextView signInfoButton;
    /**
     * Set by updatePlanetInfoButton and updateSignInfoButton, and read when the learn buttons are
     * tapped.
     */
    private String planetKey;
    private String signKey;
    private String chartType;
    private String planetName;
    private String signName;
    private String[]signNames;
    /**
     * The arrow handlers keep this between 0 and planets.size()-1.
     */
    private int index; //the index of the planet we're looking at in planets[]

    //don't use constructor with arguments; let android use the default
    public MultiPlanetInterpretationsFragment() {}

    /**
     * Returns a fragment with a non-null arguments bundle; the keys onCreateView reads, such as
     * chartType and jsonArrary, are not set here and read back as null or 0.
     */
    public static MultiPlanetInterpretationsFragment newInstance() {
        MultiPlanetInterpretationsFragment fragment = new MultiPlanetInterpretationsFragment();
        Bundle args = new Bundle();
        args.putInt("hi", 0);
        fragment.setArguments(args);
        return fragment;
    }

    //given a transit, progressed or solar arc planet, bind the interpretation to the view
    private void bindAspectInterpretation() {
        String header;
        PlanetValue currentPlanet = planets.get(index);

        try {
            //set the display elements
            planetIcon.setImageResource(getResources()
                    .getIdentifier(currentPlanet.planetGlyphName, "drawable", requireActivity().getPackageName()));
            signIcon.setImageResource(getResources()
                    .getIdentifier(AppUtils.getSignKey(currentPlanet.sign), "drawable", requireActivity().getPackageName()));

            StringBuilder displayText = new StringBuilder();
            String chartTypeLabel;

            switch (chartType) {
                case "progression":
                    chartTypeLabel = context.getResources().getString(R.string.progressed);
                    break;

                case "transit":
                    chartTypeLabel = context.getResources().getString(R.string.transit);
                    break;

                case "solar arc":
                    chartTypeLabel = context.getResources().getString(R.string.solarArc);
                    break;

                case "composite":
                    // Only the composite label gets a trailing space here; the other labels go in
                    // exactly as the resources hold them.
                    chartTypeLabel = context.getResources().getString(R.string.composite) + " ";
                    break;

                default:
                    chartTypeLabel = "";
            }

            displayText.append(chartTypeLabel)
                    .append(currentPlanet.planetName)
                    .append(requireActivity().getString(R.string.in))
                    .append(currentPlanet.sign);
            header = displayText.toString();
            headerText.setText(header.toUpperCase());
            subtitleText.setText(currentPlanet.coordinates);

            SpannableStringBuilder interpSSB = new SpannableStringBuilder();

            interpSSB.append(chartTypeLabel); //chart type label (transiting, progressed, etc.)
            interpSSB.append(currentPlanet.planetName); //planet name
            interpSSB.append(requireActivity().getString(R.string.in_house));
            // house is a 1-based number held as text, so "1" reads signNames[0] and "12" reads
            // signNames[11]; a non-numeric or out-of-range value throws and ends up in the catch
            // below.
            String houseLabel=signNames[Integer.parseInt(currentPlanet.house)-1];

            interpSSB.append(houseLabel);
            // The bold span is set before anything else is appended and is exclusive at both ends,
            // so only the heading line is bold; the spacing and interpretation appended next stay
            // plain.
            interpSSB.setSpan(new StyleSpan(Typeface.BOLD), 0, interpSSB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            interpSSB.append("\n\n"); //add some spacing between the house label and the interpretation

            SpannableStringBuilder interpretation = buildInterpretation(chartType, currentPlanet); //the interpretation proper
            interpSSB.append(interpretation);
            bodyText.setText(interpSSB);
            scrollView.fullScroll(View.FOCUS_UP); //scroll back to the top of the screen
        }
        //if anything went wrong, log it then pop the fragment off the stack
        catch (Exception e) {
            // Any failure while binding is logged and the fragment is removed; nothing is retried.
            AppUtils.logError(getActivity(), "MultiPlanetInterpretationsViewer",
                    "Exception displaying planet interpretation", AppUtils.stackTraceToString(e), null);
            //pop the fragment off the stack
            try {requireActivity().getSupportFragmentManager().popBackStackImmediate();} catch (Exception ex) {}
        }
    }

    //given a natal or composite planet, bind the interpretation to the view
    private void bindPlanetInterpretation() {
        PlanetValue currentPlanet = planets.get(index);

        try {
            //set the display elements
            planetIcon.setImageResource(getResources()
                    .getIdentifier(currentPlanet.planetGlyphName, "drawable", requireActivity().getPackageName()));
            signIcon.setImageResource(getResources()
                    .getIdentifier(AppUtils.getSignKey(currentPlanet.sign), "drawable", requireActivity().getPackageName()));

            StringBuilder displayText = new StringBuilder();

            // Composite gets its label prefix here because updateView sends composite charts to
            // this method, not to bindAspectInterpretation.
            if(this.chartType.equals("composite")) {
                displayText.append(context.getResources().getString(R.string.composite)).append(" ");
            }

            displayText.append(currentPlanet.planetName)
                    .append(requireActivity().getString(R.string.in))
                    .append(currentPlanet.sign);

            headerText.setText(displayText.toString().toUpperCase());
            subtitleText.setText(currentPlanet.coordinates);

            SpannableStringBuilder interpretation = buildInterpretation(chartType, currentPlanet); //the interpretation proper
            bodyText.setText(interpretation);

            scrollView.fullScroll(View.FOCUS_UP); //scroll back to the top of the screen
        }
        //if anything went wrong, log it then pop the fragment off the stack
        catch (Exception e) {
            AppUtils.logError(getActivity(), "MultiPlanetInterpretationsViewer",
                    "Exception displaying planet interpretation", AppUtils.stackTraceToString(e), null);
            //pop the fragment off the stack
            try {requireActivity().getSupportFragmentManager().popBackStackImmediate();} catch (Exception ex) {}
        }
    }

    /**
     * given a relationship or harmony planet, bind the interpretation to the view
     */
    private void bindRelationshipInterpretation() {
        String chart1Name, chart2Name;

        try {
            PlanetValue currentPlanet = planets.get(index);
            chart1Name = args.getString("firstName").trim();
            chart2Name = args.getString("firstName2;").trim();

            //set the display elements
            planetIcon.setImageResource(getResources()
                    .getIdentifier(currentPlanet.planetGlyphName, "drawable", requireActivity().getPackageName()));
            signIcon.setImageResource(getResources()
                    .getIdentifier(AppUtils.getSignKey(currentPlanet.sign), "drawable", requireActivity().getPackageName()));

            //header: chart 2 name, planet, chart 1 name, house
            String header = chart2Name + this.context.getResources().getString(R.string.possessive) + currentPlanet.planetName +
                    this.context.getResources().getString(R.string.in) + chart1Name + this.context.getResources().getString(R.string.possessive)
                    + signNames[Integer.parseInt(currentPlanet.house)-1];

            headerText.setText(header.toUpperCase());
            subtitleText.setText(currentPlanet.coordinates);

            SpannableStringBuilder ssBuilder = new SpannableStringBuilder();
            // The lookup always uses "relationship", so harmony charts read the same
            // interpretation set.
            ssBuilder.append(buildInterpretation("relationship", currentPlanet));
            bodyText.setText(ssBuilder);
            scrollView.fullScroll(View.FOCUS_UP); //scroll back to the top of the screen
        } catch (Exception e) {
            AppUtils.logError(getActivity(), "MultiPlanetInterpretationsViewer",
                    "Exception displaying planet interpretation", AppUtils.stackTraceToString(e), null);
            //pop the fragment off the stack
            try {requireActivity().getSupportFragmentManager().popBackStackImmediate();} catch (Exception ex) {}
        }
    }

    //called on swipe to reload from the current index (planet or aspect)
    //or initially, after populating the ArrayList
    private void updateView() {
        //must scroll view back to top on swipe
        scrollView.fullScroll(View.FOCUS_UP);

        // With no chart type the view is only scrolled to the top; nothing is bound.
        if(chartType == null) { return; } //shouldn't happen here

        //get the planet the interp is based on
        PlanetValue currentPlanet = planets.get(index);
        // planetName and signName must be set before the button and listener updates below, which
        // read them.
        planetName = currentPlanet.planetName;
        signName = currentPlanet.sign;
        updateSignInfoButton();

        updatePlanetInfoButton();
        updateClickListeners();

        //bind the interpretation and display it
        if(chartType.equals("transit") || chartType.equals("progression") || chartType.equals("solar arc")) {
            bindAspectInterpretation();
        }
        else if(chartType.equals("relationship") || chartType.equals("harmony")) {
            bindRelationshipInterpretation();
        }
        else {
            bindPlanetInterpretation();
        }
    }

    private void updateClickListeners() {
        // Lilith and Vertex have no planet learn popup, so the icon gets no listener; this matches
        // updatePlanetInfoButton hiding the button for the same names.
        if(planetName.equals("Lilith") || planetName.equals("Vertex")) {
            planetIcon.setOnClickListener(null);
        }
        else {
            planetIcon.setOnClickListener(this::onPlanetIconClicked); //action to launch planet learn popup
        }
        signIcon.setOnClickListener(this::onSignIconClicked); //action to launch sign learn popup
    }

    private void updatePlanetInfoButton() {
        if(planetName.equals("Lilith") || planetName.equals("Vertex")) {
            planetInfoButton.setVisibility(View.GONE);
        }
        else {
            //set the planet info button
            planetInfoButton.setVisibility(View.VISIBLE);
            planetKey = AppUtils.getPlanetLearnKey(planetName);
            String buttonText = context.getResources().getString(R.string.more_about_planet) +
                    context.getResources().getString(AppUtils.getStringResourceId(context, planetKey));

            planetInfoButton.setText(AppUtils.underlineText(buttonText));
        }
    }

    private void updateSignInfoButton() {
        signKey = AppUtils.getSignLearnId(signName);
        // Signs use the same more_about_planet prefix as planets.
        String buttonText = context.getResources().getString(R.string.more_about_planet) +
                context.getResources().getString(AppUtils.getStringResourceId(context, signKey));

        signInfoButton.setText(AppUtils.underlineText(buttonText));
    }

    private void onPlanetIconClicked(View v) {
        // Icon taps go through the buttons so the learn popup launch is wired in one place,
        // onCreateView.
        planetInfoButton.performClick(); //fake a click on the planet button button
    }

    private void onSignIconClicked(View v) {
        signInfoButton.performClick(); //fake a click on the sign info button
    }

    private void onPlanetLearnClicked(View v) {
        showLearnPopup(planetKey, false);
    }

    private void onSignLearnClicked(View v) {
        showLearnPopup(signKey, true);
    }

    private void showNextPlanet(View v) {
        if(planets == null) { return; } //shouldn't happen here
        // Wraps to the start past the last planet; with three planets, index 2 goes to 0.
        if(index >= planets.size()-1) {
            index = 0;
        }
        else {
            index++;
        }

        updateView();
    }

    private void showPreviousPlanet(View v) {
        if(planets == null) { return; } //shouldn't happen here
        // Wraps to the end before the first planet; with three planets, index 0 goes to 2.
        if(index <=0) {
            index = planets.size()-1;
        }
        else {
            index--;
        }

        updateView();
    }
    //launch the learn popup for planets or signs
    private void showLearnPopup(String learnKey, boolean signsDefinitions) {
        //save the index of the current planet to the bundle
        if(getArguments() != null) {
            // Stores the current position in this fragment's own arguments; onCreateView reads
            // "index" back, so if the view is recreated after the popup the same planet is shown
            // again instead of the first.
            getArguments().putInt("index", index);
        }

        //build and show the learn popup
        LearnMoreSheet filterSheet = new LearnMoreSheet();
        filterSheet.setCancelable(true);

        Bundle args = new Bundle();
        args.putString("learnKey", learnKey);
        args.putString("barText", this.context.getResources().getString(R.string.learn_more));
        args.putBoolean("signDefinitions", signsDefinitions);
        filterSheet.setArguments(args);

        //show the filter sheet
        filterSheet.show(requireActivity().getSupportFragmentManager(), "popup");
    }

    /**
     * build a glyph string from an aspect and planet
     * @param pairs json object with the declination aspect and the planet
     * @return the glyph span, or null on error
     */
    private SpannableStringBuilder buildAspectSpan(JSONObject pairs) {
        try {
            String rawAspect = pairs.getString("decl_aspect").toLowerCase();
            String aspect = convertAspect(rawAspect);
            String rawPlanet = pairs.getString("planet").toLowerCase();
            String planet = convertPlanet(rawPlanet);

            //if we couldn't parse the aspect or one of the planets, return a simple error message
            if(aspect == null || planet == null) {
                //print the unparseable pair
                return new SpannableStringBuilder("Unknown aspect or planet: " +
                        pairs.getString("decl_aspect") + " " + pairs.getString("planet"));
            }

            // Unknown names return the plain-text message above instead of glyphs, and none of the
            // spans below are applied.
            StringBuilder interpBuilder = new StringBuilder();

            interpBuilder.append("\t").append(aspect).append(" ").append(planet).append("\t"); //aspect + planet + indent

            // convertAspect returns only "N", "O" or null, so past the null check exactly one of
            // these branches runs.
            if(aspect.equals("N")) { //if parallel, then "with px"
                interpBuilder.append(this.context.getResources().getString(R.string.with)); //with
                interpBuilder.append(capitalizeWords(rawPlanet));
            }
            else if(aspect.equals("O")) { //if contraparallel, then "opposite px"
                interpBuilder.append(this.context.getResources().getString(R.string.opposite)); //prototype: opposite px
                interpBuilder.append(capitalizeWords(rawPlanet));
            }

            //now apply the typeface and tabs
            Typeface font = ResourcesCompat.getFont(this.context, R.font.luna);
            int tab_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, requireActivity().getResources().getDisplayMetrics());
            int tab_size2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, requireActivity().getResources().getDisplayMetrics());

            SpannableStringBuilder interpSSB = new SpannableStringBuilder(interpBuilder);
            // Offsets assume the layout built above: index 0 is the tab, 1 the aspect glyph, 2 the
            // space, 3 the planet glyph and 4 the second tab, so the glyph font covers 1 up to 4
            // exclusive. Both converters must keep returning single characters or the font lands
            // on the wrong text.
            interpSSB.setSpan(new TypefaceSpan(font), 1, 4, 0); //set the typeface and tabs that will accommodate the longest planet names
            // Everything from the second tab on, including the "with" or "opposite" wording and
            // the planet name, is drawn at 85% size.
            interpSSB.setSpan(new RelativeSizeSpan(.85f), 4, interpSSB.length(), 0);
            // Tab stops at 20dp and 70dp put the glyph pair in the first column and the wording in
            // the second; applyDimension turns dp into pixels, so 20dp is 60px at a density of 3.
            interpSSB.setSpan(new TabStopSpan.Standard(tab_size), 0, interpSSB.length(), 0);
            interpSSB.setSpan(new TabStopSpan.Standard(tab_size2), 0, interpSSB.length(), 0);

            return interpSSB;
        }
        catch (Exception e) {
            AppUtils.logError(getActivity(), "MultiPlanetInterpretationsViewer", "Exception in buildGlyphString",
                    AppUtils.stackTraceToString(e), null);
            //pop the fragment off the stack
            try {requireActivity().getSupportFragmentManager().popBackStackImmediate();} catch (Exception ex) {}
            return null;
        }
    }

    /**
     * build the interps text for a given chart type
     * @param chartType String: transit, progression, etc.
     * @param value PlanetValue
     * @return SSB interp text for chartType
     */
    private SpannableStringBuilder buildInterpretation(String chartType, PlanetValue value) {
        SpannableStringBuilder interpSSB = new SpannableStringBuilder();

        //for a transit with a date range, prepend the overlapping transit aspects
        if(chartType.equals("transit") && !value.dateRange.equals(""))
        {
            // Transit text wraps the stored interpretation: overlapping aspects go before it and
            // exact aspects after it, both only when dateRange is non-empty.
            interpSSB.append(buildTransitText(value.dateRange));
            interpSSB.append("\n\n");
        }

        //fetch the interp text for the referenced planet in the referenced house sign and floating house
        JSONArray pInterp = database.fetchInterpretation(chartType, value.rawPlanet, value.house, value.sign, value.activeHouse);

        try {
            //build the proper interp text depending on the chart type and whether interps were found in the db
            if(pInterp == null) {
                interpSSB.append(this.context.getResources().getString(R.string.missing_blocks));
            }
            else {
                String tempString = formatGeneralInterp(pInterp); //format the JSON array containing the text blocks and return a single String

                // A single JSON null block comes back from getString as the text "null", and an
                // empty array leaves formatGeneralInterp with an empty result; both show the
                // missing-blocks message.
                if(tempString.equals("null") || tempString.equals("")) {
                    interpSSB.append(this.context.getResources().getString(R.string.missing_blocks));
                }
                else {
                    interpSSB.append(tempString); //append the formatted interp text
                }
            }

            //if this is a transit, append a line showing the exact transit aspects
            if(chartType.equals("transit") && !value.dateRange.equals(""))
            {
                // Mirrors the prepend above; both parse the same dateRange JSON.
                interpSSB.append("\n\n");
                interpSSB.append(buildExactAspectsText(value.dateRange));
            }

            //if the declination display flag is set, append the declination and next station
            if(sharedData.persistence.includeDeclinationsFlag) {
                if (value.declination != null) {
                    interpSSB.append("\n\n");
                    interpSSB.append(value.planetName);
                    interpSSB.append(this.context.getResources().getString(R.string.declination));
                    interpSSB.append(value.declination);
                }

                if (value.declinationAspects != null) {

                    interpSSB.append("\n");

                    //build a separate Span for each declination parallel aspect and append it to the interp text
                    try {
                        // Each element is re-parsed from its string form into a new JSONObject. An
                        // exception here skips the remaining aspects and pops the fragment, but
                        // the station lines below are still appended.
                        for (int i = 0; i < value.declinationAspects.length(); i++) {
                            interpSSB.append("\n");
                            JSONObject aspect = new JSONObject(value.declinationAspects.get(i).toString());
                            interpSSB.append(buildAspectSpan(aspect));
                        }
                    } catch (Exception e) {
                        AppUtils.logError(requireActivity(), "MultiPlanetInterpretationsViewer", "Exception parsing relationship planet " +
                                "declinations (interpretation)", AppUtils.stackTraceToString(e), null);
                        //pop the fragment off the stack
                        try {
                            requireActivity().getSupportFragmentManager().popBackStackImmediate();
                        } catch (Exception ignored) {}
                    }
                }

                //append the next station and next station sign, if present
                if (value.nextStationDate != null && !value.nextStationDate.equals("")) {
                    interpSSB.append("\n\n");

                    SpannableStringBuilder ssb = new SpannableStringBuilder();

                    // A retrograde planet's next station is direct and a direct one's is
                    // retrograde, so the label names the opposite motion.
                    if (value.retrograde) {
                        ssb.append(this.context.getResources().getString(R.string.next_direct_station));
                    }
                    else {
                        ssb.append(this.context.getResources().getString(R.string.next_retrograde_station));
                    }
                    ssb.append("\n");
                    ssb.append(value.nextStationDate);
                    // The station date and position are drawn at 75% size to set them apart from
                    // the interpretation.
                    ssb.setSpan(new RelativeSizeSpan(0.75f), 0, ssb.length(), 0);

                    interpSSB.append(ssb);
                }
                if (value.nextStationPos != null && !value.nextStationPos.equals("")) {
                    interpSSB.append("\n");
                    SpannableStringBuilder ssb = new SpannableStringBuilder(value.nextStationPos);
                    ssb.setSpan(new RelativeSizeSpan(.75f), 0, ssb.length(), 0);
                    interpSSB.append(ssb);
                }
            }
        }
        //if anything went wrong, log it, then pop the fragment off the stack
        catch (Exception e) {
            AppUtils.logError(getActivity(), "MultiPlanetInterpretationsViewer", "Exception displaying planet interpretation",
                    AppUtils.stackTraceToString(e), null);
            //pop the fragment off the stack
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ex) {
            }
        }

        // Runs even after a caught failure, so the returned builder is never null.
        interpSSB.append("\n\n\n");//add some space under the last line

        return interpSSB;
    }

    private SpannableStringBuilder buildExactAspectsText(String aspect) {
        SpannableStringBuilder result = new SpannableStringBuilder();

        try {
            //put the aspect string into a JSON structure
            JSONArray aspects = new JSONArray(aspect);
            int numChartPlanets = aspects.length();

            // An empty array adds nothing, not even the heading.
            if (numChartPlanets > 0) {
                result.append(this.context.getResources().getString(R.string.exact_aspects));
                result.append("\n");

                for (int i = 0; i < numChartPlanets; i++) {
                    JSONObject planetObj = aspects.getJSONObject(i);

                    result.append(planetObj.getString("from")).append(" - ").append(planetObj.getString("to"));

                    // "exact" is either an empty string, meaning no exacts, or an array; the
                    // string check comes first because getJSONArray would throw on the empty
                    // string.
                    if(!planetObj.getString("exact").equals("")) {
                        JSONArray exacts = planetObj.getJSONArray("exact");
                        int numAspects = exacts.length();

                        if (numAspects > 0) {
                            result.append(this.context.getResources().getString(R.string.colon));
                            for (int inner = 0; inner < numAspects; inner++) {
                                result.append(exacts.getString(inner));
                                // Newlines go between exact entries and between planets but never
                                // after the very last entry. With two planets where the first has
                                // exacts a and b, this gives "from - to", the colon, "a\nb\n",
                                // then one more "\n" from the check below, so a blank line comes
                                // before the second planet.
                                if(i<numChartPlanets-1 || inner < numAspects-1)
                                    result.append("\n");
                            }
                        }
                    }
                    else {
                        //if we don't have any exacts for this planet, but this isn't the last planet
                        //in aspects, add a newline before starting the next planet
                        if(i<numChartPlanets-1) { result.append("\n"); }
                    }
                    if(i<numChartPlanets-1) {
                        result.append("\n");
                    }
                }
            }
        } catch (Exception e) {
            // Parse failures are logged, and whatever was built before the failure is returned.
            AppUtils.logError(getActivity(), "PlanetInterpretations", "buildStrengthHeader exception", AppUtils.stackTraceToString(e), null);
        }

        return result;
    }

    private SpannableStringBuilder buildTransitText(String aspect) {
        SpannableStringBuilder result = new SpannableStringBuilder();

        try {
            //put the aspect string into a JSON structure
            JSONArray aspects = new JSONArray(aspect);
            int numChartPlanets = aspects.length();

            // An empty array adds nothing, not even the heading or the benefits text.
            if (numChartPlanets > 0) {
                result.append(this.context.getResources().getString(R.string.overlapping_transit_aspects));
                result.append("\n");

                for (int i = 0; i < numChartPlanets; i++) {
                    JSONObject planetObj = aspects.getJSONObject(i);

                    result.append(planetObj.getString("from")).append(" - ").append(planetObj.getString("to"));
                    result.append("\n");
                }

                // Every aspect line above ends in a newline, so the benefits text starts on its
                // own line.
                result.append(this.context.getResources().getString(R.string.transit_benefits));
            }
        }
        catch (Exception e) {
            AppUtils.logError(getActivity(), "PlanetInterpretations", "buildStrengthHeader exception", AppUtils.stackTraceToString(e), null);
        }
        return result;
    }

    //this just capitalizes the first letter of words after a space in the argument
    private static String capitalizeWords(String planetText) {
        // "north node" becomes "North Node". Words are split on single spaces only.
        planetText = planetText.toLowerCase();
        String[] splitText = planetText.split(" "); //put each word in its own element
        StringBuilder plntBuilder = new StringBuilder();

        for(int i=0; i<splitText.length; i++) {
            String word = splitText[i];

            //capitalize the first letter of the word
            //if we're past the first pos, then make sure there's something after that and add a space before the word
            if(i>0 && word.length()>0)
                plntBuilder.append(" ");
            //now add the word to the string, with its first char capitalized
            plntBuilder.append(word.substring(0,1).toUpperCase()+word.substring(1));
        }

        return plntBuilder.toString();
    }

    //convert aspect names to glyph characters
    private String convertAspect(String aspect) {
        String result = null;

        // Input arrives lowercased from buildAspectSpan; anything but "parallel" or "contra_p",
        // including null, is logged and gives null.
        if(aspect != null && aspect.equals("parallel"))
            result="N";
        else if(aspect != null && aspect.equals("contra_p"))
            result="O";
        else {
            AppUtils.logError(getActivity(), "PlanetInterpretations: convertAspect",
                    "Unknown aspect in convertAspect:" + aspect, null, null);

        }

        return result;
    }

    //convert planet names to glyph characters
    private String convertPlanet(String planet) {
        String result = null;

        if(planet == null) {
            return null;
        }

        // Matches lowercase names only, so callers lowercase first. Chiron and Chariklo share one
        // glyph. Unknown names are logged and give null; null input gives null without logging.
        if(planet.equals("ceres"))
            result = "m";

        else if(planet.equals("pallas"))
            result = "n";

        else if(planet.equals("juno"))
            result = "k";

        else if(planet.equals("vesta"))
            result = "l";

        else if(planet.equals("lilith"))
            result = "p";

        else if(planet.equals("chiron"))
            result = "t";

        else if(planet.equals("chariklo"))
            result = "t";

        else if(planet.equals("vulcan"))
            result = "A";

        else if(planet.equals("earth"))
            result = ";";

        else if(planet.equals("north node"))
            result = "<";

        else if(planet.equals("south node"))
            result = "=";

        else if(planet.equals("ascendant") || planet.equals("rising"))
            result = ">";

        else if(planet.equals("zenith") || planet.equals("midheaven"))
            result = "?";

        else if(planet.equals("pfortuna"))
            result = "@";

        else if(planet.equals("vertex"))
            result = "x";

        else if(planet.equals("sun"))
            result = "Q";

        else if(planet.equals("moon"))
            result = "R";

        else if(planet.equals("mercury"))
            result = "S";

        else if(planet.equals("venus"))
            result = "T";

        else if(planet.equals("mars"))
            result = "U";

        else if(planet.equals("jupiter"))
            result = "V";

        else if(planet.equals("saturn"))
            result = "W";

        else if(planet.equals("uranus"))
            result = "X";

        else if(planet.equals("neptune"))
            result = "Y";

        else if(planet.equals("pluto"))
            result = "Z";

        else if(planet.equals("eris"))
            result = "[";

        else if(planet.equals("makemake"))
            result = "\\";

        else if(planet.equals("haumea"))
            result = "]";

        else if(planet.equals("sedna"))
            result = "^";

        else if(planet.equals("pholus"))
            result = "u";

        else if(planet.equals("nessus"))
            result = "v";

        else { //log unknown planets
            AppUtils.logError(getActivity(),
                    "PlanetInterpretations: convertPlanet", "Unknown planet in convertPlanet:" + planet, null, null);
        }

        return result;
    }

    //convert the JSON array containing the text blocks into a single String and return it
    private String formatGeneralInterp(JSONArray pInterp) {
        StringBuilder interpText= new StringBuilder();
        // An empty array makes getString(0) throw; the catch logs it and an empty string is
        // returned.
        try {
            //append the first interp to the String
            interpText.append(pInterp.getString(0));

            //append each additional interp with a newline between each
            for(int i = 1; i < pInterp.length(); i++) {
                String jStr = pInterp.getString(i);
                interpText.append("\n\n");
                interpText.append(jStr);
            }
        }
        catch (Exception e) { AppUtils.logError(context, "MultiPlanetInterpretationsViewer", "formatGeneralInterp Exception:"
                 + AppUtils.stackTraceToString(e), pInterp.toString(), null); }

        //get rid of any carriage returns in the interp text
        return interpText.toString().replaceAll("\\r", "");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement ResultListener; onCreateView reports to it, and
            // attaching to any other activity fails here with a ClassCastException.
            listener = (ResultListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.multi_planet_interps, container, false);

        // context and args must be set before the resource and argument reads below.
        context = getActivity();
        args = getArguments();
        if(args == null)
        {
            try {requireActivity().getSupportFragmentManager().popBackStack();} catch (Exception ex) {}
        }
        database = ChartsDBHelper.getInstance(requireContext());
        sharedData = SharedData.getInstance();

        signNames = context.getResources().getStringArray(R.array.houses);

        String callerId = args.getString("callerId");
        // listener was set in onAttach, which runs before onCreateView.
        listener.onResult("GenericPlanetInterp", callerId);  //identify ourself to the calling class

        chartType = args.getString("chartType");

        //set the UI text elements
        planetIcon = view.findViewById(R.id.planetIcon);
        signIcon = view.findViewById(R.id.signIcon);
        headerText = view.findViewById(R.id.header);
        subtitleText = view.findViewById(R.id.sub_title);
        bodyText = view.findViewById(R.id.bodyText);
        scrollView = view.findViewById(R.id.bounceScroll);

        planetInfoButton = view.findViewById(R.id.planetInfoButton);
        signInfoButton = view.findViewById(R.id.signInfoButton);

        planetInfoButton.setOnClickListener(this::onPlanetLearnClicked);
        signInfoButton.setOnClickListener(this::onSignLearnClicked);

        // ORs the layout flags into the current visibility so flags already set on the decor view
        // are kept.
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.appDark)); // set status bar color

        // lay out behind the status bar with a stable layout
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow()
                .getDecorView().getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Defaults to 0 on first display; showLearnPopup writes the current index here so it
        // survives view recreation.
        index = args.getInt("index",0);

        ArrayList<String> jArrString = args.getStringArrayList("jsonArrary");

        //builder the planets array list used to display all the aspects or letter planets
        try {
            // The views found above must already be bound, because updateView runs inside this
            // block.
            planets = new ArrayList<>();

            // A missing list throws from requireNonNull and lands in the outer catch, leaving
            // planets empty and nothing bound. A single malformed entry is logged and skipped, so
            // planets can be shorter than jArrString.
            for(int i = 0; i<Objects.requireNonNull(jArrString).size(); i++) {
                try {
                    PlanetValue jPlanet = new PlanetValue(jArrString.get(i));
                    planets.add(jPlanet);
                } catch (Exception e) {
                    AppUtils.logError(SharedData.getInstance().persistence.context, "MultiPlanetInterpretationsViewer",
                            "Exception building JsonPlanetValue", AppUtils.stackTraceToString(e), null);
                }
            }
            //display the first planet interp
            updateView();
        }
        catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "MultiPlanetInterpretationsViewer",
                    "Exception building planets array", AppUtils.stackTraceToString(e), null);
        }

        RelativeLayout arrowLayout = view.findViewById(R.id.arrowLayout);

        // The arrows only show when there is more than one planet to step through.
        if(planets != null && planets.size()>1) {
            arrowLayout.setVisibility(View.VISIBLE);
            //set the listener for the right arrow
            ImageView rightArrowIcon = view.findViewById(R.id.rightArrowIcon);
            rightArrowIcon.setOnClickListener(this::showNextPlanet);

            //set the listener for the left arrow
            ImageView leftArrowIcon = view.findViewById(R.id.leftArrowIcon);
            leftArrowIcon.setOnClickListener(this::showPreviousPlanet);
        }
        else
            arrowLayout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        //hide the appList
        RelativeLayout appListRL = requireActivity().findViewById(R.id.appListRL);
        // Runs on every resume, so the list stays hidden when returning from another screen.
        appListRL.setVisibility(View.GONE);
    }

}
