/*
 * Lists the planets of a comparison chart as image rows and opens an interpretation pager for the
 * tapped row. onViewCreated loads the comparison chart and both natal charts, starts an
 * InterpretationLoader thread, adds over-scroll to the list and calls populatePlanets.
 * populatePlanets parses the "points" object of chart.json into two parallel lists once, then
 * reuses them whenever the view is recreated. storeScrollOffset records the over-scroll offset
 * that onPlanetClicked checks. onPause saves the first visible position, which the next
 * onViewCreated restores.
 */
package app.aspects2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.aspects.MultiPlanetInterpretationsFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.ImageOnlyAdapter;
import app.chart2.InterpretationLoader;
import app.model.ChartStructure;
import app.model.ImageInfo;
import app.model.PlanetValue;

import com.calranex.timepassages.R;

import java.util.ArrayList;
import java.util.Iterator;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONObject;

public class ComparePlanetsFragment extends Fragment {
    private final String logTag = "ComparePlanetsFragment";
    private ListView planetList;
    /**
     * First visible list position, passed to setSelectionFromTop so the list reopens where it was
     * left.
     */
    private int planetsIndex = 0;
    private ChartStructure chart, firstChart, secondChart;
    private String callerId, chartId;
    /**
     * Cleared only after a full parse succeeds. The list fields outlive the view, so a later view
     * creation reuses them without parsing again.
     */
    private boolean needsBuild = true;
    private Context context;
    /**
     * Parallel to planetJsons: index i in both refers to the same planet, so the tapped position
     * selects the matching JSON in the pager.
     */
    private final ArrayList<ImageInfo> listItems = new ArrayList<>();
    ArrayList<String> planetJsons = new ArrayList<>();
    /**
     * Latest over-scroll offset in pixels; it is 0 when the list is not pulled.
     */
    private float scrollOffset = 0;
    /**
     * Set in onCreate, so the usage count in populatePlanets is added at most once per fragment
     * instance.
     */
    boolean firstVisit;

