/*
 * Hosts a three-page pager of chart, planets and aspects for one stored chart, found by the
 * chartId argument, with a header whose title, info sheet and share text depend on the chart type.
 * onViewCreated loads the chart, starts a background interpretation load, binds the tab views and
 * picks the starting page from the "type" argument. selectTab moves the indicator and the pager
 * together and records selectedTab. navigateBack and the tab click handlers read selectedTab to
 * decide whether to pop a page's child fragment or this whole fragment. The share and settings
 * buttons use the loaded chart, and a settings result with request code 7 writes changed settings
 * back through the repository and flags dependent charts.
 */
package app.chart;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.aspects.ChartSettingsFragment;
import app.aspects.IconPickerDialog;
import app.aspects.InfoSheetFragment;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.InterpretationLoader;
import app.chart2.ResultListener;

import app.model.AppSettings;
import app.model.ChartStructure;
import app.model.ChartSummary;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Displays chart details for an open chart with chart, planets and aspects tabs
 */
public class ChartDetailsFragment extends Fragment {

    /**
     * Tag passed to AppUtils.logError for every error this class logs.
     */
    private final String logTag = "ChartGraphPlanetAspects";
    /**
     * Database helper set in onViewCreated, and only when the activity is present; the composite
     * title, buildShareHtml and onActivityResult all read it.
     */
    private ChartsDBHelper repository;
    /**
     * Chart loaded by id in onViewCreated; the title, share, settings and result code all read it,
     * so they depend on that lookup having returned a chart.
     */
    private ChartStructure chart;
    /**
     * Host activity captured in onViewCreated and used for resources, toasts, logging and the
     * share intent.
     */
    private Context context;
    /**
     * Chart type from the arguments, defaulting to natal; it selects the title layout and the info
     * sheet text, and composite turns off location text.
     */
    private String chartType;
    /**
     * Host activity cast in onAttach; it is told through onResult once the chart has loaded.
     */
    private ResultListener listener;

    /**
     * Holds the three pages; which one is shown is mirrored in selectedTab by selectTab.
     */
    private ViewPager2 pager;
    /**
     * Creates the pages and keeps the planets and aspects instances, which navigateBack and the
     * tab handlers ask to pop their child fragments.
     */
    private ChartPagerAdapter adapter;
    /**
     * Underline that selectTab resizes to the chosen tab's text width and slides under it.
     */
    private View tabIndicator;
    private TextView chartTab;
    private TextView planetsTab;
    private TextView aspectsTab;
    private int selectedTab = -1; // index of the selected tab, -1 until set

    /**
     * Empty public constructor so the framework can recreate the fragment; all settings come from
     * the arguments bundle.
     */
    public ChartDetailsFragment() {

    }

    /**
     * Factory method to create this fragment with an empty chart id on the first tab
     *
     * @return ChartDetailsFragment instance
     */
    public static ChartDetailsFragment newInstance() {

        ChartDetailsFragment fragment = new ChartDetailsFragment();
        Bundle args = new Bundle();
        args.putString("chartId", "");
        args.putInt("index", 0);
        // onViewCreated reads "type" as the starting tab, so 0 opens the chart page.
        args.putInt("type", 0);  // initialise to first tab
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the layout and wires the five header buttons; the pager and the tabs are bound
        // later, in onViewCreated.
        final View rootView = inflater.inflate(R.layout.chart_details, container, false);

        rootView.findViewById(R.id.backButton).setOnClickListener(this::onBackClick);
        rootView.findViewById(R.id.infoButton).setOnClickListener(this::onInfoClick);
        rootView.findViewById(R.id.popupBtn).setOnClickListener(this::onPopupClick);
        rootView.findViewById(R.id.shareButton).setOnClickListener(this::onShareClick);
        rootView.findViewById(R.id.settingsButton).setOnClickListener(this::onSettingsClick);

        // The title bar is pushed down by the status-bar height because onViewCreated lays content
        // out under the status bar; the cast assumes title_container sits in a LinearLayout.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootView.findViewById(R.id.title_container).getLayoutParams();
        lp.topMargin = AppUtils.getStatusBarHeight(requireActivity());

        return rootView;
    }

