/*
 * Hosts a three-page horoscope pager whose pages change only when one of three tab titles is
 * tapped; an underline slides under the chosen title and the other two titles are dimmed. The
 * shown page index lives in selectedTab. onPause writes it into the fragment arguments under
 * "type", and onCreateView reads it back, so a recreated view reopens the same page. Each page
 * fragment from HoroscopePagerAdapter can stack child fragments. Both re-tapping the current tab
 * and dismissIfReady pop those children before this fragment itself leaves the back stack. The
 * activity's top bar is hidden while the view exists and is shown again only by dismissIfReady.
 */
package app.horoscope;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.aspects.InfoSheetFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.ResultListener;

import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

public class ChartTabFragment extends Fragment  {

    private ChartsDBHelper settings;
    private Context context;
    /**
     * Set in onAttach from the host context, and given the caller id once the chart is found in
     * onCreateView.
     */
    private ResultListener listener;

    private final int firstTab = 0;
    private final int secondTab = 1;
    private final int thirdTab = 2;
    /**
     * 0, 1 or 2 for the page shown; it starts at 1, which is also the default when the "type"
     * argument is absent.
     */
    private int selectedTab = 1;
    private HoroscopePagerAdapter pagerAdapter;

    /**
     * Alpha given to the two titles that are not selected.
     */
    private final float dimmedAlpha = .5f;

    public ChartTabFragment() {

    }

