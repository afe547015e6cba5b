/*
 * Shows one astrology interpretation screen, either from ready-made paragraphs passed in the
 * arguments or for a planet picked from a list of serialized planet values, whose text comes from
 * the chart database. onCreateView reads the argument bundle, reports to the host's ResultListener
 * and binds the views. It can also set up underlined Learn links for a planet and a sign, then
 * picks a display path by whether "interpArray" is present. Both paths join paragraphs through
 * formatInterpretation, and on an exception they log it and pop the back stack. The Learn links
 * open a LearnMoreSheet using planetKey or signKey, so updatePlanetLink or updateSignLink must run
 * before the matching link is tapped.
 */
package app.aspects;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calranex.timepassages.R;
import com.calranex.timepassages.Datastructures.SharedData;
import com.xw.repo.widget.BounceScrollView;

import app.model.PlanetValue;

import app.chart2.ResultListener;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;

import java.util.ArrayList;
import java.util.Objects;

import app.learn.LearnMoreSheet;

import org.json.JSONArray;

public class PlanetInterpretationFragment extends Fragment
{
    /**
     * Set to the host activity in onCreateView, so every helper that reads resources through it
     * works only after that point.
     */
    private Context context;
    private Bundle args;
    private ResultListener listener;
    /**
     * Raw list of PlanetValue objects parsed from the "jsonArrary" strings; index picks the one
     * shown.
     */
    private ArrayList interpretations;
    private int index;
    private ChartsDBHelper chartHelper;
    private ImageView leftImageView;
    private ImageView rightImageView;
    private TextView topTitleView;
    private TextView bottomTitleView;
    private TextView interpText;
    private BounceScrollView scrollView;
    private TextView planetLinkView;
    private TextView signLinkView;
    private String chartType;
    private String planet;
    private String signName;
    /**
     * Filled by updateSignLink and read by openSignLearn when the sign link is tapped.
     */
    private String signKey;
    private String planetKey;  // used for links to Learn fragment

    /**
     * Needs planet to be non-null. Lilith and Vertex get no link, and any other planet gets a
     * title made of the learn string followed by the string resource whose name is planetKey.
     */
    private void updatePlanetLink()
    {
        if (planet.equals("Lilith") || planet.equals("Vertex"))
            planetLinkView.setVisibility(View.GONE);
        else
        {
            planetLinkView.setVisibility(View.VISIBLE);
            planetKey = AppUtils.getPlanetLearnKey(planet);

            String title = context.getResources().getString(R.string.learn) +
                    context.getResources().getString(AppUtils.getStringResourceId(context, planetKey));

            planetLinkView.setText(AppUtils.underlineText(title));
        }
    }

    private void updateSignLink()
    {
        // Converts the sign name into the resource name that serves both as the link title lookup
        // and as the key handed to the Learn sheet.
        signKey = AppUtils.getSignLearnId(signName);

        String title = context.getResources().getString(R.string.learn) +
                context.getResources().getString(AppUtils.getStringResourceId(context, signKey));

        signLinkView.setText(AppUtils.underlineText(title));
    }

    /**
     * Writes the current index back into this fragment's own arguments, which onCreateView reads
     * as "index", so a rebuilt view shows the same planet after the sheet closes.
     */
    private void showLearnPopup(String key, boolean signDef)
    {
        if (getArguments() != null) {
            getArguments().putInt("index", index);
        }

        LearnMoreSheet learnDialog = new LearnMoreSheet();
        learnDialog.setCancelable(true);
        Bundle bundle = new Bundle();
        bundle.putString("learnKey", key);
        bundle.putString("barText",  context.getResources().getString(R.string.back));
        // The sign link passes true and the planet link passes false, so the sheet can tell which
        // kind of definition it shows.
        bundle.putBoolean("signDefinitions", signDef);
        learnDialog.setArguments(bundle);

        learnDialog.show(Objects.requireNonNull(requireActivity()).getSupportFragmentManager(),"popup");
    }

