/*
 * Supplies the four pages of the comparison pager, all built from one shared Bundle: position 0 is
 * the chart image, 1 the planets, 2 the aspects and 3 the compatibility meter. It keeps the
 * planets and aspects fragments it creates so the host can send back presses to them; both stay
 * null until their page is created.
 */
package app.aspects2;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class ComparisonPagerAdapter extends FragmentStateAdapter {

    /**
     * The host's own Bundle, read each time a page is created, so later writes by the host are
     * seen.
     */
    private final Bundle arguments;

    private ComparePlanetsMainFragment planetsFragment;
    private CompareAspectsMainFragment aspectsFragment;



    public ComparisonPagerAdapter(@NonNull Fragment fragment, Bundle arguments) {
        super(fragment);
        this.arguments = arguments;
    }

    public ComparePlanetsMainFragment getPlanetsFragment() {
        return planetsFragment;
    }

    @Override
    public int getItemCount() {
        // Must match the positions handled below; any position other than 0, 1 or 3 gets an
        // aspects page.
        return 4;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        //region Fetching values from Bundle
        Float scaleFactor = arguments.getFloat("ScaleFactor", 1.0f);
        String callerId=arguments.getString("callerId");
        String chartId=arguments.getString("chartId");
        String chartId1 = arguments.getString("natalChartId1");
        String chartId2=arguments.getString("natalChartId2");
        Integer planetsIndex=arguments.getInt("planetsIndex",0);
        Integer aspectsIndex=arguments.getInt("aspectsIndex",0);
        //endregion

        if (position == 3) {
            return CompareMeterFragment.newInstance(chartId, chartId1, chartId2);
        }
        else if (position == 0) {
            return ChartImageFragment.newInstance(chartId, chartId1, chartId2, scaleFactor);
        } else if (position == 1) {
            planetsFragment = ComparePlanetsMainFragment.newInstance(callerId, chartId, chartId1, chartId2, planetsIndex);
            return planetsFragment;
        } else {
            aspectsFragment = CompareAspectsMainFragment.newInstance(callerId, chartId, chartId1, chartId2, aspectsIndex);
            return aspectsFragment;
        }
    }

    public CompareAspectsMainFragment getAspectsFragment() {
        return aspectsFragment;
    }
}
