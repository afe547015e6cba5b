/*
 * Routes a click to the host ChartTabFragment. The listener captures a root view, three text views
 * and a ViewPager2 once, and each onClick passes them on to selectFirstTab.
 */
package app.horoscope;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

    public final class HoroscopeClickListener implements View.OnClickListener {
        public final ChartTabFragment host;
        public final View view;
        public final TextView titleView;
        public final TextView subtitleView;
        public final TextView bodyView;
        public final ViewPager2 pager;

        /**
         * Each reference is stored as given, with no null check. selectFirstTab later receives
         * exactly these objects in this order, followed by the clicked view.
         */
        public HoroscopeClickListener(ChartTabFragment host, View view, TextView titleView, TextView subtitleView, TextView bodyView, ViewPager2 pager) {
            this.host = host;
            this.view = view;
            this.titleView = titleView;
            this.subtitleView = subtitleView;
            this.bodyView = bodyView;
            this.pager = pager;
        }

        /**
         * On every click, hands all of them plus the clicked view to
         * ChartTabFragment.selectFirstTab; it keeps no state of its own.
         */
        @Override
        public final void onClick(View clickedView) {
            this.host.selectFirstTab(this.view, this.titleView, this.subtitleView, this.bodyView, this.pager, clickedView);
        }
    }