    /**
     * Looks up the text by chart type plus the planet's raw name, house, sign and active house. A
     * null result, or joined text that is empty or "null", shows the not-available string. The
     * three trailing newlines are appended even after an exception, which is logged before the
     * fragment pops itself off the back stack.
     */
    private SpannableStringBuilder buildInterpretation(String chartType, PlanetValue planet)
    {
        SpannableStringBuilder finalInterp = new SpannableStringBuilder();
        JSONArray jsonInterpretation = chartHelper.fetchInterpretation(chartType, planet.rawPlanet, planet.house, planet.sign, planet.activeHouse);

        try
        {
            if (jsonInterpretation == null)
                finalInterp.append(context.getResources().getString(R.string.interp_not_available));
            else
            {
                String text =  formatInterpretation(jsonInterpretation) ;
                // A single JSON null paragraph comes back from getString as the text null, so it
                // is treated like a missing interpretation.
                if (text.equals("null") || text.equals(""))
                    finalInterp.append(context.getResources().getString(R.string.interp_not_available));
                else
                    finalInterp.append(text);
            }
        } catch (Exception e)
        {
            AppUtils.logError(getActivity(), "SinglePlanetInterpretationViewer",
                                "Exception displaying planet interpretation",
                                AppUtils.stackTraceToString(e), null);
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignored){}
        }