    /**
     * Builds the pager, reads the arguments, loads the chart, and sets the title and the starting
     * tab. With no arguments, or when no chart matches the id, it calls popBackStack() and returns early. In
     * that case the tab views and tabIndicator are never bound.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The host activity becomes the context that the rest of the class uses for resources and
        // logging.
        context = getActivity();
        // The adapter reads page settings from the same arguments bundle, and it is built before
        // the null check below.
        adapter = new ChartPagerAdapter(this, getArguments());
        pager = view.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Swiping is off, so pages change only through the tabs, selectTab or setCurrentItem.
        pager.setUserInputEnabled(false);

        // hide the activity's card view buttons below this fragment
        RelativeLayout rl = requireActivity().findViewById(R.id.card_view_buttons);
        // Hidden here and shown again on every exit: both early returns below and navigateBack.
        rl.setVisibility(View.GONE);

        if ( context != null ) {
            repository = ChartsDBHelper.getInstance(context);
        }

        Bundle args = getArguments();

        // Without arguments there is no chart id, so the buttons are restored and the fragment
        // removes itself.
        if (args == null) {
            rl.setVisibility(View.VISIBLE);
            try {
                requireActivity().getSupportFragmentManager().popBackStack();  //remove this fragment from view and from backstack
            } catch (Exception ex) {
                // ignored
            }

            return;
        }
        else {

            // The caller id is only handed back through listener.onResult below.
            String callerId = args.getString("callerId");

            chartType = args.getString("chartType", "natal");

            String chartId = args.getString("chartId");
            // Starting tab: 1 opens planets, 2 opens aspects, and any other value opens the chart.
            selectedTab  = args.getInt("type");
            requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));

            int uiVisibility = requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility();
            // Adds the stable and layout-fullscreen flags to the current ones, so content is drawn
            // under the now-coloured status bar; the margin set in onCreateView keeps the title
            // clear of it.
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(uiVisibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // A null result takes the else branch at the end, which restores the buttons and pops
            // this fragment.
            chart = ChartsDBHelper.getInstance(context).getGeneralChart(chartId);

            if (chart != null) {
                // A chart without JSON is still displayed, but a toast is raised and no
                // interpretations are loaded.
                if(chart.json == null) {
                    AppUtils.showToast(context.getResources().getString(R.string.errChartNotFound3));
                }
                else {
                    // load interpretations in the background
                    InterpretationLoader interpretationLoader = new InterpretationLoader(context, chart.chartType, chart);
                    // Runs on a plain thread so the screen is built without waiting for the
                    // interpretations.
                    Thread thread2 = new Thread(interpretationLoader);
                    thread2.start();
                }

                // Return to spawning fragment that this request completed successfully
                listener.onResult("chartDetailsDisplay", callerId);

                // The tab views and the indicator are bound only on this path, and selectTab needs
                // them.
                TextView title = view.findViewById(R.id.titleTextView);
                chartTab = view.findViewById(R.id.chart_tab);
                planetsTab = view.findViewById(R.id.planets_tab);
                aspectsTab = view.findViewById(R.id.aspect_tab);
                tabIndicator = view.findViewById(R.id.tab_indicator);
                chartTab.setOnClickListener(v -> onChartTabClick(v));
                planetsTab.setOnClickListener(v -> onPlanetsTabClick(v));
                aspectsTab.setOnClickListener(v -> onAspectsTabClick(v));

                // Keeps the indicator and selectedTab in step whenever the page changes; any
                // position past 1 maps to the aspects tab.
                pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        if (position == 0) {
                            selectTab(0);
                        } else if (position == 1) {
                            selectTab(1);
                        } else {
                            selectTab(2);
                        }
                    }
                });

                // Composite charts show both people: the title gets the first natal chart's first
                // name and the divider the second's.
                if (chartType.equals("composite")) {
                    View ll = view.findViewById(R.id.individual_names);
                    ll.setVisibility(View.VISIBLE);

                    TextView divider = view.findViewById(R.id.name_divider);
                    divider.setVisibility(View.VISIBLE);

                    // Both summaries are read by the composite's two natal chart ids.
                    ChartSummary summary1 = repository.getChartSummary(chart.natalChartId1);
                    ChartSummary summary2 = repository.getChartSummary(chart.natalChartId2);
                    title.setText(summary1.firstName);
                    divider.setText(summary2.firstName);
                } else if (chartType.equals("natal")||
                        chartType.equals(("current"))) {

                    // Name from the chart JSON, or the fixed fallback that getFirstName returns.
                    title.setText(getFirstName());
                } else if (chartType.equals("solar return")) {
                    // Stored notes take precedence, and the literal text "null" counts as empty.
                    if (chart.notes != null && !chart.notes.equals("") && !chart.notes.equals("null")) {
                        title.setText(chart.notes);
                    }
                    else {
                        // Without notes the title is the trimmed solar-return label followed
                        // directly by the transit year.
                        title.setText(requireActivity().getResources().getString(R.string.solarReturnChartNameTrimmed) + chart.transitYear);
                    }
                } else {
                    // Every remaining type uses the notes when set, else the transit date and time
                    // joined by a comma.
                    StringBuilder strBld = new StringBuilder();
                    if (chart.notes != null && !chart.notes.equals("") && !chart.notes.equals("null")) {
                        strBld.append(chart.notes);
                    } else {
                        strBld.append(AppUtils.formatMediumDate(chart.transitYear, chart.transitMonth, chart.transitDay));
                        strBld.append(", ");
                        strBld.append(AppUtils.formatTime(chart.transitHour, chart.transitMinute));
                    }

                    title.setText(strBld);
                }

                // Jumps without animation to the starting page; the indicator is placed by the
                // delayed restoreSelectedTab call below.
                if( selectedTab == 1) {
                    pager.setCurrentItem(1, false);
                }
                else if( selectedTab == 2  ) {
                    pager.setCurrentItem(2, false);
                }
                else {
                    pager.setCurrentItem(0, false);
                }

                // Delayed 100 ms on the main thread because selectTab reads the tab widths and x
                // positions, which are zero until the views are laid out.
                new Handler(Looper.getMainLooper()).postDelayed(() -> restoreSelectedTab(), (100));

                // Chart settings are editable only for natal and current charts; this checks the
                // stored chart's type, not the argument.
                if (!chart.chartType.equals("natal") &&
                        !chart.chartType.equals("current")) {
                    View settingsButton = view.findViewById(R.id.settingsButton);
                    settingsButton.setVisibility(View.GONE);
                }
            }
            else {
                // No chart matched the id, so the buttons come back and this fragment is popped.
                rl.setVisibility(View.VISIBLE);
                try {
                    requireActivity().getSupportFragmentManager().popBackStack();  //remove this fragment from view and from backstack
                } catch (Exception ex) {
                    // ignored
                }

                return;
            }
        }
    }

    /**
     * Unlike the other two tabs, tapping the chart tab again only reselects it.
     */
    private void onChartTabClick(View v) {
        selectTab(0);
    }

