/*
 * Lists the points of one stored chart, found by the chartId argument, as image rows described by
 * name, sign and house. loadPlanets builds the rows and a parallel list holding each point's JSON.
 * onPlanetClicked hands that list and the tapped index to PlanetInterpretationFragment in this
 * fragment's child container. The arguments bundle carries the first visible row across view
 * rebuilds: onPause writes it and onViewCreated passes it back to loadPlanets. Usage points are
 * added once per fragment instance, on its first load.
 */
package app.chart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.aspects.PlanetInterpretationFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.ImageOnlyAdapter;
import app.model.ChartStructure;
import app.model.ImageInfo;
import app.model.PlanetValue;

import com.calranex.timepassages.R;

import java.util.ArrayList;
import java.util.Iterator;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONObject;

/**
 * Planets page of the chart details: one row per point in the chart's "points" object, with its
 * sign and house. Tapping a row opens its interpretation in planets_container, over the list,
 * on this fragment's child back stack.
 */
public class PlanetsFragment extends Fragment {

    private final String tag = "PlanetsFragment";
    private ChartStructure chart;
    private String callerId;
    private String barText;
    private ListView planetList;
    private Context context;
    /**
     * Row data for the adapter, filled only in loadPlanets and kept in step with planetJsons.
     */
    private final ArrayList<ImageInfo> listItems = new ArrayList<>();
    private final ArrayList<String> planetJsons = new ArrayList<>();
    /**
     * Last over-scroll offset in pixels, written by the over-scroll listener; onPlanetClicked
     * drops taps while it exceeds 1 dp.
     */
    private float scrollOffset = 0f;
    /**
     * Set in onCreate rather than onViewCreated, so rebuilding the view on a back stack return
     * does not count usage again.
     */
    private boolean firstLoad;

    public PlanetsFragment() { }

    /**
     * The empty Bundle keeps getArguments non-null, which onViewCreated relies on and which
     * onPause fills with planetsIndex.
     */
    public static PlanetsFragment newInstance() {
        PlanetsFragment fragment = new PlanetsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Pops the open interpretation, if any. Returns false when only the list is showing, leaving
     * the back press to the caller.
     */
    public boolean popChildFragment() {
        // getChildFragmentManager throws when the fragment is not attached; that case, and any
        // failed pop, falls through to false.
        try {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
                return true;
            }
        } catch (Exception ignore) { }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.planets_layout, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // the first visible row is restored through planetsIndex when the view is rebuilt
        if (getArguments() != null && planetList != null) {
            getArguments().putInt("planetsIndex", planetList.getFirstVisiblePosition());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();

        Bundle args = getArguments();
        callerId = args.getString("callerId");
        barText = args.getString("barText");
        chart = ChartsDBHelper.getInstance(context).getGeneralChart(args.getString("chartId"));

        planetList = view.findViewById(R.id.planets_list);
        // Keeping the offset lets onPlanetClicked tell the end of an over-scroll bounce apart from
        // a real tap.
        OverScrollDecoratorHelper.setUpOverScroll(planetList).setOverScrollUpdateListener(
                (decor, state, offset) -> scrollOffset = offset);
        // the list is hidden while an interpretation is open over it
        getChildFragmentManager().addOnBackStackChangedListener(() -> planetList.setVisibility(
                getChildFragmentManager().getBackStackEntryCount() > 0 ? View.GONE : View.VISIBLE));
        // The listener above fires only on later changes, so the visibility is also set now, for a
        // view rebuilt while an interpretation is still on the child stack.
        planetList.setVisibility(
                getChildFragmentManager().getBackStackEntryCount() > 0 ? View.GONE : View.VISIBLE);

        // With no stored chart, the list stays empty.
        if (chart == null) {
            return;
        }

        // planetsIndex is 0 the first time, and afterwards the row saved by onPause.
        loadPlanets(args.getInt("planetsIndex", 0));
    }

    private void loadPlanets(int planetsIndex) {
        if (firstLoad) {
            firstLoad = false;
            AppUtils.addUsageCount(5);
        }

        // Both lists are cleared first so they stay in step when the view is rebuilt and
        // loadPlanets runs again.
        listItems.clear();
        planetJsons.clear();
        String[] houseNames = context.getResources().getStringArray(R.array.houses);
        try {
            JSONObject points = new JSONObject(chart.json).getJSONObject("points");
            for (Iterator<String> keys = points.keys(); keys.hasNext(); ) {
                String key = keys.next();
                PlanetValue planet = new PlanetValue(key, points.getJSONObject(key));
                // points without a planet name get no row
                if (planet.planetName != null) {
                    ImageInfo item = new ImageInfo();
                    // house is "1".."12" and houseNames is 0-based
                    item.description = planet.planetName + getString(R.string.inSign) + planet.sign + ", " + houseNames[Integer.parseInt(planet.house) - 1];
                    // getIdentifier returns 0 when no drawable has that name.
                    item.imageId = context.getResources().getIdentifier(planet.planetButtonName, "drawable", context.getPackageName());
                    listItems.add(item);
                    planetJsons.add(planet.toString());
                }
            }
        } catch (Exception e) {
            // An exception ends the loop: rows added before it stay, and the failing point has no
            // entry in either list.
            AppUtils.logError(context, tag, "JSON Exception creating planets list", AppUtils.stackTraceToString(e), null);
        }

        planetList.setAdapter(new ImageOnlyAdapter(context, R.layout.image_only_layout, listItems));
        // Puts the saved row at the top edge of the list.
        planetList.setSelectionFromTop(planetsIndex, 0);
        planetList.setOnItemClickListener(this::onPlanetClicked);
    }

    private void onPlanetClicked(AdapterView<?> parent, View view, int position, long id) {
        // ignore taps that end an over-scroll
        if (Math.abs(scrollOffset) > AppUtils.dpToPixels(1)) {
            return;
        }

        // Rebuilt from the row's stored JSON string, so the name and sign match the tapped row.
        PlanetValue planet = new PlanetValue(planetJsons.get(position));
        Fragment fragment = PlanetInterpretationFragment.newInstance();
        Bundle args = new Bundle();
        args.putString("chartType", chart.chartType);
        args.putString("callerId", callerId);
        args.putString("barText", barText);
        // planetJsons is filled in step with listItems, so row position i is entry i
        args.putStringArrayList("jsonArrary", planetJsons);
        args.putInt("index", position);
        args.putString("planet", planet.planetName);
        args.putString("signName", planet.sign);
        args.putBoolean("showLinks", true);
        fragment.setArguments(args);

        // Replacing inside planets_container through the child manager puts the entry on this
        // fragment's own back stack, which popChildFragment and the visibility listener read. The
        // tag depends on whether the chart is the default user's.
        AppUtils.startFragmentInContainer(getChildFragmentManager(), R.id.planets_container,
                chart.defaultUser ? "GenericPlanetInterpMe" : "GenericPlanetInterpOther", fragment);
    }
}
