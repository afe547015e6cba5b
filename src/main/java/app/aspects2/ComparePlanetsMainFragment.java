/*
 * Hosts the planet list in its planets_container child slot, forwarding its five arguments to a
 * new ComparePlanetsFragment. The interpretation pager that the list opens lands in the same child
 * container, and popChildIfNeeded lets the caller step back through those child screens.
 */
package app.aspects2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.chart2.AppUtils;

import com.calranex.timepassages.R;

public class ComparePlanetsMainFragment extends Fragment {
    private final String logTag = "ComparePlanetsMainFragment";

    public ComparePlanetsMainFragment() {
    }
    public static ComparePlanetsMainFragment newInstance(String callerId, String chartId, String natalChartId1, String natalChartId2, Integer planetsIndex) {
        ComparePlanetsMainFragment fragment = new ComparePlanetsMainFragment();
        Bundle args = new Bundle();
        args.putString("callerId", callerId);
        args.putInt("planetsIndex", planetsIndex);
        args.putString("chartId", chartId);
        args.putString("natalChartId1", natalChartId1);
        args.putString("natalChartId2", natalChartId2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Pops only when the child back stack holds more than one entry, so the bottom entry stays.
     * Returns true when it popped, letting the caller treat the back press as handled. Any
     * exception yields false.
     */
    public boolean popChildIfNeeded() {
        try {
            if (getChildFragmentManager().getBackStackEntryCount() > 1) {
                getChildFragmentManager().popBackStackImmediate();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compare_planets_main, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        if (args == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception error){
            }
            return;
        }
        Fragment planetsFragment = ComparePlanetsFragment.newInstance(args.getString("callerId"), args.getString("chartId"), args.getString("natalChartId1"), args.getString("natalChartId2"), args.getInt("planetsIndex", 0));
        // Adds the list only when the container is empty, so a child restored by the fragment
        // manager is kept and the instance built above is discarded.
        if (getChildFragmentManager().findFragmentById(R.id.planets_container) == null)
            AppUtils.startFragmentInContainer(getChildFragmentManager(), R.id.planets_container, "GenericPlanetMainInterp", planetsFragment);
    }
}
