/*
 * Supplies the three pages of the chart details pager from the host's arguments: position 0 is the
 * chart, 1 the planets page, and any other the aspects page. Each page gets chartId, chartType and
 * ScaleFactor; the planets and aspects pages also get callerId, barText and their own saved index.
 * The most recently created planets and aspects instances are kept so the host can ask them to pop
 * a child fragment.
 */
package app.chart;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class ChartPagerAdapter extends FragmentStateAdapter {

    /**
     * Last planets and aspects pages built by createFragment, handed back to the host for back
     * handling.
     */
    private PlanetsFragment planetsFragment;
    private AspectsMainFragment aspectsFragment;
    /**
     * Read on every createFragment call, so it must not be null when a page is created.
     */
    private final Bundle arguments;

    public ChartPagerAdapter(Fragment fragment, Bundle args) {
        super(fragment);
        arguments = args;
    }

    @Override
    public int getItemCount() {
        // Fixed page count: chart, planets and aspects.
        return 3;
    }

    @Override
    public Fragment createFragment(int position) {

        String callerId = arguments.getString("callerId");
        // Missing keys default to 0 for the page indexes, natal for the type and 1.0 for the
        // scale.
        int planetspage = arguments.getInt("planetsIndex", 0);
        int aspectpage = arguments.getInt("aspectsIndex", 0);
        String chartId = arguments.getString("chartId");

        String defaultChartType = "natal";
        String chartType = arguments.getString("chartType", defaultChartType);

        float chartScaleFactor = arguments.getFloat("ScaleFactor", 1.0f);


        if (position == 0) {
            Fragment chartFragment = ChartFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("chartId", chartId);
            bundle.putString("chartType", chartType);
            bundle.putFloat("ScaleFactor", chartScaleFactor);
            chartFragment.setArguments(bundle);
            return chartFragment;
        } else if (position == 1) {
            Fragment planetsFragment = PlanetsFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("chartId", chartId);
            bundle.putString("chartType", chartType);
            bundle.putFloat("ScaleFactor", chartScaleFactor);
            bundle.putString("callerId", callerId);
            bundle.putString("barText", arguments.getString("barText"));
            bundle.putInt("planetsIndex", planetspage);
            planetsFragment.setArguments(bundle);
            // Kept for getPlanetsFragment and replaced whenever the page is recreated.
            this.planetsFragment = (PlanetsFragment) planetsFragment;
            return planetsFragment;
        } else {
            Fragment aspectsFragment = AspectsMainFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("chartId", chartId);
            bundle.putString("chartType", chartType);
            bundle.putFloat("ScaleFactor", chartScaleFactor);
            bundle.putString("callerId", callerId);
            bundle.putString("barText", arguments.getString("barText"));
            bundle.putInt("aspectsIndex", aspectpage);
            aspectsFragment.setArguments(bundle);
            // Kept for getAspectsFragment under the same rule as the planets page.
            this.aspectsFragment = (AspectsMainFragment) aspectsFragment;
            return aspectsFragment;
        }
    }

    PlanetsFragment getPlanetsFragment() {
        return planetsFragment; // null until the page has been created
    }

    AspectsMainFragment getAspectsFragment() {
        return aspectsFragment; // null until the page has been created
    }
}