        finalInterp.append("\n\n\n");
        return finalInterp;
    }

    private String formatInterpretation(JSONArray jsonArray )
    {
        /*---------------------------------------------------------------------------------------
            Joins the paragraphs of an interpretation, separated by blank lines.
         ----------------------------------------------------------------------------------------*/
        StringBuilder strBuilder = new StringBuilder();

        try
        {
            // An empty array makes getString(0) throw, and the catch below logs it and returns an
            // empty string. If a later element fails, the paragraphs read before it are kept, so
            // ["A","B"] yields A, a blank line, then B.
            strBuilder.append(jsonArray.getString(0));      // first paragraph

            for (int i=1; i <jsonArray.length(); i++)
            {
                String nextParagraph = jsonArray.getString(i);
                strBuilder.append("\n\n");
                strBuilder.append(nextParagraph);
            }
        }
        catch (Exception e)
        {
            AppUtils.logError(context, "SinglePlanetInterpretationViewer", "formatGeneralInterp Exception:" + AppUtils.stackTraceToString(e), jsonArray.toString(),null);
        }

        String finalStr = strBuilder.toString();
        return finalStr.replaceAll("\\r","");    // remove return chars
    }

    private void openPlanetLearn(View view)
    {
        showLearnPopup(planetKey, false);
    }

    private void openSignLearn(View view)
    {
        showLearnPopup(signKey, true);
    }

    private void clickPlanetLink(View view)
    {
          // Runs the listener set in onCreateView, which opens the planet Learn sheet, only
          // while the planet link is shown.
          if (planetLinkView.getVisibility() == View.VISIBLE)
              planetLinkView.performClick();
    }

    /**
     * Unlike clickPlanetLink this does not check visibility, because it is only attached when the
     * sign link was set up.
     */
    private void clickSignLink(View view)
    {
         signLinkView.performClick();
    }
    
    /**
     * Sends a back press through the activity dispatcher, then makes the activity's
     * relative_parent layout visible again. The cast expects that view to exist and be a
     * RelativeLayout.
     */
    private void onBackClick(View view)
    {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getOnBackPressedDispatcher().onBackPressed();
            RelativeLayout parentLayout = (RelativeLayout) activity.findViewById(R.id.relative_parent);
            parentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bundle holds only the key hi. Without further keys onCreateView shows no links, treats
     * the screen as the planet-list path, finds no "jsonArrary", logs an error and shows no text.
     */
    public static PlanetInterpretationFragment newInstance()
    {
        PlanetInterpretationFragment myFragment = new PlanetInterpretationFragment();

        Bundle args = new Bundle();
        args.putInt("hi", 0);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * LeftImage and RightImage are drawable resource names looked up at run time. TopTitle is
     * shown upper-cased or cleared, and a missing BottomTitle hides that view. The paragraphs come
     * from the interpArray string, which is parsed as a JSON array.
     */
    private void showInterpretationArray()
    {
        /* -------------------------------------------------------------------------------------
            This displays an interpretation passed in, not an array of interpretations.
           -------------------------------------------------------------------------------------*/
        try
        {
            scrollView.fullScroll(View.FOCUS_UP);
            if (args.getString("LeftImage") != null)
            {
                this.leftImageView.setImageResource(getResources().getIdentifier(args.getString("LeftImage"), "drawable", requireActivity().getPackageName() ));
            }

            if (args.getString("RightImage") != null)
            {
                this.rightImageView.setImageResource(getResources().getIdentifier(args.getString("RightImage"), "drawable", requireActivity().getPackageName() ));
            }

            String topTitle  = args.getString("TopTitle");
            if (topTitle != null)
            {
                if (getArguments() != null)
                    topTitleView.setText(Objects.requireNonNull(requireArguments().getString("TopTitle")).toUpperCase());
            }
            else  topTitleView.setText("");

            if (args.getString("BottomTitle") != null)
            {
                if (getArguments() != null)
                    bottomTitleView.setText(getArguments().getString("BottomTitle"));
            }
            else
                this.bottomTitleView.setVisibility(View.GONE);

            // This is where the interpretation starts
            String jsonArray = "";
            if (getArguments() != null)
                jsonArray = getArguments().getString("interpArray");

            // This path only runs when the key exists, so null here means the key was stored with
            // a null value.
            if (jsonArray == null)
            {
                this.interpText.setText(context.getResources().getString(R.string.interp_not_available));
                this.scrollView.fullScroll(View.FOCUS_UP);
            }
            else
            {
                // Malformed JSON throws here, and the catch below logs it and pops the fragment.
                String finalStr =  formatInterpretation(new JSONArray(jsonArray)) + "\n\n\n";
                this.interpText.setText(finalStr);
                this.scrollView.fullScroll(View.FOCUS_UP);
            }
        }
        catch (Exception e)
        {
            AppUtils.logError(getActivity(), "SinglePlanetInterpretationViewer",
                    "Exception displaying interpretations",
                    AppUtils.stackTraceToString(e), null);
            try
            {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignored){}
        }
    }

    /**
     * The list lookup sits outside the try, so an index past the end of the list is caught by the
     * caller in onCreateView rather than here. The left image is the planet glyph and the right
     * one is the symbol drawable for its sign.
     */
    private void showPlanetInterpretation()
    {
        // This is where the interpretation starts
        PlanetValue thePlanet = (PlanetValue) interpretations.get(index);
        try
        {
            this.leftImageView.setImageResource(getResources().getIdentifier(thePlanet.planetGlyphName,
                    "drawable", requireActivity().getPackageName() ));

            this.rightImageView.setImageResource(getResources().getIdentifier(
                    AppUtils.getSignSymbolName(thePlanet.sign), "drawable", requireActivity().getPackageName() ));

             // Joins the planet name, the inSign string and the sign, then upper-cases the whole
             // title.
             String topTitle = thePlanet.planetName + requireActivity().getString(R.string.inSign) +  thePlanet.sign;
            this.topTitleView.setText(topTitle.toUpperCase());

            this.bottomTitleView.setText(thePlanet.coordinates);
            this.interpText.setText(buildInterpretation(chartType, thePlanet));

            scrollView.fullScroll(View.FOCUS_UP);
        }
        catch (Exception e)
        {
            AppUtils.logError(getActivity(), "SinglePlanetInterpretationViewer",
                    "Exception displaying planet interpretation",
                    AppUtils.stackTraceToString(e), null);
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignored){}
        }
    }

    /**
     * Called only from the planet-list path of onCreateView, where interpArray is absent, so there
     * it always reaches showPlanetInterpretation.
     */
    private void showContent()
    {
        scrollView.fullScroll(View.FOCUS_UP);
        if (args.containsKey("interpArray"))
            showInterpretationArray();
        else
            showPlanetInterpretation();
    }

    /**
     * The host activity must implement ResultListener, and any other host fails at attach with a
     * ClassCastException.
     */
    @Override
    public void onAttach(@NonNull Context activity)
    {
        super.onAttach(activity);
        try { listener = (ResultListener)activity;}
        catch (ClassCastException castException)
        { throw new ClassCastException(activity + " must implement onFragmentReturn"); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_planet_in_sign, container,false);

        context = requireActivity();

        this.args =  getArguments();
        if (this.args == null)
        {
            try
            {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ignored){}
        }

        // Shared database helper that buildInterpretation queries.
        chartHelper = ChartsDBHelper.getInstance(requireActivity());
        String callerId = args.getString("callerId");
        // Tells the host this screen is showing before any view is bound, passing the caller id
        // from the arguments.
        listener.onResult("GenericPlanetInterp", callerId);
        // A missing chartType falls back to natal.
        chartType = args.getString("chartType","natal");

        this.leftImageView = view.findViewById(R.id.interpImage);
        this.rightImageView = view.findViewById(R.id.graphic);

        this.topTitleView = view.findViewById(R.id.topText);
        this.bottomTitleView = view.findViewById(R.id.middleText);

        this.interpText = view.findViewById(R.id.planetInterp);
        this.scrollView = view.findViewById(R.id.scrollView);
        this.planetLinkView = view.findViewById(R.id.planetLink);
        this.signLinkView = view.findViewById(R.id.signLink);

         View backText = view.findViewById(R.id.back_text);

        // The status bar colour is set and the layout flags let content draw under the status bar,
        // which is why the top margins are pushed down at the end of this method.
        Window w = requireActivity().getWindow();
        w.setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.light_blue_apr_10));
        w.getDecorView().setSystemUiVisibility(w.getDecorView().getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        planetLinkView.setOnClickListener (this::openPlanetLearn);
        signLinkView.setOnClickListener(this::openSignLearn);

        // Each link is shown only when its key is in the arguments. A tap on the matching image
        // then forwards to that link's click.
        if (getArguments().getBoolean("showLinks"))
        {
            if (getArguments().containsKey("planet"))
            {
                planetLinkView.setVisibility(View.VISIBLE);
                planet = getArguments().getString("planet");
                updatePlanetLink();
                leftImageView.setOnClickListener(this::clickPlanetLink);
            }
            else
                planetLinkView.setVisibility(View.GONE);

            if (getArguments().containsKey("signName")) {

                signLinkView.setVisibility(View.VISIBLE);
                signName = getArguments().getString("signName");
                updateSignLink();
                rightImageView.setOnClickListener(this::clickSignLink);
            }
            else
                signLinkView.setVisibility(View.GONE);
        }
        else
        {
            planetLinkView.setVisibility(View.GONE);
            signLinkView.setVisibility(View.GONE);
        }

        if (args.containsKey("interpArray"))
            showInterpretationArray();
        else
        {
            // need to pass in list of planets and index of current planet.
            this.index = args.getInt("index", 0);
            ArrayList<String> planetString = args.getStringArrayList("jsonArrary");
            try
            {
                this.interpretations = new ArrayList();
                // Each string is parsed by the PlanetValue constructor. A missing list or a bad
                // entry stops the loop, and the catch below logs it, leaving the text empty.
                for (int idx=0; idx < Objects.requireNonNull(planetString).size(); idx++)
                {
                    interpretations.add(new PlanetValue(planetString.get(idx)));
                }
                showContent();
            }
            catch (Exception e)
            {
                AppUtils.logError(SharedData.getInstance().persistence.context, "SinglePlanetInterpretationViewer",
                        "Exception building planets array",
                        AppUtils.stackTraceToString(e), null);
            }
        }

        backText.setOnClickListener(this::onBackClick);

        // Moves the button row and the inset down by the status bar height so they sit below the
        // status bar that the layout flags let content overlap. The params are changed before the
        // view is first laid out, so the new margins apply.
        int statusBarHt = AppUtils.getStatusBarHeight(requireActivity());
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.buttons).getLayoutParams();
        rParams.topMargin = statusBarHt;

        LinearLayoutCompat.LayoutParams lParams = (LinearLayoutCompat.LayoutParams) view.findViewById(R.id.inset).getLayoutParams();
        lParams.topMargin = statusBarHt;

        return view;
    }
}