    /**
     * Tapping the already selected planets tab pops that page's child fragment instead of
     * reselecting it; if the page has not been created, nothing happens.
     */
    private void onPlanetsTabClick(View v) {
        if( selectedTab == 1) {
            PlanetsFragment planetsFragment = adapter.getPlanetsFragment();
            if( planetsFragment != null ) {
                planetsFragment.popChildFragment();
            }
        }
        else {
            selectTab(1);
        }
    }

    /**
     * Same rule as the planets tab, applied to the aspects page.
     */
    private void onAspectsTabClick(View v) {
        if( selectedTab == 2) {  //if this tab is selected, pop the child fragment
            AspectsMainFragment aspectsMainFragment = adapter.getAspectsFragment();
            if( aspectsMainFragment != null ) {
                aspectsMainFragment.popChildFragment();
            }
        }
        else {
            selectTab(2);
        }
    }

    /**
     * Re-applies selectedTab through selectTab once the tabs have sizes, so the indicator gets a
     * real width and position; -1 or any other value falls to the chart tab.
     */
    private void restoreSelectedTab() {
        if (selectedTab == 1) {
            selectTab(1);
        } else if (selectedTab == 2) {
            selectTab(2);
        } else {
            selectTab(0);
        }
    }

    /**
     * Reads first_name from the chart JSON; a missing key keeps "Current", and a parse error is
     * logged and also returns "Current".
     */
    private String getFirstName() {
        String firstName = "Current";

        try {
            JSONObject jsonObj = new JSONObject(chart.json);

            if (jsonObj.has("first_name")) {
                firstName = jsonObj.getString("first_name");
            }
        } catch (Exception ex) {
            AppUtils.logError(context, logTag, "Error formatting first name from json", chart.json + " error:" + AppUtils.stackTraceToString(ex), null);
        }

        return firstName;
    }

