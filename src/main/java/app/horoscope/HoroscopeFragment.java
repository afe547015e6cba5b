package app.horoscope;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.ChartDetailsFragment;

import app.model.AspectVersion;
import app.model.ChartStructure;
import app.model.HoroscopeCategory;
import app.model.ImageInfo;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.InterpretationLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import app.onboarding.UserDataResetter;

import com.calranex.timepassages.R;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoroscopeFragment extends Fragment {

    private String callerId;

    private String title;

    private ChartStructure chart;
    private ChartStructure horoscopeChart;
    private ChartStructure transitChart;
    private JSONObject todayJson;

    private ChartsDBHelper chartStore;

    private RecyclerView recyclerView;
    private RelativeLayout transitContainer;

    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;

    private ArrayList<HoroscopeCategory> categories;
    private ArrayList<AspectVersion> transits;

    /**
     * The callback always returns true, so every message counts as handled.
     */
    private final Handler responseHandler = new Handler(msg -> handleResponse(msg));

    public HoroscopeFragment() {
        // Required empty public constructor
    }

    /**
     * used to start this fragment
     *
     * @param call        - who is calling this fragment, e.g. "Me" or "Current"
     * @param chartUserId - the database id of the chart whose details we are displaying
     * @return - the new fragment
     */
    public static HoroscopeFragment newInstance(String call, String chartUserId) {
        HoroscopeFragment fragment = new HoroscopeFragment();
        Bundle args = new Bundle();
        args.putString("callerId", call);
        args.putString("chartId", chartUserId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * see if we need to update the horoscope i.e. bring it from the cloud
     *
     * @return - true if the horoscope has to be requested from the cloud
     */
    private boolean isUpdateNeeded() {
        // no horoscope chart so we need to load one
        horoscopeChart = chartStore.getHoroscopeForNatal(chart);
        // The lookup also leaves the stored chart in horoscopeChart. loadHoroscope reads it, and
        // handleResponse later deletes it.
        if (horoscopeChart == null)
            return true;

        // Freshness is decided by the date alone. The stored hour and minute are never compared.
        if (horoscopeChart.invalidated ||
                horoscopeChart.settingsUpdated ||
                (horoscopeChart.transitYear != year) ||
                (horoscopeChart.transitMonth != month) ||
                (horoscopeChart.transitDay != day)) {
            return true;
        }

        // no need to sync the horoscope from the cloud, but we still need to load
        // the aspect interps for the chart - those still may be loading.
        try {
            // A cached horoscope still queues any missing aspect interpretations. A parse failure
            // here is only logged, and the cache is still used.
            loadAspects(new JSONObject(horoscopeChart.json));
        } catch (Exception ex) {
            AppUtils.logError(getContext(), "TodayHoroscope", "updateNeeded", "Exception trying to reload interpetations:" + AppUtils.stackTraceToString(ex), null);
        }

        return false;
    }

    /**
     * load or reload the underlying chart for the current transits if we have one
     */
    private void loadTransitChart(JSONObject jsonObject) {
        // A transit chart stored for this natal chart at the same date and time is removed before
        // a fresh one is built.
        transitChart = chartStore.getPremiumForDate(chart.chartId, "horoscopeTransitChartType", year, month, day, hour, minute);

        // delete the old one if we have it
        if (transitChart != null)
            AppUtils.deleteOneChartInfo(requireActivity(), transitChart, true);

        // either way create a new one
        transitChart = new ChartStructure();
        transitChart.chartId = AppUtils.generateTaggedId("DailyTransits");
        transitChart.chartType = "horoscopeTransitChartType";
        transitChart.natalChartId1 = chart.chartId;
        transitChart.transitYear = year;
        transitChart.transitMonth = month;
        transitChart.transitDay = day;
        transitChart.transitHour = hour;
        transitChart.transitMinute = minute;
        // The usage is counted before the response is parsed, so it counts even when the chart
        // fails to build.
        AppUtils.addUsageCount(10);

        try {
            JSONObject transitRoot = jsonObject.getJSONObject("value");
            JSONObject value = transitRoot.getJSONObject("transit_json");
            JSONObject message = value.getJSONObject("value");
            JSONObject response = message.getJSONObject("chartResponse");
            int status = response.getInt("status");

            // if we only got the chart we asked for
            if (status == 0) {
                // build the chart
                JSONObject json = response.getJSONObject("chart_json");
                // only the base chart is kept
                json = json.getJSONObject("base");
                // A blank image stores nothing and leaves the container as it was. setupCategories
                // then finds no transit chart and does not show it.
                String image = response.getString("chart_image");
                // if we have an image then fill in the underlying chart and add it in
                if (!image.trim().isEmpty()) {
                    // updated_seconds is read from the outer value object, not from chartResponse.
                    transitChart.chartTimeStamp = transitRoot.getLong("updated_seconds");
                    transitChart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), image, transitChart.chartId);
                    transitChart.invalidated = false;
                    transitChart.settingsUpdated = false;
                    transitChart.json = json.toString();
                    chartStore.addGeneralChart(transitChart);

                    // load the interpretations for the transit chart in background
                    if (transitChart.json != null) {
                        InterpretationLoader loader = new InterpretationLoader(getContext(), "transit", transitChart);
                        new Thread(loader).start();
                    }
                }
            }
            // the chart could not be built
            else {
                // A non-zero status hides the transit button and stores nothing.
                transitContainer.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            transitContainer.setVisibility(View.GONE);
            AppUtils.logError(getContext(), "TodayHoroscope", "Exception building Horoscope current transits chart", AppUtils.stackTraceToString(ex), null);
        }

        return;
    }

    /**
     * handle the response message and display the chart
     * @param msg
     * @return - always true
     */
    private boolean handleResponse(Message msg) {

        // httpRequest selects the handling. TPParams is used only in log text.
        int request = msg.getData().getInt("httpRequest");
        String response = msg.getData().getString("httpResponse");
        String params = msg.getData().getString("TPParams");

        Context context = getContext();

        // no response
        if ((response == null) || (response.isEmpty())) {
            // Without a context the fragment is not attached, so the error is neither shown nor
            // logged.
            if (context != null) {
                AppUtils.logError(context, "TodayHoroscope", "null response from request", Integer.toString(request), null);
                showError(context.getResources().getString(R.string.internetProblem), true);
            }
            return true;
        }

        // Only request 35 is handled. Any other id is ignored and still reported as handled.
        if (request == 35) {

            try {
                JSONObject root = new JSONObject(response);
                int status = root.getInt("status");

                // succeeded
                if (status == 0) {
                    try {
                        // A missing subscription_level counts as 0.
                        AppUtils.updateSyncState(getContext(), root.optInt("subscription_level", 0));

                        JSONObject horoscopeJson;
                        // The value is read as a string first so a blank one can be rejected. That
                        // string is what is cached as horoscopeChart.json. The same key is then
                        // read as an object, so a non-empty value that is not an object throws
                        // into the catch below.
                        String json = root.getJSONObject("value").getString("daily_horoscope_json");
                        if (json.trim().isEmpty()) {
                            AppUtils.logError(context, "TodayHoroscope", "Error from horoscope request", " for params: " + params, response);
                            if (context != null)
                                showError(context.getResources().getString(R.string.unknownInterpError), true);
                            return true;
                        }

                        horoscopeJson = root.getJSONObject("value").getJSONObject("daily_horoscope_json");

                        // loadAspects and loadTransitChart catch their own exceptions, so a
                        // failure in either never stops the new horoscope from being saved.
                        loadAspects(horoscopeJson);

                        loadTransitChart(root);

                        // This is the stale chart found by isUpdateNeeded. It is deleted before
                        // the replacement is stored.
                        if (horoscopeChart != null)
                            chartStore.deleteChart(horoscopeChart);

                        horoscopeChart = new ChartStructure();
                        horoscopeChart.chartId = AppUtils.generateTaggedId("Horoscope");
                        horoscopeChart.chartType = "horoscope";
                        horoscopeChart.natalChartId1 = chart.chartId;
                        horoscopeChart.json = json;
                        horoscopeChart.transitYear = year;
                        horoscopeChart.transitMonth = month;
                        horoscopeChart.transitDay = day;
                        horoscopeChart.transitHour = hour;
                        horoscopeChart.transitMinute = minute;
                        AppUtils.addUsageCount(5);

                        chartStore.replaceGeneralChart(horoscopeChart);

                        // todayJson must be set before setupCategories, which parses it.
                        todayJson = horoscopeJson.getJSONObject("today");

                        setupCategories();
                    } catch (Exception ex) {
                        if (context != null) {
                            showError(context.getResources().getString(R.string.unknownInterpError), true);
                            AppUtils.logError(context, "TodayHoroscope", "Exception parsing horoscope response", response + "error;" + AppUtils.stackTraceToString(ex), null);
                        }
                        return true;
                    }
                }
                else if ((status == 1) || (status == 7)) {
                    if (context != null) {
                        AppUtils.logError(context, "TodayHoroscope", "Cloud error", status + " for params: " + params + " Result: " + response, null);
                        AppUtils.showToast(context.getResources().getString(R.string.unknownInterpError));
                    }
                    return true;
                }
                // account error: reset the user data
                else if ((status == 8) || (status == 9) || (status == 12)) {
                    // The reset runs without any message or back navigation.
                    new UserDataResetter(getContext()).resetUserData(true);
                    return true;
                }
                else if (status == 23) {
                    AppUtils.showConfirmDialog(getContext());
                    return true;
                }
                // unknown error
                else {
                    if (context != null) {
                        showError(context.getResources().getString(R.string.unknownInterpError), true);
                        String log = Integer.toString(status);
                        AppUtils.logError(context, "TodayHoroscope", "Unknown cloud error returned", log, null);
                    }
                    return true;
                }
            } catch (Exception ex) {
                // This catch covers a response that is not JSON or that has no status.
                if (context != null) {
                    AppUtils.logError(context, "TodayHoroscope", "Exception parsing horoscope response", AppUtils.stackTraceToString(ex), null);
                    showError(context.getResources().getString(R.string.unknownInterpError), true);
                }
            }
        }
        return true;
    }

    /**
     * respond to the user clicking on the current transit circle
     *
     * @param context
     * @param view
     */
    private void onTransitClick(Context context, View view) {
        // disable the click while we carry out the click action
        transitContainer.setClickable(false);

        // The lookup uses the date and time stored on the horoscope chart. These are the same
        // values loadTransitChart used when it saved the transit chart. The early returns skip the
        // re-enable at the end.
        try {
            // without a horoscope and chart the click stays disabled
            if ((horoscopeChart == null) || (chart == null))
                return;

            // load the transit chart if we have one
            transitChart = chartStore.getPremiumForDate(chart.chartId, "horoscopeTransitChartType",
                    horoscopeChart.transitYear, horoscopeChart.transitMonth, horoscopeChart.transitDay,
                    horoscopeChart.transitHour, horoscopeChart.transitMinute);

            // if no chart, it is probably because it failed to build - make the icon invisible
            if (transitChart == null) {
                AppUtils.showToast(requireContext().getResources().getString(R.string.currentTransitProblem));
                transitContainer.setVisibility(View.GONE);
                // and leave the click disabled
                return;
            }
            showChartDetails(transitChart);
        } catch (Exception ex) {
            AppUtils.logError(context, "TodayHoroscope", "Exception clicking: CURRENT TRANSIT CHART", AppUtils.stackTraceToString(ex), null);
        }

        // reenable click
        transitContainer.setClickable(true);

        return;
    }

    /**
     * send a request for the horoscope to the cloud in an async task
     */
    private void requestHoroscope() {
        // make sure we have a network
        if (AppUtils.isNetworkConnected(requireContext())) {
            // The reply arrives through responseHandler in handleResponse.
            new LoadHoroscopeTask(getContext(), chart, true, year, month, day, hour, minute, responseHandler).execute();
        }
        // no network so alert and go back
        else {
            AppUtils.showToast(requireContext().getResources().getString(R.string.timeOutError));
            try {
                requireActivity().findViewById(R.id.topbar).setVisibility(View.VISIBLE);//the horoscope hid it
                // not immediate: this runs while the pager is still adding the page
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * load or reload the interpretations for the chart
     * @param jsonObject
     */
    private void loadAspects(JSONObject jsonObject) {
        // All three days must exist. If one is missing, nothing is queued and the error is only
        // logged.
        try {
            JSONObject yesterday = jsonObject.getJSONObject("yesterday");
            JSONObject today = jsonObject.getJSONObject("today");
            JSONObject tomorrow = jsonObject.getJSONObject("tomorrow");

            // build an array of aspects

            // add the aspects of all three days without duplicates
            transits = new ArrayList<>();
            addTransits(yesterday);
            addTransits(today);
            addTransits(tomorrow);

            // go through and see if any of these are already loaded start a background thread to load
            // any I don't have
            JSONArray array = new JSONArray();
            for (int i = 0; i < transits.size(); i++) {
                AspectVersion a = transits.get(i);
                // Only aspects with no stored "transit" interpretation are requested.
                if (!chartStore.interpExists("transit", "ASPECT", a.major, a.minor, false)) {
                    JSONObject transit = new JSONObject();

                    transit.put("major", a.major);
                    transit.put("minor", a.minor);
                    // hint_type "aspect" means planet to planet, with icon_hint as the aspect. Any
                    // other value, including null, is treated as planet to house, with icon_hint
                    // as p2.
                    if ((a.variant != null) && (a.variant.equals("aspect"))) {
                        // planet to planet
                        transit.put("aspect", a.build);
                        transit.put("p1", "daily");
                        transit.put("p2", "daily");
                    }
                    // planet to house
                    else {
                        transit.put("aspect", "planet");
                        transit.put("p1", "daily");
                        transit.put("p2", a.build);
                    }

                    array.put(transit);
                }
            }

            // start a thread to load them in background
            if (array.length() > 0) {
                JSONArray empty = new JSONArray();
                InterpretationLoader loader = new InterpretationLoader(getContext(), "transit", chart.chartId, empty, array);
                new Thread(loader).start();
            }

        } catch (Exception ex) {
            AppUtils.logError(getContext(), "TodayHoroscope", "Exception loading horoscope interps", jsonObject.toString() + " error:" + AppUtils.stackTraceToString(ex), null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_horoscope, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // both of these should not be null
            if (getArguments() != null) {
                if (callerId != null) {
                    getArguments().putString("callerId", callerId);
                }
                if (chart != null) {
                    getArguments().putString("chartId", chart.chartId);
                }
            }
        } catch (Exception ex2) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        Context context = getActivity();

        if (context != null) {
            chartStore = ChartsDBHelper.getInstance(context);
        }

        String chartId = "";
        Bundle bundleArgs = getArguments();

        // get the arguments this fragment was started with
        if (bundleArgs != null) {
            callerId = bundleArgs.getString("callerId");
            chartId = bundleArgs.getString("chartId");
        }
        // should always have arguments but if not abort
        else {
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception pp) {
            }
        }

        chart = chartStore.getGeneralChart(chartId);

        if (chart != null) {
            Calendar now = Calendar.getInstance();
            year = now.get(Calendar.YEAR);
            month = now.get(Calendar.MONTH);
            day = now.get(Calendar.DAY_OF_MONTH);
            // Transits are always taken at 8:00 on today's date. Calendar.MONTH is zero-based
            // (January is 0) and is stored as it is.
            hour = 8;
            minute = 0;

            transitContainer = view.findViewById(R.id.circle_container);
            // The container stays hidden until setupCategories finds a stored transit chart for
            // the horoscope's date.
            transitContainer.setVisibility(View.INVISIBLE);
            transitContainer.setClickable(true);

            transitContainer.setOnClickListener(v -> onTransitClick(context, v));
            recyclerView = view.findViewById(R.id.interp_recycler_view);

            loadHoroscope();
        } else {
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * see if we need to send a request for the horoscope and if so do it
     */
    private void loadHoroscope() {
        try {
            title = requireContext().getResources().getString(R.string.todaysHoroscope);

            if (isUpdateNeeded()) {

                requestHoroscope();
            } else if (horoscopeChart != null && horoscopeChart.settingsUpdated) {
                // settings updated: request again if online
                if (AppUtils.isNetworkConnected(requireContext())) {
                    requestHoroscope();
                } else {
                    AppUtils.showToast(requireContext().getResources().getString(R.string.offlineWarningChart));
                    // Offline with changed settings, the cached horoscope is shown after a warning
                    // instead of being requested.
                    todayJson = new JSONObject(horoscopeChart.json);
                    todayJson = todayJson.getJSONObject("today");
                    setupCategories();
                }
            } else if (horoscopeChart != null) {
                // cached horoscope with settings not updated
                todayJson = new JSONObject(horoscopeChart.json);
                todayJson = todayJson.getJSONObject("today");
                setupCategories();
            }
        } catch (Exception ex) {
            // Any failure to parse the cached json leaves this screen.
            AppUtils.logError(getContext(), "TodayHoroscope", "Exception Parsing today json", AppUtils.stackTraceToString(ex), null);
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception uu) {
            }
        }

        return;
    }

    /**
     * build the list of aspects categories
     */
    private void setupCategories() {
        categories = new ArrayList<>();

        categories = parseCategories(todayJson);

        ArrayList<ImageInfo> urls = new ArrayList<>();
        try {
            for (int i = 0; i < categories.size(); i++) {
                ImageInfo item = new ImageInfo();
                item.description = categories.get(i).rankedDisplay;
                // getIdentifier returns 0 when no drawable has that name.
                item.imageId = requireContext().getResources().getIdentifier(categories.get(i).fileName, "drawable", requireContext().getPackageName());
                urls.add(item);
            }

            TransitAdapter mAdapter = new TransitAdapter();
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemViewCacheSize(20);

            recyclerView.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(index -> onCategoryClick(index));
            mAdapter.setItems(urls);
            OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);

            // see if we have the transit chart if we do then make the button visible
            if (chartStore.getPremiumForDate(chart.chartId, "horoscopeTransitChartType",
                    horoscopeChart.transitYear, horoscopeChart.transitMonth, horoscopeChart.transitDay,
                    horoscopeChart.transitHour, horoscopeChart.transitMinute) != null)
                transitContainer.setVisibility(View.VISIBLE);

        } catch (Exception ex) {
            AppUtils.logError(getContext(), "TodayHoroscope", "setUI", "Exception: " + AppUtils.stackTraceToString(ex), null);
        }
    }

    /**
     * respond to a user clicking on a category display.
     * show details for that category
     */
    public void onCategoryClick(int position) {
        // react only if we have data
        if (categories.get(position).hasTransits) {
            // make the buttons and menu invisible
            ((RelativeLayout) requireActivity().findViewById(R.id.overlay)).setVisibility(View.GONE);

            // start the fragment to display the details of the category
            HoroscopeDetailsFragment details = HoroscopeDetailsFragment.newInstance(callerId, todayJson.toString(), position, requireContext().getResources().getString(R.string.rankedBy) + title);
            AppUtils.startFragmentInContainer(getParentFragmentManager(), R.id.main_frame_content_horoscope, "GenericPlanetInterpCurrent", details);
        }
        // no data so alert
        else {
            AppUtils.showToast(requireContext().getResources().getString(R.string.noTransitInfo));
        }
    }

    /**
     * convert the json into the categories for display
     *
     * @param info
     * @return
     */
    private ArrayList<HoroscopeCategory> parseCategories(JSONObject info) {
        ArrayList<HoroscopeCategory> ret = new ArrayList<>();
        try {
            // The day must hold both categories and presentation_order, and every key listed in
            // the order must exist in categories.
            JSONObject categoriesJson = info.getJSONObject("categories");

            // the categories in presentation order
            JSONArray arr = info.getJSONArray("presentation_order");
            int nCategories = arr.length();

            // get the categories sorted in the order to be displayed
            for (int i = 0; i < nCategories; i++) {
                String key = arr.getString(i);
                JSONObject obj2nd = categoriesJson.getJSONObject(key);

                HoroscopeCategory category = new HoroscopeCategory(getContext(), obj2nd, key);
                // Categories without transits are left out. List positions therefore follow
                // presentation order with those removed.
                if (category.hasTransits)
                    ret.add(category);
            }
        } catch (Exception ex) {
            AppUtils.logError(requireContext(), "TodayHoroscope", "Exception sorting categories", " error:" + AppUtils.stackTraceToString(ex), null);
            // A malformed day drops the cached horoscope's chart info and shows the error without
            // leaving. Categories parsed before the failure are still returned.
            AppUtils.deleteAllChartInfo(requireContext(), horoscopeChart, true);
            showError(requireContext().getResources().getString(R.string.unknownInterpError), false);
        }

        return ret;
    }

    /**
     * add a new aspect object to the transits array only if we do not have one already
     *
     * @param major
     * @param minor
     * @param build
     */
    private void addTransit(String major, String minor, String build, String variant) {
        AspectVersion a = new AspectVersion(major, minor, build, variant);

        // AspectVersion.matches decides duplicates and the first one added is kept. Days are added
        // yesterday, today, tomorrow, so an earlier day's entry wins.
        for (int i = 0; i < transits.size(); i++) {
            if (a.matches(transits.get(i)))
                return;
        }

        transits.add(a);
    }

    /**
     * parse the json and build the transits for a specific day
     *
     * @param jsonObject
     */
    private void addTransits(JSONObject jsonObject) {
        // A missing category_has_transits key throws here and aborts the rest of this day; the
        // day's earlier transits are kept and the error is only logged.
        try {
            // get the first level of information from the dailyJson
            JSONObject categories = jsonObject.getJSONObject("categories");

            Iterator<String> iterator = categories.keys();
            // go through all the categories
            while (iterator.hasNext()) {
                JSONObject cat = categories.getJSONObject(iterator.next());

                if (cat.getBoolean("category_has_transits")) {
                    JSONArray array = cat.getJSONArray("transits");

                    // add all the transits in this category, if they are not already included
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // lower-case the first letter of the major
                        StringBuilder fixed = new StringBuilder(obj.getString("major"));
                        // An empty major throws on charAt(0) and aborts the rest of this day.
                        // Otherwise only the first letter changes, so "Sun" becomes "sun".
                        fixed.setCharAt(0,Character.toLowerCase(fixed.charAt(0)));
                        // icon_hint becomes build and hint_type becomes variant.
                        addTransit(fixed.toString(), obj.getString("minor"), obj.getString("icon_hint"), obj.getString("hint_type"));
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(getContext(), "TodayHoroscope", "Error parsing horoscope transit", jsonObject.toString() + "error:" + AppUtils.stackTraceToString(ex), null);
        }
    }

    /**
     * show a message and optionally go back
     *
     * @param message
     * @param backExit
     */
    private void showError(String message, boolean backExit) {
        AppUtils.showToast(message);
        // When backExit is false the fragment stays open.
        if (backExit) {
            try {
                requireActivity().findViewById(R.id.topbar).setVisibility(View.VISIBLE);//the horoscope hid it
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception pp) {
            }
        }
    }

    /**
     * show the details of a transit chart
     *
     * @param chartInfo
     */
    private void showChartDetails(ChartStructure chartInfo) {
        try {
            // A chart with changed settings is still opened, with only a warning.
            if (chartInfo.settingsUpdated) {
                AppUtils.showToast(requireContext().getResources().getString(R.string.offlineWarningChart));
            }

            Fragment fragment = ChartDetailsFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("chartId", chartInfo.chartId);
            bundle.putString("callerId", callerId);
            bundle.putString("chartType", "transit");

            fragment.setArguments(bundle);

            // "Me" and "Current" each get their own tag, and every other caller shares one. A null
            // callerId throws here and is handled by the catch below.
            if (callerId.equals("Me")) {
                AppUtils.startFragment(requireContext(), "ChartDetailsMe", fragment);
            } else if (callerId.equals("Current")) {
                AppUtils.startFragment(requireContext(), "ChartDetailsCurrent", fragment);
            } else {
                AppUtils.startFragment(requireContext(), "ChartDetailsDisplayOther", fragment);
            }
        } catch (Exception ex) {
            AppUtils.logError(requireContext(), "TodayHoroscope", "Exception in showTransitsDetails", AppUtils.stackTraceToString(ex) + " for chartID: " + chartInfo.chartId, null);
            showError(requireContext().getResources().getString(R.string.unknownInterpError), false);

        }

        return;
    }
}
