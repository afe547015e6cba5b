/*
 * Builds the Learn menu, a column of topic rows, and opens a detail screen for the row tapped.
 * onCreateView loads the glossary JSON from a raw resource into glossaryJson, fills each row's
 * label and attaches its click handler. Each handler except the intro looks up its topic's array
 * in glossaryJson by key. It passes the array as JSON text in a Bundle to a sign, planet or list
 * fragment, which AppUtils.startFragment shows. Handlers use context and glossaryJson, so they
 * depend on onCreateView having run first.
 */
package app.current;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import app.chart2.AppUtils;
import app.chart2.ResultListener;
import app.learn.LearnDefinitionFragment;
import app.learn.LearnListFragment;
import app.learn.PlanetLearnFragment;
import app.learn.SignLearnFragment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LearnFragment extends Fragment {


    private ResultListener listener;
    private Context context;

    /**
     * The whole glossary, keyed by topic name, parsed in onCreateView. It stays null if the raw
     * resource fails to load; every handler's getJSONArray call then throws a
     * NullPointerException, which its empty catch absorbs.
     */
    private JSONObject glossaryJson;
    /**
     * Holds the topic array fetched by the most recent click handler. Each handler first resets it
     * to a new empty array, so a missing key or a null glossary sends "[]" to the next screen
     * rather than a previous topic's entries.
     */
    private JSONArray jsonArray;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment.
     */
    public static LearnFragment newInstance() {
        // No arguments are set here; everything the screen shows is read in onCreateView.
        LearnFragment fragment = new LearnFragment();
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast fails at attach time if the host does not implement ResultListener and is
        // rethrown with the host's description. onCreateView can then call listener without a null
        // check.
        try{
            listener = ((ResultListener)context);
        } catch (ClassCastException castException) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs once per fragment instance, not on each view re-creation.
        AppUtils.addUsageCount(5);

    }

    @SuppressLint({"NonConstantResourceId", "SetTextI18n"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // listener is set by onAttach, which always runs before onCreateView, so the launch report
        // cannot hit a null listener.
        listener.onResult("Learn", "Launching");

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_learn, container, false);
        this.context = getActivity();

        // A black status bar plus LAYOUT_STABLE and LAYOUT_FULLSCREEN lets the layout draw under
        // the status bar; the current UI flags are OR-ed in so they are kept. The top margins set
        // near the end push the content back below the bar.
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.colorBlack));

        requireActivity().getWindow().getDecorView().setSystemUiVisibility(
                requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // Reads the raw resource in one read into a buffer sized by available() and decodes it
            // with the platform default charset. On any failure it logs the error and dispatches a
            // back press. The method still goes on to build the rows, with glossaryJson left null.
            try (InputStream inputStream = context.getResources().openRawResource(R.raw.glossary_json)) {
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                String json = new String(buffer);
                glossaryJson = new JSONObject(json);
                JSONArray sublearnJsonArray = glossaryJson.names();
                List<String> sublearnList = new ArrayList<>();
                for (int i = 0; i < sublearnJsonArray.length(); i++) {
                    sublearnList.add(i, sublearnJsonArray.get(i).toString());
                }
            } catch (Exception e) {
                AppUtils.logError(context, "Learn", "Error with: (R.raw.glossary_json Error", AppUtils.stackTraceToString(e),null);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }

        // Every topic row shares one row layout and is found by its own id, so looking up
        // learn_static_row_text inside each row returns that row's own TextView.
        LinearLayoutCompat learnIntroTopic = view.findViewById(R.id.sub_learn_intro);
        TextView learnIntroTextView = learnIntroTopic.findViewById(R.id.learn_static_row_text);
        // The intro row uses a fixed string resource. Its handler opens the definition screen for
        // the key learn_intro, not a glossary array.
        learnIntroTextView.setText(context.getResources().getString(R.string.learn_intro));
        learnIntroTopic.setVisibility(View.VISIBLE);
        learnIntroTopic.setOnClickListener(this::openLearnIntro);

        LinearLayoutCompat elementModesTopic = view.findViewById(R.id.sub_elements_modes);
        TextView elementsModesTextView = elementModesTopic.findViewById(R.id.learn_static_row_text);
        // The row label is a string resource found by name through AppUtils.getStringResourceId.
        // The same text is also the glossary key its handler opens, so a topic needs both a string
        // and a glossary entry under one name.
        elementsModesTextView.setText(context.getResources().getString(AppUtils.getStringResourceId(context, "elements_modes")));
        elementModesTopic.setVisibility(View.VISIBLE);
        elementModesTopic.setOnClickListener(this::openElementsModes);

        LinearLayoutCompat signsTopic = view.findViewById(R.id.sub_signs);
        TextView signsTextView = signsTopic.findViewById(R.id.learn_static_row_text);
        signsTextView.setText(context.getResources().getString(AppUtils.getStringResourceId(context, "signs")));
        signsTopic.setVisibility(View.VISIBLE);
        signsTopic.setOnClickListener(this::openSigns);

        LinearLayoutCompat planetaryBodiesTopic = view.findViewById(R.id.sub_planetary_bodies);
        TextView planetaryBodiesTextView = planetaryBodiesTopic.findViewById(R.id.learn_static_row_text);
        planetaryBodiesTextView.setText(context.getResources().getString(AppUtils.getStringResourceId(context, "planetary_bodies")));
        planetaryBodiesTopic.setVisibility(View.VISIBLE);
        planetaryBodiesTopic.setOnClickListener(this::openPlanetaryBodies);

        LinearLayoutCompat housesTopic = view.findViewById(R.id.sub_houses);
        TextView housesTextView = housesTopic.findViewById(R.id.learn_static_row_text);
        housesTextView.setText(context.getResources().getString(AppUtils.getStringResourceId(context, "houses")));
        housesTopic.setVisibility(View.VISIBLE);
        housesTopic.setOnClickListener(this::openHouses);

        LinearLayoutCompat aspectsTopic = view.findViewById(R.id.sub_aspects);
        TextView aspectsTextView = aspectsTopic.findViewById(R.id.learn_static_row_text);
        aspectsTextView.setText(context.getResources().getString(AppUtils.getStringResourceId(context, "aspects")));
        aspectsTopic.setVisibility(View.VISIBLE);
        aspectsTopic.setOnClickListener(this::openAspects);

        LinearLayoutCompat moonPhasesTopic = view.findViewById(R.id.sub_moon_phases);
        TextView moonPhasesTextView = moonPhasesTopic.findViewById(R.id.learn_static_row_text);
        moonPhasesTextView.setText(context.getResources().getString(AppUtils.getStringResourceId(context, "moon_phases")));
        moonPhasesTopic.setVisibility(View.VISIBLE);
        moonPhasesTopic.setOnClickListener(this::openMoonPhases);

        LinearLayoutCompat apparentMotionTopic = view.findViewById(R.id.sub_apparent_motion);
        TextView apparentMotionTextView = apparentMotionTopic.findViewById(R.id.learn_static_row_text);
        apparentMotionTextView.setText(context.getResources().getString(AppUtils.getStringResourceId(context, "apparent_motion")));
        apparentMotionTopic.setVisibility(View.VISIBLE);
        apparentMotionTopic.setOnClickListener(this::openApparentMotion);

        LinearLayoutCompat generalTermsTopic = view.findViewById(R.id.sub_general_terms);
        TextView generalTermsTextView = generalTermsTopic.findViewById(R.id.learn_static_row_text);
        generalTermsTextView.setText(context.getResources().getString(AppUtils.getStringResourceId(context, "general_terms")));
        generalTermsTopic.setVisibility(View.VISIBLE);
        generalTermsTopic.setOnClickListener(this::openGeneralTerms);

        int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());
        // add the height so there is no overlapping the status bar
        RelativeLayout.LayoutParams headerLayoutParams = (RelativeLayout.LayoutParams) view.findViewById(R.id.title_texts).getLayoutParams();
        headerLayoutParams.topMargin = statusBarHeight;
        // The intro row gets the same top offset as the header. Both layout params are changed in
        // place before the view is returned and laid out.
        LinearLayoutCompat.LayoutParams introLayoutParams = (LinearLayoutCompat.LayoutParams) learnIntroTopic.getLayoutParams();
        introLayoutParams.topMargin = statusBarHeight;

        return view;
    }

    private void openLearnIntro(View view) {
        String barText = "";
        // The bundle built below replaces any arguments newInstance may have attached. The screen
        // therefore receives learnKey, index, barText and signDefinitions from this bundle.
        Fragment learnIntroFragment = LearnDefinitionFragment.newInstance("", "", false, 0);
        Bundle args = new Bundle();
        List<String> learnKey = new ArrayList<>();
        learnKey.add(0, "learn_intro");
        // put list followed by index
        args.putStringArrayList("learnKey", (ArrayList<String>)learnKey);
        // Index 0 points at the only entry in learnKey, learn_intro.
        int index = 0;
        args.putInt("index", index);
        args.putString("barText", barText);
        args.putBoolean("signDefinitions", false);
        learnIntroFragment.setArguments(args);
        AppUtils.startFragment(context, "learnDef", learnIntroFragment);
    }

    private void openElementsModes(View view) {
        openSubLearn("elements_modes");
    }

    private void openSigns(View view) {
        String description = "signs";
        // Signs open their own screen, which gets only the topic array as JSON text under the key
        // jsonArrary, with no bar text or description.
        Fragment planetLearnFragment = SignLearnFragment.newInstance();
        try{
            jsonArray = new JSONArray();
            jsonArray = glossaryJson.getJSONArray(description);
        } catch (Exception e) {
        }

        Bundle args = new Bundle();
        args.putString("jsonArrary", jsonArray.toString());
        planetLearnFragment.setArguments(args);
        AppUtils.startFragment(context, "subLearn", planetLearnFragment);

    }

    private void openPlanetaryBodies(View view) {
        String description = "planetary_bodies";
        // This works like openSigns, but the screen also gets the raw key planetary_bodies as
        // description, not the localized label that openSubLearn passes.
        Fragment planetLearnFragment = PlanetLearnFragment.newInstance();
        try{
            jsonArray = new JSONArray();
            jsonArray = glossaryJson.getJSONArray(description);
        } catch (Exception e) {
        }

        Bundle args = new Bundle();
        args.putString("jsonArrary", jsonArray.toString());
        args.putString("description", description);
        planetLearnFragment.setArguments(args);
        AppUtils.startFragment(context, "subLearn", planetLearnFragment);
    }

    private void openHouses(View view) {
        openSubLearn("houses");
    }

    private void openAspects(View view) {
        openSubLearn("aspects");
    }

    private void openMoonPhases(View view) {
        openSubLearn("moon_phases");
    }

    private void openApparentMotion(View view) {
        openSubLearn("apparent_motion");
    }

    private void openGeneralTerms(View view) {
        openSubLearn("general_terms");
    }

    /**
     * Shared path for list-style topics: description is both the string resource name for the
     * title and the glossary key. For example, "houses" gives the title from the string named
     * houses and the array glossaryJson["houses"], with alphabetize true. Only elements_modes sets
     * alphabetize false.
     */
    private void openSubLearn(String description) {

        String barText = context.getResources().getString(AppUtils.getStringResourceId(context, description));
        boolean alphabetize = true;
        if (description.equals("elements_modes")) alphabetize = false;
        try{
            jsonArray = new JSONArray();
            jsonArray = glossaryJson.getJSONArray(description);
        } catch (Exception e) {
        }

        // barText goes to newInstance and also into the bundle as description. The bundle set next
        // replaces any arguments newInstance attached.
        Fragment list = LearnListFragment.newInstance(barText);
        Bundle args = new Bundle();
        args.putString("jsonArrary", jsonArray.toString());
        args.putString("description", barText);
        args.putBoolean("signDefinitions",false);
        args.putBoolean("alphabetize",alphabetize);
        list.setArguments(args);
        AppUtils.startFragment(context, "subLearn", list);
    }


    @Override
    public void onResume() {
        // This restores the main background and shows the host container on every resume,
        // including a return from a topic screen. It needs the host to be MainActivity and uses
        // the context stored by onCreateView, which runs before onResume.
        super.onResume();
        ((MainActivity)requireActivity()).setBackgroundImage(ContextCompat.getDrawable(context, R.drawable.main_background));

        // make main container visible again
        RelativeLayout rl = requireActivity().findViewById(R.id.main_data_view_container);
        rl.setVisibility(View.VISIBLE);

    }

}
