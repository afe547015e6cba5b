/*
 * Intro screen for the "Me" profile that lets the user start a new chart or open a help sheet. On
 * attach it keeps the host activity as a ResultListener. onCreateView reports "Me"/"Launching" to
 * that listener, wires the click and key handlers, and lays the screen out under the status bar.
 * Starting a chart hides the bottom bar and, when the network is reachable, opens
 * ChartEditFragment modally with "NewChart" and "Me" arguments. Back pops the previous fragment or
 * reopens the current chart.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.aspects.InfoSheetFragment;

import app.chart2.AppUtils;
import app.chart2.ResultListener;

import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

public class MeProfileIntroFragment extends Fragment {
    private ResultListener listener;
    private final String tag = "MeProfileIntro";

    /**
     * The row is unclickable only while this method runs, so startModalFragment happens in
     * between. When offline, a toast is shown and the bottom bar stays hidden.
     */
    private void openNewChart(RelativeLayout view, View v5) {
        ((RelativeLayout) requireActivity().findViewById(R.id.bottomBar)).setVisibility(View.GONE);
        view.setClickable(false);
        if (AppUtils.isNetworkConnected(requireActivity())) {
            Fragment fragment = ChartEditFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("type", "NewChart");
            args.putString("callerId", "Me");
            fragment.setArguments(args);
            AppUtils.startModalFragment(requireActivity(), "EditMyChart", fragment);

        } else {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.no_internet_connection));
        }
        view.setClickable(true);
    }

    /**
     * Same steps as openNewChart, applied to the icon view.
     */
    private void openNewChartFromIcon(AppCompatImageView view, View v5) {
        ((RelativeLayout) requireActivity().findViewById(R.id.bottomBar)).setVisibility(View.GONE);
        view.setClickable(false);
        if (AppUtils.isNetworkConnected(requireActivity())) {
            Fragment fragment = ChartEditFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("type", "NewChart");
            args.putString("callerId", "Me");
            fragment.setArguments(args);
            AppUtils.startModalFragment(requireActivity(), "EditMyChart", fragment);

        } else {
            AppUtils.showToast(requireActivity().getResources().getString(R.string.no_internet_connection));
        }
        view.setClickable(true);
    }

    private void onHelpClick(View v) {
        showChooser();
    }

    private void onInfoClick(View v) {
        showChooser();
    }

    /**
     * Only the key-down of back is handled and consumed; the matching key-up returns false.
     */
    private boolean onBackKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            return true;

        }
        return false;
    }

    public static MeProfileIntroFragment newInstance() {
        return new MeProfileIntroFragment();
    }

    /**
     * With more than one back-stack entry, the top entry is popped; otherwise the host, cast to
     * MainActivity, reopens the current chart. Any exception, such as a detached fragment or a
     * host of another class, is swallowed.
     */
    private void goBack() {
        try {
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStackImmediate();
            } else {
                ((MainActivity) requireActivity()).openCurrentChart();
            }
        } catch (Exception e) {
        }
    }

    private void showChooser() {
        InfoSheetFragment infoSheet = new InfoSheetFragment();
        Bundle args = new Bundle();
        args.putString("Title", requireActivity().getResources().getString(R.string.me_help_title));
        args.putString("description", requireActivity().getResources().getString(R.string.me_help_description2));
        infoSheet.setArguments(args);
        // The sheet is cancellable, so back or a tap outside closes it.
        infoSheet.setCancelable(true);
        infoSheet.show(requireActivity().getSupportFragmentManager(), "chooser_popup");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // onAttach runs before onCreateView, so listener is set by the time onCreateView calls
            // it.
            listener = (ResultListener) context;
        } catch (ClassCastException e) {
            // A host that does not implement ResultListener makes the attach fail with this
            // message.
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_me_intro_view, container, false);

        listener.onResult("Me", "Launching");
        RelativeLayout startNewChart = view.findViewById(R.id.startNewChart);
        startNewChart.setOnClickListener(v -> this.openNewChart(startNewChart, v));
        AppCompatImageView startNewChartIcon = view.findViewById(R.id.startNewChartIcon);
        startNewChartIcon.setOnClickListener(v -> this.openNewChartFromIcon(startNewChartIcon, v));
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.ayanamsaBG));
        // These layout flags let the content draw behind the status bar.
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        view.findViewById(R.id.chartEdit).setOnClickListener(this::onHelpClick);
        // onInfoClick is bound to the goBack view, so that view opens the same help sheet as
        // chartEdit.
        view.findViewById(R.id.goBack).setOnClickListener(this::onInfoClick);
        int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());
        LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) view.findViewById(R.id.header).getLayoutParams();
        // The header's top margin equals the status bar height, so the header sits just below the
        // bar rather than under it.
        params.topMargin = statusBarHeight;

        // The view must hold focus for its key listener to receive the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(this::onBackKey);
        return view;
    }

    @Override
    public void onResume() {
        // Runs on each resume, so the host's background image is reapplied whenever this screen
        // becomes active again.
        super.onResume();

        ((MainActivity) requireActivity()).setBackgroundImage(ContextCompat.getDrawable(requireContext(), R.drawable.chart_me_bg));
    }

}