    /**
     * Click handler of the first title; title is the tapped title and title2/title3 are the other
     * two. Tapping it while it is already selected first pops that page's child fragments, taking
     * the page back to its root view.
     */
    void selectFirstTab(View underline, TextView title, TextView title2, TextView title3, ViewPager2 pager, View v){
        if(selectedTab == 0){//Pop all child fragments
            YesterdayMainFragment frag = pagerAdapter.getFirstFragment();
            if(frag != null)
                frag.popAllChildFragments();
        }
        selectedTab = 0;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) underline.getLayoutParams();
        // The underline matches the title's text area, e.g. a 200px title with 16px padding on
        // each side gives a 168px underline.
        layoutParams.width = title.getWidth() - title.getPaddingStart()-title.getPaddingEnd();
        underline.setLayoutParams(layoutParams);
        // Slides the underline to the title's x over 100 ms; width and x are only valid after
        // layout, which is why the first call is delayed in onCreateView.
        underline.animate().x(title.getX()).setDuration(100);
        title.setAlpha(1);
        title2.setAlpha(dimmedAlpha);
        title3.setAlpha(dimmedAlpha);
        // Animated scroll; swiping is disabled, so the pager moves only through these handlers and
        // onCreateView.
        pager.setCurrentItem(0, true);
    }
    /**
     * Same steps as selectFirstTab for page 1, with the middle title passed as title.
     */
    private void selectSecondTab(View underline, TextView title, TextView title2, TextView title3, ViewPager2 pager, View v){
        if(selectedTab == 1){//Pop all child fragments
            TodayMainFragment frag = pagerAdapter.getSecondFragment();
            if(frag != null)
                frag.popAllChildFragments();
        }
        selectedTab = 1;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) underline.getLayoutParams();
        layoutParams.width = title.getWidth() - title.getPaddingStart()-title.getPaddingEnd();
        underline.setLayoutParams(layoutParams);
        underline.animate().x(title.getX()).setDuration(100);
        title.setAlpha(1);
        title2.setAlpha(dimmedAlpha);
        title3.setAlpha(dimmedAlpha);
        pager.setCurrentItem(1, true);
    }
    private void selectThirdTab(View underline, TextView title, TextView title2, TextView title3, ViewPager2 pager, View v){
        if(selectedTab == 2){//Pop all child fragments
            TomorrowMainFragment frag = pagerAdapter.getThirdFragment();
            if(frag != null)
                frag.popAllChildFragments();
        }
        selectedTab = 2;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) underline.getLayoutParams();
        layoutParams.width = title.getWidth() - title.getPaddingStart()-title.getPaddingEnd();
        underline.setLayoutParams(layoutParams);
        underline.animate().x(title.getX()).setDuration(100);
        title.setAlpha(1);
        title2.setAlpha(dimmedAlpha);
        title3.setAlpha(dimmedAlpha);
        pager.setCurrentItem(2, true);
    }
    /**simply mimic a button click based on the selected tab, so the underline
     * for the selected tab is adjusted once the layout has finished */
    private void clickSelectedTab(TextView secondTextView, TextView thirdTextView, TextView firstTextView){
        // Because selectedTab already names the tab being clicked, the handler also runs its
        // branch that pops child fragments.
        if(selectedTab == 1)
            secondTextView.performClick();
        else if(selectedTab == 2)
            thirdTextView.performClick();
        else
            firstTextView.performClick();
    }

    /**
     * Back-arrow handler: removes one child level, or this fragment when no child is left.
     */
    private void onCloseClicked(View v)
    {
        dismissIfReady();
    }

    private void onChooseClicked(View v)
    {
        showChooserDialog();
    }


    /**
     * Only callerId and chartId are stored; "type" is added later by onPause.
     */
    public static ChartTabFragment newInstance(String callerId, String chartId)
    {
        ChartTabFragment fragment = new ChartTabFragment();

        Bundle args = new Bundle();
        args.putString("callerId", callerId);
        args.putString("chartId", chartId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Shows a cancelable info sheet built from two string resources and tagged "chooser_popup".
     */
    private void showChooserDialog(){
        InfoSheetFragment infoSheetFragment = new InfoSheetFragment();
        Bundle args = new Bundle();
        args.putString("Title", context.getResources().getString(R.string.chooseteritstitle));
        args.putString("description", context.getResources().getString(R.string.chooseterits));

        infoSheetFragment.setArguments(args);
        infoSheetFragment.setCancelable(true);
        infoSheetFragment.show(requireActivity().getSupportFragmentManager(), "chooser_popup");
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try{
            // The host must implement ResultListener; any other context fails here with a
            // ClassCastException that names it.
            listener = (ResultListener) context;
        }catch(ClassCastException e) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        View view =  inflater.inflate(R.layout.horoscope_view, container, false);

        TextView header = view.findViewById(R.id.persDetailsHeading2);

        header.setText(context.getResources().getString(R.string.nav_horoscope).toUpperCase());

        if (context != null)
            settings = ChartsDBHelper.getInstance(context);

        Bundle args = getArguments();

        if (args == null) {
            try {
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }catch (Exception e){};
        }
        else {
            pagerAdapter = new HoroscopePagerAdapter(this, getArguments());

            ViewPager2 pager = view.findViewById(R.id.horoscpepager);
            pager.setAdapter(pagerAdapter);
            // With swiping off, the shown page stays in step with selectedTab, which only the tab
            // handlers update.
            pager.setUserInputEnabled(false);

            String callerId = args.getString("callerId");

            String chartId = args.getString("chartId");

            // Restores the page saved by onPause; a first open without "type" shows page 1.
            selectedTab = args.getInt("type", 1);

            // When the chart id is not found, this fragment pops itself and returns before the
            // back arrow, the choose button and the top bar are set up.
            if (settings.getGeneralChart(chartId) == null) {
                try {
                    requireActivity().getSupportFragmentManager().popBackStack();//pop self
                } catch (Exception e) {
                }
                return view;
            }
            else{
                // Tells the host that the horoscope view is showing for this caller.
                listener.onResult("HoroscopeChart", callerId);

                TextView tabTitle1 = view.findViewById(R.id.horoscopeTab0Title);
                TextView tabTitle2 = view.findViewById(R.id.horoscopeTab1Title);
                TextView tabTitle3 = view.findViewById(R.id.horoscopeTab2Title);
                View underline = view.findViewById(R.id.horoscpetabunderline);
                tabTitle1.setOnClickListener(v -> selectFirstTab(underline, tabTitle1, tabTitle2, tabTitle3, pager, v));
                tabTitle2.setOnClickListener(v -> selectSecondTab(underline, tabTitle2, tabTitle1, tabTitle3, pager, v));
                tabTitle3.setOnClickListener(v -> selectThirdTab(underline, tabTitle3, tabTitle1, tabTitle2, pager, v));
                // The pager jumps without animation. A click on the selected title is then posted
                // 100 ms later, so the underline is sized and placed once widths and positions
                // exist.
                if (selectedTab == 1) {
                    pager.setCurrentItem(1, false);//go right to the second page, no need to wait for animation
                }else if (selectedTab == 2) {
                    pager.setCurrentItem(2, false);//go right to the third page, no need to wait for animation
                }else{
                    pager.setCurrentItem(0, false);//go right to the first page, no need to wait for animation
                }
                //Animation of underline needs time for mainactivity layout to complete and then on the next frame have animation
                //alter views
               new Handler(Looper.getMainLooper()).postDelayed(() -> clickSelectedTab(tabTitle2, tabTitle3, tabTitle1), 100);
            }
        }

        view.findViewById(R.id.horoscopeBackArrow).setOnClickListener(v -> onCloseClicked(v));
        view.findViewById(R.id.horoscpeChooseBtn).setOnClickListener(v -> onChooseClicked(v));//show the infosheet

        LinearLayout.LayoutParams btnparams = (LinearLayout.LayoutParams)view.findViewById(R.id.horoscopeHeaderRow).getLayoutParams();
        // Moves the header row below the status bar by the bar's height.
        btnparams.topMargin = AppUtils.getStatusBarHeight(requireActivity());

        //hide the activity's topbar while this fragment is shown
        RelativeLayout topbar = requireActivity().findViewById(R.id.topbar);
        // Stays hidden until dismissIfReady makes it visible again.
        topbar.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        Bundle bundle = getArguments();
        try {
            if(bundle != null) {
                // Saves the current page into the arguments, which stay with the fragment, so the
                // next onCreateView starts on that page.
                bundle.putInt("type", selectedTab);
            }
        }catch (Exception e){
        }

    }

    @Override
    public void onResume() {
        // The cast requires the host to be MainActivity; the background is set again on every
        // resume.
        super.onResume();

        ((MainActivity)requireActivity()).setBackgroundImage(ContextCompat.getDrawable(context, R.drawable.empty_bg));
    }

    /**
     * Back handling for this screen. On the shown page it pops one child fragment if there is one
     * and stops there. Only when the page has no child is the top bar shown and this fragment
     * popped.
     */
    public void dismissIfReady(){
        if(getActivity() == null) return;

        if (selectedTab == 0){
            YesterdayMainFragment frag = pagerAdapter.getFirstFragment();
            if(frag != null && frag.popChildFragment()){//the view is popped so not done yet
                return;//there was a child pop it and done
            }
        }
        else if (selectedTab == 1){
            TodayMainFragment frag = pagerAdapter.getSecondFragment();
            if(frag != null && frag.popChildFragment()){//the view is popped so not done yet
                return;//there was a child pop it and done
            }
        }
        else if (selectedTab == 2){
            TomorrowMainFragment frag = pagerAdapter.getThirdFragment();
            if(frag != null && frag.popChildFragment()){//the view is popped so not done yet
                return;//there was a child pop it and done
            }
        }

        //there are no more child fragments of this class
        RelativeLayout topbar = getActivity().findViewById(R.id.topbar);
        // Restored before the pop so the screen underneath has its top bar again.
        topbar.setVisibility(View.VISIBLE);

        try {
            requireActivity().getSupportFragmentManager().popBackStack();//pop self when no more child fragments
        }catch (Exception e){

        }

    }
}
