/*
 * Shows a swipeable set of intro pages with two entry buttons, and creates an anonymous server
 * session when none is stored. onCreateView fills the page lists, wires the pager and indicator,
 * then calls requestAnonymousLogin, which sends a createUser request when no session id exists.
 * The reply arrives on responseHandler, which writes global settings, default chart settings and
 * session credentials into the shared persistence object. The profile button starts a profile
 * activity. The login button opens a login dialog whose result comes back through onActivityResult
 * to the host listener. Each button, and the automatic request, checks connectivity first and
 * shows the same alert when offline.
 */
package app.current;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.transition.Fade;
import androidx.viewpager2.widget.ViewPager2;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.OnBoardLoginRestoreSynchronize.CreateProfileNameActivity;
import com.calranex.timepassages.R;

import app.chart2.AppUtils;
import app.chart2.HttpRequestTask;
import app.chart2.MessageDialog;
import app.chart2.ResultListener;
import app.model.ServerUrls;
import app.onboarding.FeatureListAdapter;
import app.onboarding.NewUserLoginFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator3;

import org.json.JSONObject;

public class OnBoardingFragment extends Fragment {

    private Context context;
    ViewPager2 pager;
    private ResultListener listener;
    private SharedData sharedData;
    /**
     * Used as the log tag, as the callerId given to the login dialog, and as the key reported to
     * the host listener after a successful login.
     */
    private final String tag = "OnBoardingNewUserTutorial";
    /**
     * Read from the arguments in onCreateView, defaulting to mainActivity, and written back in
     * onPause.
     */
    private String callerId;

    AppCompatButton profileButton;
    AppCompatButton loginButton;

    /**
     * Four parallel lists: index i in each holds one page's title, subtitle, body and image.
     * addPage is the only writer and appends to all four, so they always have the same length.
     */
    private final List<String> titles = new ArrayList<>();
    private final List<String> subtitles =  new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    private final List<Integer> images = new ArrayList<>();

    /**
     * Fragments are re-created through this no-argument constructor, so state must come from
     * arguments, not constructor parameters.
     */
    public OnBoardingFragment() {
        // Required empty public constructor
    }

    private void addPage(String title, String subtitle, String body , Integer image) {
        titles.add(title);
        subtitles.add(subtitle);
        bodies.add(body);
        images.add(image);
    }



    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast fails at attach time if the host does not implement ResultListener;
        // onActivityResult relies on listener being set.
        try{
            listener = ((ResultListener) context);
        } catch (ClassCastException castException) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Handles the response after the HttpRequest retrieves the created user data.
     * It takes the JSON returned and assigns it to the user SharedData.
     */
    @SuppressLint("HandlerLeak")
    private final Handler responseHandler = new Handler(msg -> {
        // The message bundle carries the request code under httpRequest, the body under
        // httpResponse and the sent parameters under TPParams. The only request shown that targets
        // this handler is sent from onCreateView, after context and sharedData are set, even
        // though this field is built with the instance.
        int type = msg.getData().getInt("httpRequest");
        String result = msg.getData().getString("httpResponse");
        String parameters = msg.getData().getString("TPParams");
        // An empty or missing body is logged and shown as a generic error. Every branch returns
        // true, marking the message handled.
        if (result == null || result.equals("")) {
            AppUtils.logError(context, tag, "anonymousLoginHandler", "Null response, login:\nResult: " + result + "\nParameters:" + parameters, null);
            AppUtils.showToast(context.getResources().getString(R.string.unknown_error));
            return true;
        }
        JSONObject resultJson;
        try {
            resultJson = new JSONObject(result);
            // Accepts a reply only when the server status is 0 and the request code is 101, the
            // code requestAnonymousLogin sends.
            if ((resultJson.getInt("status") != 0) || (type != 101)) {
                AppUtils.logError(context, tag, "anonymousLoginHandler", "BAD RESPONSE, create user:\nResults :" + result + "\nParameters: " + parameters, null);
                AppUtils.showToast(context.getResources().getString(R.string.unknown_error));
                return true;
            }
            // create global settings json
            AppUtils.applyGlobalSettingsJson(context, resultJson);
            // createDefaultChartSettings runs after applyGlobalSettingsJson, so the default chart
            // string is built from whatever the persistence flags hold at that point.
            sharedData.persistence.settingsTimeStamp = -1;
            // create a default astro chart settings
            createDefaultChartSettings();

            // force a sync flag
            sharedData.persistence.chartsLastSynch = 0;
            // parse and save the session data
            JSONObject valuesJson = resultJson.getJSONObject("value");
            // customer_id, session_password and session_id must all be present in value. getString
            // throws on a missing key, which jumps to the catch and skips saveSettings below,
            // although onPause still saves persistence later.
            sharedData.persistence.customerId = valuesJson.getString("customer_id");
            sharedData.persistence.sessionPassword = valuesJson.getString("session_password");
            sharedData.persistence.sessionId = valuesJson.getString("session_id");
            // This persists every field set above in one step. With sessionId now non-null, later
            // calls to requestAnonymousLogin send no further createUser request.
            sharedData.persistence.saveSettings();
        } catch (Exception ex) {
            AppUtils.logError(context, tag, "anonymousLoginHandler", "JSON error parsing login: " + result + " Error;" + AppUtils.stackTraceToString(ex), null);
            AppUtils.showToast(context.getResources().getString(R.string.unknown_error));
        }
        return true;
    });