    public ComparePlanetsFragment() {
    }
    private void storeScrollOffset(IOverScrollDecor view, int mFirst, float mOffset) {
        scrollOffset = mOffset;
    }
    /**
     * Builds the pager's arguments: the chart type ("harmony" when chart.notes is
     * "harmony_context", otherwise "relationship"), both first names trimmed, every planet's JSON
     * and the tapped position. The fragment's tag depends on whether the first natal chart is the
     * default user. It opens in the planets_container slot of the parent fragment manager.
     */
    private void onPlanetClicked(AdapterView parent, View view, int position, long id) {
        // ignore taps that end an over-scroll
        if (Math.abs(scrollOffset) > AppUtils.dpToPixels(1)) {
            return;
        }
        Fragment planetsFragment = MultiPlanetInterpretationsFragment.newInstance();
        Bundle args = new Bundle();
        if(chart.notes != null && chart.notes.equals("harmony_context"))
            args.putString("chartType", "harmony");
        else
            args.putString("chartType", "relationship");
        args.putString("callerId", callerId);
        args.putString("barText", context.getResources().getString(R.string.composite));
        args.putString("firstName", firstChart.firstName.trim());
        args.putString("firstName2;", secondChart.firstName.trim());
        args.putStringArrayList("jsonArrary", planetJsons);
        args.putInt("index",position);
        args.putBoolean("showLinks", true);
        planetsFragment.setArguments(args);
        if(firstChart.defaultUser)
            AppUtils.startFragmentInContainer(getParentFragmentManager(), R.id.planets_container, "GenericPlanetInterpMe", planetsFragment);
        else
            AppUtils.startFragmentInContainer(getParentFragmentManager(), R.id.planets_container, "GenericPlanetInterpOther", planetsFragment);
    }
    /**
     * Same argument keys that onViewCreated reads and onPause rewrites. planetsIndex is unboxed,
     * so passing null throws.
     */
    public static ComparePlanetsFragment newInstance(String callerType, String chartId, String natalChartId1, String natalChartId2, Integer planetsIndex) {
        ComparePlanetsFragment fragment = new ComparePlanetsFragment();
        Bundle args = new Bundle();
        args.putString("callerId", callerType);
        args.putInt("planetsIndex", planetsIndex);
        args.putString("chartId", chartId);
        args.putString("natalChartId1", natalChartId1);
        args.putString("natalChartId2", natalChartId2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * On the first successful run it fills listItems and planetJsons. Every run then attaches a
     * fresh adapter, restores the saved position and sets the click listener.
     */
    private void populatePlanets() {
        PlanetValue planetValue;
        if (needsBuild) {
            if(firstVisit) {
                firstVisit = false;
                AppUtils.addUsageCount(5);
            }
            String[] houseNames = context.getResources().getStringArray(R.array.houses);
            try {
                JSONObject mainObject = new JSONObject(chart.json);
                JSONObject planets = mainObject.getJSONObject("points");
                Iterator<String> planetKeys = planets.keys();
                while (planetKeys.hasNext()) {
                    String currentKey = planetKeys.next();
                    // Entries whose PlanetValue has no planetName are skipped, so list positions
                    // count only the accepted planets.
                    planetValue = new PlanetValue(currentKey, planets.getJSONObject(currentKey));
                    if (planetValue.planetName != null) {
                        ImageInfo planetObject = new ImageInfo();
                        // Reads as the second person's name, the planet and the first person's
                        // name with the house name. house is a 1-based numeric string, so "7"
                        // picks houseNames[6]. A non-numeric or out-of-range house throws, stops
                        // the loop and is logged below with needsBuild still true.
                        planetObject.description = secondChart.firstName.trim() + context.getResources().getString(R.string.is) + planetValue.planetName + context.getResources().getString(R.string.in_houses) + firstChart.firstName.trim() + context.getResources().getString(R.string.is)+houseNames[Integer.parseInt(planetValue.house) - 1];
                        // The icon is found by drawable name at runtime; getIdentifier returns 0
                        // when no drawable has that name.
                        planetObject.imageId = context.getResources().getIdentifier(planetValue.planetButtonName, "drawable", context.getPackageName());
                        listItems.add(planetObject);
                        planetJsons.add(planetValue.toString());
                    }
                }
                needsBuild = false;
            } catch (Exception e) {
                AppUtils.logError(context, logTag, "JSON Exception creating planets lists",
                        AppUtils.stackTraceToString(e), null);
            }
        }
        // A new adapter is created on every call, but it wraps the same listItems.
        ImageOnlyAdapter adapter = new ImageOnlyAdapter(context, R.layout.image_only_layout, listItems);
        planetList.setAdapter(adapter);
        planetList.setSelectionFromTop(planetsIndex, 0);
        planetList.setEnabled(true);
        planetList.setOnItemClickListener(this::onPlanetClicked);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstVisit = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_compare_planets, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // planetList is null when onViewCreated returned before binding it, and then the saved
        // position is left unchanged.
        if (getArguments() != null){
            getArguments().putString("callerId", callerId);
            getArguments().putString("chartId", chartId);
            if(planetList != null)
            getArguments().putInt("planetsIndex", planetList.getFirstVisiblePosition());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes the host activity's layout contains top_buttons_layout; it is hidden each time
        // this screen resumes.
        RelativeLayout topLayout = requireActivity().findViewById(R.id.top_buttons_layout);
        topLayout.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        if (getArguments() == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception error){
            }
            return;
        }
        callerId = getArguments().getString("callerId");
        chartId = getArguments().getString("chartId");
        String firstNatalId = getArguments().getString("natalChartId1");
        String secondNatalId = getArguments().getString("natalChartId2");
        planetsIndex = getArguments().getInt("planetsIndex", 0);
        ChartsDBHelper db = ChartsDBHelper.getInstance(context);
        chart = db.getGeneralChart(chartId);
        firstChart = db.getGeneralChart(firstNatalId);
        secondChart = db.getGeneralChart(secondNatalId);
        // With a missing chart the method returns before the list is bound, so the inflated layout
        // shows no rows.
        if (chart == null || firstChart == null || secondChart == null)
            return;
        if(chart.json == null) {
            AppUtils.showToast(context.getResources().getString(R.string.no_interps));
        } else {
            InterpretationLoader interpLoader = new InterpretationLoader(context, chart.chartType, chart);
            Thread interpThread = new Thread(interpLoader);
            interpThread.start();
        }
        planetList = view.findViewById(R.id.planets_list);
        OverScrollDecoratorHelper.setUpOverScroll(planetList);
        // Over-scroll updates feed storeScrollOffset, which onPlanetClicked reads to ignore taps
        // while the list is pulled.
        OverScrollDecoratorHelper.setUpOverScroll(planetList).setOverScrollUpdateListener(this::storeScrollOffset);
        populatePlanets();
    }
}
