/*
 * Supplies three ViewPager2 pages for yesterday, today and tomorrow, each created from the
 * "callerId" and "chartId" strings in one shared arguments bundle. Each page type is remembered in
 * a field so the package can reach it through the getters. With null arguments the count is zero,
 * so createFragment is never asked to read the missing bundle.
 */
package app.horoscope;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class HoroscopePagerAdapter extends FragmentStateAdapter {
    private final Bundle arguments;
    /**
     * Each field holds the last fragment created for its position, is null until that page is
     * created, and is replaced whenever the adapter creates that page again.
     */
    private TodayMainFragment secondFragment;
    private YesterdayMainFragment firstFragment;
    private TomorrowMainFragment thirdFragment;

    public HoroscopePagerAdapter(Fragment fm, Bundle arguments) {
        super(fm);

        this.arguments = arguments;
    }

    TomorrowMainFragment getThirdFragment() {
        return thirdFragment;
    }

    YesterdayMainFragment getFirstFragment() {
        return firstFragment;
    }

    @Override
    public int getItemCount() {
        if (arguments == null) return 0;
        return 3;
    }

    @Override
    public Fragment createFragment(int position) {
        // Called to instantiate the fragment for the given page.

        String callerId = arguments.getString("callerId");
        String chartId = arguments.getString("chartId");

        // Position 0 is yesterday and 1 is today; any other position falls through to tomorrow.
        if (position == 0) {
            YesterdayMainFragment firstPage = YesterdayMainFragment.newInstance(callerId, chartId);
            firstFragment = firstPage;
            return firstFragment;
        } else if (position == 1) {
            TodayMainFragment secondPage = TodayMainFragment.newInstance(callerId, chartId);
            secondFragment = secondPage;
            return secondFragment;
        }

        TomorrowMainFragment thirdPage = TomorrowMainFragment.newInstance(callerId, chartId);
        thirdFragment = thirdPage;
        return thirdFragment;
    }

    TodayMainFragment getSecondFragment() {
        return secondFragment;
    }
}