    /**
     * Takes the first present key of date, curr_chart_date, cur_date and target_date, split on
     * dashes as year-month-day. The month is decremented before formatting, so a month part of 03
     * is passed as 2.
     */
    private String getDateText() {

        StringBuilder strBld = new StringBuilder();
        // With no key found, this default is split into zeros and still formatted; a value that
        // does not split into three integers ends in the outer catch and returns an empty string.
        String date = "0000-00-00";

        try {
            // The inner catch covers unreadable JSON, so the default date is still formatted after
            // it.
            try {
                JSONObject jsonObj = new JSONObject(chart.json);

                if (jsonObj.has("date")) {
                    date = jsonObj.getString("date");
                } else if (jsonObj.has("curr_chart_date")) {
                    date = jsonObj.getString("curr_chart_date");
                } else if (jsonObj.has("cur_date")) {
                    date = jsonObj.getString("cur_date");
                } else if (jsonObj.has("target_date")) {
                    date = jsonObj.getString("target_date");
                }
            } catch (Exception ex) {
                AppUtils.logError(context, logTag, "Error formatting date from json", chart.json + " error:" + AppUtils.stackTraceToString(ex), null);
            }

            String[] parts = date.split("-");
            strBld.append(AppUtils.formatMediumDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2])));
        } catch (Exception ex) {
            AppUtils.logError(context, logTag, "Exception in setDate()", AppUtils.stackTraceToString(ex), null);
        }

        return strBld.toString();
    }

    /**
     * Composite charts get an empty string. Current charts use the stored city plus state, or
     * country with %26 turned back into & when state is empty; the type check reads the field
     * chart while the JSON comes from the parameter.
     */
    private String getLocationText(ChartStructure chart) {
        StringBuilder strBld = new StringBuilder();

        if (!chartType.equals("composite")) {
            try {
                // A current chart with no city appends nothing and returns an empty string.
                if (this.chart.chartType.equals("current")) {
                    if (this.chart.currentCity != null) {
                        strBld.append(this.chart.currentCity);
                        strBld.append(", ");
                        if (this.chart.currentState != null && !this.chart.currentState.equals("")) {
                            strBld.append(this.chart.currentState);
                        } else {
                            strBld.append(this.chart.currentCountry.replace("%26", "&"));
                        }
                    } else {
                        strBld.append("");
                    }
                } else {
                    // Other types need a location object with city and, when state is blank or
                    // absent, country; a missing key is logged and the text built so far is
                    // returned.
                    JSONObject locObj = new JSONObject(chart.json).getJSONObject("location");
                    strBld.append(locObj.getString("city"));
                    strBld.append(", ");

                    String state = locObj.optString("state");

                    if (!state.equals("")) {
                        strBld.append(state);
                    } else {
                        strBld.append(locObj.getString("country"));
                    }
                }
            } catch (Exception ex) {
                AppUtils.logError(context, logTag, "Exception in setLocationString()", AppUtils.stackTraceToString(ex), null);
            }
        }
        return strBld.toString();
    }

    /**
     * Current charts show the present time, charts flagged sunRise show the sunrise label, and all
     * others format the time from the JSON; an error is logged and gives an empty string.
     */
    private String getTimeText() {
        StringBuilder strBld = new StringBuilder();

        try {
            if (chart.chartType.equals("current")) {
                strBld.append(AppUtils.formatCurrentTime());
            } else if (chart.sunRise) {
                strBld.append(context.getResources().getString(R.string.sunRise));
            } else {
                strBld.append(AppUtils.formatTimeFromJson(context, chart.json, "chartDetailsDisplay"));
            }
        } catch (Exception ex) {
            AppUtils.logError(context, logTag, "Exception in setTime()", AppUtils.stackTraceToString(ex), null);
        }

        return strBld.toString();
    }

    /**
     * Shares the image SharedChart.png from the app's external files directory, with the HTML
     * summary as subject text; nothing here creates the image.
     */
    private void shareChart() {
        if( getActivity() == null) {
            return;
        }
        File file = new File(getActivity().getExternalFilesDir(null)+"/"+"SharedChart.png");

        try {
            // Errors, such as a path outside the provider's configured roots, are caught and
            // logged, and no chooser opens.
            Uri uri = FileProvider.getUriForFile(context, "com.calranex.fileprovider", file);

            ShareCompat.IntentBuilder intentBuilder = new ShareCompat.IntentBuilder(context);
            String mimeType = "image/png";

            intentBuilder.setType(mimeType)
                    .setSubject(requireActivity().getResources().getString(R.string.share_computed_with))
                    .setText(Html.fromHtml(buildShareHtml(chart), Html.FROM_HTML_MODE_LEGACY))
                    .addStream(uri)
                    .setChooserTitle(context.getResources().getString(R.string.shareTo))
                    .startChooser();
        }
        catch (Exception ex) {
            AppUtils.logError(context, logTag,"Exception Sharing", AppUtils.stackTraceToString(ex), null);
        }
    }

    /**
     * Builds the share text: an owner line, a description chosen by chart type, then fixed install
     * and support sections.
     */
    private String buildShareHtml(ChartStructure chart) {
        // Without the user's own natal chart, the owner line falls back to a fixed label.
        ChartStructure rootChart = repository.getDefaultNatalChart();
        StringBuilder strBld = new StringBuilder();
        strBld.append("<html><body><p>");

        if(rootChart != null) {
            strBld.append(rootChart.firstName);
        } else {
            String str = context.getResources().getString(R.string.currentNatalChartNameColon);
            strBld.append(str);
        }

        strBld.append(context.getResources().getString(R.string.chartDetail));
        strBld.append("<br /><br />");

        // Natal and current charts describe themselves; every other type names the person behind
        // natalChartId1 and then the chart kind.
        if (chart.chartType.equals("natal")) {
            strBld.append(chart.firstName);
            strBld.append(" ");
            strBld.append(chart.lastName);
            strBld.append(context.getResources().getString(R.string.wellBeingColon));
            strBld.append(context.getResources().getString(R.string.natalChart));
            strBld.append("<br />");
            strBld.append(getDateText());
            strBld.append(" ");
            strBld.append(getTimeText());
            strBld.append("<br />");
            strBld.append(getLocationText(chart));
        } else if (chart.chartType.equals("current")) {
            strBld.append(context.getResources().getString(R.string.currentFortune));
            strBld.append("<br />");
            strBld.append(getDateText());
            strBld.append(" ");
            strBld.append(getTimeText());
            strBld.append("<br />");
            strBld.append(getLocationText(chart));
        } else {
            // The lookup uses the composite's first natal id, so composite shares name only the
            // first person.
            ChartStructure subChart = repository.getGeneralChart(chart.natalChartId1);
            strBld.append(subChart.firstName);
            strBld.append(" ");
            strBld.append(subChart.lastName);
            strBld.append(context.getResources().getString(R.string.wellBeingColon));

            strBld.append(context.getResources().getString(R.string.natalChart));
            strBld.append("<br />");

            // A type not listed adds no kind label, leaving only the line breaks around it.
            switch (chart.chartType) {
                case "composite":
                    strBld.append(context.getResources().getString(R.string.compositeChart));
                    break;
                case "solar arc":
                    strBld.append(context.getResources().getString(R.string.solarArcDirectionsChart));
                    break;
                case "solar return":
                    strBld.append(context.getResources().getString(R.string.solarReturnChart));
                    break;
                case "progression":
                    strBld.append(context.getResources().getString(R.string.progressionChart));
                    break;
                case "horoscopeTransitChartType":
                case "transit":
                    strBld.append(context.getResources().getString(R.string.transitChart));
                    break;
            }

            strBld.append("<br />");
            strBld.append(getDateText());
            strBld.append(" ");
            strBld.append(getTimeText());
        }

        // The closing sections are the same for every chart type.
        strBld.append("<br /><br />");
        strBld.append(context.getResources().getString(R.string.calculateAsYouTravel));
        strBld.append("<br /><br />");
        strBld.append(context.getResources().getString(R.string.installAndroidApp));
        strBld.append("<a href=\"");
        strBld.append(context.getResources().getString(R.string.androidPlayStoreLink));
        strBld.append("\">");
        strBld.append("\nhttp://play.google.com/store/apps/details?id=YOUR_APP_ID");
        strBld.append("</a>");
        strBld.append("<br /><br />");
        strBld.append(context.getResources().getString(R.string.installIOSApp));
        strBld.append("<a href=\"");
        strBld.append(context.getResources().getString(R.string.iosAppStoreLink));
        strBld.append("\">");
        strBld.append("https://apps.apple.com/us/app/YOUR_APP_NAME/idYOUR_APP_ID");
        strBld.append("</a>");
        strBld.append("<br /><br />");
        strBld.append(context.getResources().getString(R.string.butPleaseSupportMyWork));
        strBld.append("<a href=\"");
        strBld.append(context.getResources().getString(R.string.homePageLink));
        strBld.append("\">");
        strBld.append("https://www.vendor.example");
        strBld.append("</a>");
        strBld.append("<br />");
        strBld.append("</p></body></html>");

        return strBld.toString();
    }

    /**
     * Needs a network connection, otherwise only a toast appears. The settings screen receives
     * this chart's id and targets this fragment with request code 7, which onActivityResult
     * checks.
     */
    private void openChartSettings() {
        if (!AppUtils.isNetworkConnected(requireActivity())) {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.noInternetConnection));
        } else {
            Fragment frag = new ChartSettingsFragment();  // the result is handled in onActivityResult
            Bundle bundle = new Bundle();
            bundle.putString("chartId", chart.chartId);
            frag.setArguments(bundle);

            frag.setTargetFragment(this, 7);
            AppUtils.startModalFragment(context, "SettingsChartSettings", frag);
        }
    }

    /**
     * Moves to a page and records it in selectedTab, sizing the indicator to the tab's width minus
     * its start and end padding and animating it to the tab's x over 100 ms. For a 120 px tab with
     * 16 px padding on each side the indicator is 88 px wide. Indexes other than 0, 1 and 2 change
     * nothing.
     */
    private void selectTab(int index) {

        if( index == 0 ) {
            selectedTab = 0;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
            int width = chartTab.getWidth();
            int padding = chartTab.getPaddingStart();
            int padding2 = chartTab.getPaddingEnd();
            width = width - padding - padding2;
            params.width = width;
            tabIndicator.setLayoutParams(params);

            tabIndicator.animate()
                    .x(chartTab.getX())
                    .setDuration(100);
            // An animated page change; when the page actually changes, the page callback calls
            // selectTab again with the same index.
            pager.setCurrentItem(0, true);
        }
        else if( index == 1 ) {
            selectedTab = 1;
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
            tabIndicator.animate()
                    .x(planetsTab.getX())
                    .setDuration(100);

            int width = planetsTab.getWidth();
            int padding = planetsTab.getPaddingStart();
            int padding2 = planetsTab.getPaddingEnd();
            width = width - padding - padding2;
            params.width = width;
            tabIndicator.setLayoutParams(params);

            pager.setCurrentItem(1, true);
        }
        else if( index == 2 ) {
            selectedTab = 2;
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) tabIndicator.getLayoutParams();
            tabIndicator.animate()
                    .x(aspectsTab.getX())
                    .setDuration(100);

            int width = aspectsTab.getWidth();
            int padding = aspectsTab.getPaddingStart();
            int padding2 = aspectsTab.getPaddingEnd();
            width = width - padding - padding2;
            params.width = width;
            tabIndicator.setLayoutParams(params);

            pager.setCurrentItem(2, true);
        }
    }

    /**
     * Header back button; the same rules as navigateBack.
     */
    private void onBackClick(View v) {
        navigateBack();
    }

    private void onInfoClick(View v) {
        showChartInfoDialog();
    }

    private void onPopupClick(View v) {
        showPopupDialog();
    }

    private void onShareClick(View v) {
        shareChart();
    }

    private void onSettingsClick(View v) {
        openChartSettings();
    }

    /**
     * On the planets or aspects tab, a true result from the page's popChildFragment ends the back
     * action there. Otherwise the card view buttons hidden in onViewCreated are shown again and
     * popBackStack() is called. A page the adapter has not created yet is null and is skipped.
     */
    public void navigateBack() {

        // Nothing is done when detached, since the buttons and the fragment manager come from the
        // activity.
        if (getActivity() == null) {
            return;
        }

        if( selectedTab == 1) {
            PlanetsFragment planetsFragment = adapter.getPlanetsFragment();
            if( planetsFragment != null ) {
                if (planetsFragment.popChildFragment()) {
                    return;
                }
            }
        }
        else if( selectedTab == 2) {
            AspectsMainFragment aspectsMainFragment = adapter.getAspectsFragment();
            if( aspectsMainFragment != null ) {
                if (aspectsMainFragment.popChildFragment()) {
                    return;
                }
            }
        }

        // show the card view buttons and pop this fragment
        RelativeLayout rl = getActivity().findViewById(R.id.card_view_buttons);
        rl.setVisibility(View.VISIBLE);

        try {
            requireActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception ex) {

        }
    }

    /**
     * The host must implement ResultListener; otherwise attaching fails with a ClassCastException
     * naming the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (ResultListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    // For getting request results from the chart settings fragment
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 7 is the one set in openChartSettings; any other code is only logged.
        if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK) {
                // check if chart settings have changed
                try {
                    // A null intent or extra ends in the catch and is logged, and popBackStackImmediate() still runs.
                    String chartAsString = intent.getStringExtra("chartAsJson");
                    // The settings screen returns the whole chart as JSON under chartAsJson.
                    ChartStructure returnedChart = new ChartStructure(chartAsString);

                    // Only differing settings are saved; the back stack is popped either way.
                    if (!chart.settingsMatch(returnedChart)) {
                        // write the updated settings to the database
                        chart.copySettings(returnedChart);
                        // Marks the chart as changed before it is written back in place.
                        chart.settingsUpdated = true;
                        repository.replaceGeneralChart(chart);

                        // For a current chart only a persisted flag is set; any other chart also
                        // flags and rewrites every associated subchart.
                        if (chart.chartType.equals("current")) {
                            AppSettings persistence = SharedData.getInstance().persistence;
                            persistence.currentNeedsUpdating = true;
                            persistence.saveSettings();
                        } else {                    //update all the subcharts
                            ArrayList<ChartStructure> chartTypeWardCircle = repository.getAllAssociatedSubCharts(chart);

                            for (int i = 0; i < chartTypeWardCircle.size(); i++) {
                                ChartStructure currentRow = (ChartStructure) chartTypeWardCircle.get(i);
                                currentRow.settingsUpdated = true;
                                repository.replaceGeneralChart(currentRow);
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.logError(context, logTag, "onActivityResult Exception", AppUtils.stackTraceToString(ex), null);
                }

                // Pops the top back-stack entry at once after an OK result, whether or not saving
                // succeeded.
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        } else {
            AppUtils.logError(context, logTag, "onActivityResult error", Integer.toString(requestCode), null);
        }
    }

    /**
     * Shows the icon picker as a cancelable dialog tagged popup.
     */
    private void showPopupDialog() {
        DialogFragment eCruxIconPickerDialog = new IconPickerDialog();
        eCruxIconPickerDialog.setCancelable(true);
        eCruxIconPickerDialog.show(requireActivity().getSupportFragmentManager(), "popup");
    }

    /**
     * Fills the info sheet's Title and description from the chart type; solar arc and progression
     * share the progression texts, and any other type leaves the bundle empty.
     */
    private void showChartInfoDialog() {
        InfoSheetFragment popup = new InfoSheetFragment();
        Bundle bundle = new Bundle();

        switch (chartType) {
            case "natal":
                bundle.putString("Title", context.getResources().getString(R.string.titleNatalChart));
                bundle.putString("description", context.getResources().getString(R.string.natalInfo));
                break;
            case "current":
                bundle.putString("Title", context.getResources().getString(R.string.titleCurrent));
                bundle.putString("description", context.getResources().getString(R.string.currentInfo));
                break;
            case "transit":
                bundle.putString("Title", context.getResources().getString(R.string.titleTransits));
                bundle.putString("description", context.getResources().getString(R.string.transitInfo));
                break;
            case "composite":
                bundle.putString("Title", context.getResources().getString(R.string.titleComposite));
                bundle.putString("description", context.getResources().getString(R.string.compositeInfo));
                break;
            case "solar return":
                bundle.putString("Title", context.getResources().getString(R.string.titleSolarReturn));
                bundle.putString("description", context.getResources().getString(R.string.solarReturnInfo));
                break;
            case "solar arc":
            case "progression":
                bundle.putString("Title", context.getResources().getString(R.string.titleProgression));
                bundle.putString("description", context.getResources().getString(R.string.progressionInfo));
                break;
        }

        popup.setArguments(bundle);
        popup.setCancelable(true);
        popup.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

}