    /**
     * Both alert buttons, try again included, only dismiss the dialog; neither repeats the network
     * action.
     */
    private static void onAlertPositive(MessageDialog alert, View view) {
        alert.dismiss();
    }

    private static void onAlertNegative(MessageDialog alert, View view)  {
        alert.dismiss();
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private void onProfileClick(View view) {
        // Profile creation starts only when connected, and fade animations are applied to the
        // switch to the new activity.
        boolean isOnline = AppUtils.isNetworkConnected(context);
        if (isOnline) {
            Intent intent = new Intent(getActivity(), CreateProfileNameActivity.class);
            startActivity(intent);
            requireActivity().overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        } else {
            showNetworkAlert();
        }
    }

    /**
     * Connectivity is checked here and again inside showLoginPopup.
     */
    private void onLoginClick(View view) {
        boolean isOnline = AppUtils.isNetworkConnected(context);
        if (isOnline) {
            showLoginPopup();
        } else {
            showNetworkAlert();
        }
    }

    /**
     * This method alerts the user they have no network and the app requires
     * a network connection
     */
    private void showNetworkAlert() {
        try {
            // The alert has no body text (null) and uses try_again and cancel as button labels.
            // Listeners are attached after show. Any exception while building or showing it is
            // logged, and no alert appears.
            MessageDialog alert = MessageDialog.newInstanceWithColors(
                    requireActivity().getResources().getString(R.string.no_network),
                    null,
                    requireActivity().getResources().getString(R.string.try_again),
                    requireActivity().getResources().getString(R.string.cancel),
                    R.color.colorChat,
                    R.color.colorWhiteMuch
            );
            alert.show(getParentFragmentManager(), MessageDialog.TAG);
            alert.setPositiveListener(view -> onAlertPositive(alert, view));
            alert.setNegativeListener(view -> onAlertNegative(alert, view));
        } catch (Exception ex) {
            AppUtils.logError(context, tag, "No network, onboarding", "Exception building Alert:" + AppUtils.stackTraceToString(ex), null);
        }
    }

    /**
     * Page texts are literal strings, not string resources, so they are not localized.
     */
    private void populatePages() {
        addPage("TIMEPASSAGES 3.0",
                "WELCOME TO", "The astrology app that helps astrologers of all\n" +
                        "levels learn, practice, and follow\n" +
                        "along with Astrology!",
                R.drawable.logo_sun_vegas_girl);
        addPage("PERSONALIZED ASTROLOGY\nFOR YOU AND YOUR FRIENDS",
                "\n", "Learn all about your Birth Chart and\n" +
                        "Daily Horoscope with insights written \n" +
                        "by real astrologers - not AI.",
                R.drawable.future);
        addPage("THE MOST CURRENT AND\nACCURATE ASTROLOGY",
                "\n", "Follow along with the Current\n" +
                        "Astrology, Moon Phases, and\n" +
                        "Mercury Retrogrades.",
                R.drawable.stonehenge_full);
        addPage("COMPARE CHARTS WITH\nFRIENDS & LOVERS",
                "\n", "Find out your potentials in romance,\n" +
                        "money, communication,\n" +
                        "and more.",
                R.drawable.friends);
    }


    /**
     * Builds one JSON object with a snake_case key for each persistence chart field and stores its
     * text in defaultChartSettingsString. If building fails, the error is logged and the stored
     * string keeps its previous value.
     */
    private void createDefaultChartSettings() {
        // create a default astro chart settings
        try {
            JSONObject chartSettingsObject = new JSONObject();

            chartSettingsObject.put("house_cusp_margin", sharedData.persistence.defaultHouseCuspMargin);
            chartSettingsObject.put("other_centaurs", sharedData.persistence.otherCentaursFlag);
            chartSettingsObject.put("major_asteroids", sharedData.persistence.majorAsteroidsFlag);
            chartSettingsObject.put("eris_tnos", sharedData.persistence.erisTNOFlag);
            chartSettingsObject.put("smaller_tnos", sharedData.persistence.includeSmallerTNOs);
            chartSettingsObject.put("lilith_vertex", sharedData.persistence.lilithVertexFlag);
            chartSettingsObject.put("day_night_formula", sharedData.persistence.dayNightFormulaFlag);
            chartSettingsObject.put("mean_node", sharedData.persistence.meanNodeFlag);
            chartSettingsObject.put("minor_aspects", sharedData.persistence.minorAspectsFlag);

            chartSettingsObject.put("one_degree_only", sharedData.persistence.oneDegreeOnlyFlag);
            chartSettingsObject.put("include_lunar_nodes", sharedData.persistence.includeLunarFlag);
            chartSettingsObject.put("include_asteroids", sharedData.persistence.includeAsteroidsFlag);
            chartSettingsObject.put("include_centaurs", sharedData.persistence.includeCentaursFlag);
            chartSettingsObject.put("include_eris_tnos", sharedData.persistence.includeErisTNOsFlag);
            chartSettingsObject.put("show_aspect_lines", sharedData.persistence.showAspectLines);
            chartSettingsObject.put("draw_thin_aspects", sharedData.persistence.drawThinAspects);
            chartSettingsObject.put("aspect_lines_to_biwheel", sharedData.persistence.aspectLinesToBiWheel);
            chartSettingsObject.put("include_eris", sharedData.persistence.includeEris);
            chartSettingsObject.put("include_makemake", sharedData.persistence.includeMakemake);
            chartSettingsObject.put("include_haumea", sharedData.persistence.includeHaumea);
            chartSettingsObject.put("include_sedna", sharedData.persistence.includeSedna);
            chartSettingsObject.put("include_chiron", sharedData.persistence.includeChiron);
            chartSettingsObject.put("default_house_calc", sharedData.persistence.defaultHousecalc);

            sharedData.persistence.defaultChartSettingsString = chartSettingsObject.toString();
        } catch (Exception ex) {
            AppUtils.logError(context, tag, "Exception building default chart settings String", AppUtils.stackTraceToString(ex), null);
        }
    }


    /**
     * Runs on every view creation but sends only while no session id is stored; when offline it
     * shows the network alert instead.
     */
    private void requestAnonymousLogin() {
        if (sharedData.persistence.sessionId == null) {
            boolean isOnline = AppUtils.isNetworkConnected(context);
                if (isOnline) {
                    HashMap<String, String> postParams = new HashMap<>();
                    try {
                        JSONObject requestObject = new JSONObject();
                        requestObject.put("request", "createUser");
                        requestObject.put("client_type_id", "android");
                        requestObject.put("user_domain", "calranex");
                        requestObject.put("is_anonymous", true);

                        postParams.put("request_json", requestObject.toString());
                        String progressMessage = context.getResources().getString(R.string.creating_login_message);
                        // Request code 101 is the value responseHandler checks before accepting
                        // the reply. The POST body holds the request JSON under request_json, sent
                        // to ServerUrls.createUserUrl.
                        new HttpRequestTask(context, postParams, 101, responseHandler, false, progressMessage)
                                .execute(new String[]{ServerUrls.createUserUrl});
                    } catch (Exception ex) {
                        AppUtils.logError(context, tag, "Exception building request", AppUtils.stackTraceToString(ex), null);
                    }
                } else {
                    showNetworkAlert();
                }
            }
    }

    private void showLoginPopup() {
        boolean isOnline = AppUtils.isNetworkConnected(requireActivity());
        if (isOnline) {
            NewUserLoginFragment loginPopup = new NewUserLoginFragment();
            loginPopup.setEnterTransition(new Fade(Fade.IN));
            loginPopup.setExitTransition(new Fade(Fade.OUT));
            // Sets the activity window's enter transition duration to 8000 ms. This is separate
            // from the dialog's own Fade transitions set above.
            requireActivity().getWindow().getEnterTransition().setDuration(8000);
            Bundle args = new Bundle();
            args.putString("callerId", tag);
            loginPopup.setArguments(args);
            loginPopup.setShowCloseButton(false);
            // Request code 100 routes the dialog's result to this fragment's onActivityResult.
            loginPopup.setTargetFragment(this, 100);
            loginPopup.show(requireActivity().getSupportFragmentManager(),"loginPopup");
        } else {
            showNetworkAlert();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Only RESULT_OK is acted on: request codes 100 (the login dialog) and 120 both report
            // success to the host with this fragment's tag. Other request codes are logged, and
            // results that are not OK are ignored.
            super.onActivityResult(requestCode, resultCode, data);
            // validate possible results and dispatch
            if (resultCode == Activity.RESULT_OK) {
                  if ((requestCode == 100) || (requestCode == 120)) {
                      // returning from login popup
                      listener.onResult(tag, " ");
                  } else {
                    AppUtils.logError(requireActivity(), tag, "Invalid onActivityResultcode" + resultCode, null, null);
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(requireActivity(), tag, " onActivityResult exception", AppUtils.stackTraceToString(ex), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_onboarding, container, false);
        context = getActivity();
        sharedData = SharedData.getInstance();

        if (getArguments() != null) {
            callerId = getArguments().getString("callerId");
        } else {
            callerId = "mainActivity";
        }

        pager = v.findViewById(R.id.viewpager);
        // Each call appends four pages to the same field lists, so they are filled once; a view
        // made again keeps them. The adapter shows however many entries the lists hold.
        if (titles.isEmpty()) {
            populatePages();
        }
        // The adapter shows one page per entry in the four lists.
        FeatureListAdapter adapter = new FeatureListAdapter(titles, subtitles, bodies, images);
        pager.setAdapter(adapter);
        pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        CircleIndicator3 indicator3 = v.findViewById(R.id.indicator);
        indicator3.setViewPager(pager);



        profileButton = v.findViewById(R.id.profile_button);
        profileButton.setOnClickListener(this::onProfileClick);

        loginButton = v.findViewById(R.id.login_button);
        loginButton.setOnClickListener(this::onLoginClick);

        // The anonymous session is requested each time the view is built, once the buttons are
        // wired.
        requestAnonymousLogin();

        return v;
    }

    @Override
    public void onPause() {
        // Saves persistence on every pause, which also stores session fields if responseHandler
        // stopped before its own saveSettings. callerId is written back into the arguments, when
        // they exist, so a re-created view reads the same value.
        super.onPause();
        sharedData.persistence.saveSettings();
        if (getArguments() != null) {
            if (callerId != null) {
                getArguments().putString("callerId", callerId);
            } else {
                getArguments().putString("callerId", "mainActivity");
            }
        }
    }
}
