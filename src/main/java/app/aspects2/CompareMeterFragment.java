/*
 * Shows a compatibility meter for a comparison chart. onViewCreated reads the comparison chart id
 * and two natal chart ids from the arguments and loads all three charts through ChartsDBHelper.
 * When the chart has JSON, it starts an InterpretationLoader on a background thread. It then binds
 * the bar, score, band-text and title views and calls populateMeter, which fills each row from the
 * "Compatibility Meter" array in chart.json. Tapping a row container fades that row's title and
 * band text in or out through the toggle methods, which share fadeIn and fadeOut. onPause writes
 * the three ids back into the arguments bundle.
 */
package app.aspects2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.InterpretationLoader;
import app.model.ChartStructure;

import com.calranex.timepassages.R;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompareMeterFragment extends Fragment {
    private final String logTag = "CompareMeterFragment";
    /**
     * Read from the arguments in onViewCreated and written back to them in onPause.
     */
    private String chartId, firstNatalId, secondNatalId;
    private LinearLayoutCompat meterLayout;
    /**
     * One bar per meter row; populateMeter sets each bar's progress to the row score, rounded and
     * clamped to 0..10.
     */
    private ProgressBar overallMeter, longTermMeter, careerMeter, homeMeter, communicationMeter,
            moneyMeter, romanticMeter;
    /**
     * Per row, the Score view holds the "x.x/10" text, the Label view the low/mid/high band text
     * and the Title view a heading that toggles with the label. The overall row has only a label,
     * with no title view.
     */
    private TextView overallScore, longTermScore, careerScore, homeScore, communicationScore,
            moneyScore, romanticScore, overallLabel, longTermLabel, careerLabel, homeLabel,
            communicationLabel, moneyLabel, romanticLabel, longTermTitle, careerTitle, homeTitle,
            communicationTitle, moneyTitle, romanticTitle;
    /**
     * Comparison chart: its json carries the meter data, and a notes value of "harmony_context"
     * hides the romantic row.
     */
    private ChartStructure chart;
    /**
     * Set in onViewCreated when any of the three charts is missing from the database;
     * populateMeter checks it first.
     */
    private boolean loadFailed = false;
    /**
     * The host activity, captured in onViewCreated and used for the database, logging and resource
     * lookups.
     */
    private Context context;

    public CompareMeterFragment() {
    }
    /**
     * Stores the three ids under the keys that onViewCreated reads and onPause rewrites. A
     * fragment built without arguments pops itself in onViewCreated, so create instances through
     * this factory.
     */
    public static CompareMeterFragment newInstance(String chartId, String natalChartId1, String natalChartId2) {
        CompareMeterFragment fragment = new CompareMeterFragment();
        Bundle args = new Bundle();
        args.putString("chartId", chartId);
        args.putString("natalChartId1", natalChartId1);
        args.putString("natalChartId2", natalChartId2);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Walks the meter entries in order, and each recognised label updates its own row. If the same
     * label appears twice, the later entry wins. Unknown labels are ignored. A malformed entry is
     * logged and skipped, so the remaining rows still fill. A missing "Compatibility Meter" key,
     * or unparsable chart.json, throws to the outer catch, is logged, and leaves every row
     * untouched.
     */
    private void populateMeter() {
        // When loadFailed is set, the fragment removes itself by popping the activity back stack,
        // and any exception from that is swallowed.
        if(loadFailed) {
            try {
                Objects.requireNonNull(requireActivity()).getSupportFragmentManager().popBackStack();
            } catch(Exception e) {
            }
            return;
        }
        try {
            JSONObject mainObject = new JSONObject(chart.json);
            JSONArray meterObject = new JSONArray(mainObject.getJSONArray("Compatibility Meter").toString());
            JSONArray meterItemArray = null;
            // Becomes 1 only when a "Romantic Attraction" entry is applied. If it stays 0 after
            // the loop, the romantic row container is hidden.
            int goodOverall = 0;
            String label = "";
            int score = 0;
            int meterIndex = 0;
            String meterLabel = "0";
            try {
                for (int u = 0; u < meterObject.length(); u++) {
                    try {
                        // Each element must itself be an array, with the label at index 0 and a
                        // numeric score at index 1.
                        meterItemArray = new JSONArray(meterObject.getJSONArray(u).toString());
                        label = meterItemArray.getString(0);
                        double doubleScore = meterItemArray.getDouble(1);
                        // The bar gets the rounded integer; for example, 6.46 rounds to 6.
                        score = (int) Math.round(doubleScore);
                        if(score < 0)
                            score = 0;
                        else if(score > 10)
                            score = 10;
                        // The double is clamped separately so the text never reads beyond 0.0/10
                        // or 10.0/10. For example, 12.3 gives bar 10, text "10.0/10" and the high
                        // band.
                        if(doubleScore < 0)
                            doubleScore = 0;
                        else if(doubleScore > 10)
                            doubleScore = 10;
                        // Formatted with the default locale, so the decimal separator follows the
                        // device; 6.46 shows as "6.5/10" or "6,5/10".
                        meterLabel = String.format(Locale.getDefault(), "%.1f", doubleScore) + "/10";
                        // Bands: below 4 is low (0), 4 up to but not including 7 is mid (1), and 7
                        // through 10 is high (2). For example, 6.46 is mid.
                        if(doubleScore < 4)
                            meterIndex = 0;
                        else if (doubleScore < 7)
                            meterIndex = 1;
                        else if(doubleScore <= 10)
                            meterIndex = 2;
                    } catch (Exception e) {
                        if (meterItemArray == null)
                            AppUtils.logError(context, logTag, "null compatibility element encountered",
                                    AppUtils.stackTraceToString(e), null);
                        else
                            AppUtils.logError(context, logTag, "Exception parsing compatibility element:" +
                                            meterItemArray, AppUtils.stackTraceToString(e),
                                    null);
                        // Skipping here keeps the previous element's label, score and band from
                        // being applied a second time.
                        continue;
                    }
                    if (label != null) {
                        // Labels must match these strings exactly, including case and the
                        // ampersand.
                        switch (label) {
                            case "Overall Score":
                                overallMeter.setProgress(score);
                                overallScore.setText(meterLabel);
                                // The band text is set but kept GONE, so it appears only after the
                                // user taps the row.
                                overallLabel.setVisibility(View.GONE);
                                switch (meterIndex) {
                                    case 0:
                                        overallLabel.setText(requireActivity().getResources().getString(R.string.meter_overall_low));
                                        break;
                                    case 1:
                                        overallLabel.setText(requireActivity().getResources().getString(R.string.meter_overall_mid));
                                        break;
                                    case 2:
                                        overallLabel.setText(requireActivity().getResources().getString(R.string.meter_overall_high));
                                        break;
                                }
                                break;
                            case "Long Term":
                                longTermMeter.setProgress(score);
                                longTermScore.setText(meterLabel);
                                // Title and band text start hidden together; the toggle later
                                // checks the title's visibility and fades both.
                                longTermTitle.setVisibility(View.GONE);
                                longTermLabel.setVisibility(View.GONE);
                                switch (meterIndex) {
                                    case 0:
                                        longTermLabel.setText(requireActivity().getResources().getString(R.string.meter_long_term_low));
                                        break;
                                    case 1:
                                        longTermLabel.setText(requireActivity().getResources().getString(R.string.meter_long_term_mid));
                                        break;
                                    case 2:
                                        longTermLabel.setText(requireActivity().getResources().getString(R.string.meter_long_term_high));
                                        break;
                                }
                                break;
                            case "Career Support":
                                careerMeter.setProgress(score);
                                careerScore.setText(meterLabel);
                                careerTitle.setVisibility(View.GONE);
                                careerLabel.setVisibility(View.GONE);
                                switch (meterIndex) {
                                    case 0:
                                        careerLabel.setText(requireActivity().getResources().getString(R.string.meter_career_low));
                                        break;
                                    case 1:
                                        careerLabel.setText(requireActivity().getResources().getString(R.string.meter_career_mid));
                                        break;
                                    case 2:
                                        careerLabel.setText(requireActivity().getResources().getString(R.string.meter_career_high));
                                        break;
                                }
                                break;
                            case "Home & Family":
                                homeMeter.setProgress(score);
                                homeScore.setText(meterLabel);
                                homeTitle.setVisibility(View.GONE);
                                homeLabel.setVisibility(View.GONE);
                                switch (meterIndex) {
                                    case 0:
                                        homeLabel.setText(requireActivity().getResources().getString(R.string.meter_home_low));
                                        break;
                                    case 1:
                                        homeLabel.setText(requireActivity().getResources().getString(R.string.meter_home_mid));
                                        break;
                                    case 2:
                                        homeLabel.setText(requireActivity().getResources().getString(R.string.meter_home_high));
                                        break;
                                }
                                break;
                            case "Communication":
                                communicationMeter.setProgress(score);
                                communicationScore.setText(meterLabel);
                                communicationTitle.setVisibility(View.GONE);
                                communicationLabel.setVisibility(View.GONE);
                                switch (meterIndex) {
                                    case 0:
                                        communicationLabel.setText(requireActivity().getResources().getString(R.string.meter_communication_low));
                                        break;
                                    case 1:
                                        communicationLabel.setText(requireActivity().getResources().getString(R.string.meter_communication_mid));
                                        break;
                                    case 2:
                                        communicationLabel.setText(requireActivity().getResources().getString(R.string.meter_communication_high));
                                        break;
                                }
                                break;
                            case "Money":
                                moneyMeter.setProgress(score);
                                moneyScore.setText(meterLabel);
                                moneyTitle.setVisibility(View.GONE);
                                moneyLabel.setVisibility(View.GONE);
                                switch (meterIndex) {
                                    case 0:
                                        moneyLabel.setText(requireActivity().getResources().getString(R.string.meter_money_low));
                                        break;
                                    case 1:
                                        moneyLabel.setText(requireActivity().getResources().getString(R.string.meter_money_mid));
                                        break;
                                    case 2:
                                        moneyLabel.setText(requireActivity().getResources().getString(R.string.meter_money_high));
                                        break;
                                }
                                break;
                            case "Romantic Attraction":
                                romanticMeter.setProgress(score);
                                romanticScore.setText(meterLabel);
                                romanticTitle.setVisibility(View.GONE);
                                romanticLabel.setVisibility(View.GONE);
                                switch (meterIndex) {
                                    case 0:
                                        romanticLabel.setText(requireActivity().getResources().getString(R.string.meter_romantic_low));
                                        break;
                                    case 1:
                                        romanticLabel.setText(requireActivity().getResources().getString(R.string.meter_romantic_mid));
                                        break;
                                    case 2:
                                        romanticLabel.setText(requireActivity().getResources().getString(R.string.meter_romantic_high));
                                        break;
                                }
                                // Marks that the romantic row received data, so it is not hidden
                                // after the loop.
                                goodOverall = 1;
                                break;
                            default:
                                break;
                        }
                    } else
                        AppUtils.logError(context, logTag, "Null Key: building compatibility meter", meterItemArray.toString(), null);
                }
                // Both checks target meterLayout, the container of the romantic row. It is hidden
                // when no romantic entry was applied, or whenever the chart is in the harmony
                // context.
                if (goodOverall == 0)
                    meterLayout.setVisibility(View.GONE);
                if(chart.notes != null && chart.notes.equals("harmony_context"))
                    meterLayout.setVisibility(View.GONE);
            } catch (Exception e) {
                AppUtils.logError(context, logTag, "Exception building compatibility meter",
                        AppUtils.stackTraceToString(e), null);
            }
        } catch (Exception e) {
            AppUtils.logError(context, logTag, "Exception building compatibility meter",
                    AppUtils.stackTraceToString(e), null);
        }
    }
    /**
     * Fades the view to transparent over 300 ms, then sets it GONE at the end so the row
     * collapses. setListener replaces any listener that an earlier fadeIn left on the same view's
     * animator.
     */
    private void fadeOut(final TextView view) {
        view.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
    }
    private void toggleOverall(View view) {
        // The overall row has no title, so its band text's own visibility decides the direction.
        // isShown is also false when an ancestor is hidden.
        if (overallLabel.isShown()) {
            fadeOut(overallLabel);
        } else {
            fadeIn(overallLabel);
        }
    }
    /**
     * The title's visibility decides the direction, and the title and band text always fade
     * together, so they stay in step. The other row toggles follow the same pattern.
     */
    private void toggleLongTerm(View view) {
        if (longTermTitle.isShown()) {
            fadeOut(longTermTitle);
            fadeOut(longTermLabel);
        } else {
            fadeIn(longTermTitle);
            fadeIn(longTermLabel);
        }
    }
    private void toggleCareer(View view) {
        if (careerTitle.isShown()) {
            fadeOut(careerTitle);
            fadeOut(careerLabel);
        } else {
            fadeIn(careerTitle);
            fadeIn(careerLabel);
        }
    }
    private void toggleHome(View view) {
        if (homeTitle.isShown()) {
            fadeOut(homeTitle);
            fadeOut(homeLabel);
        } else {
            fadeIn(homeTitle);
            fadeIn(homeLabel);
        }
    }
    private void toggleCommunication(View view) {
        if (communicationTitle.isShown()) {
            fadeOut(communicationTitle);
            fadeOut(communicationLabel);
        } else {
            fadeIn(communicationTitle);
            fadeIn(communicationLabel);
        }
    }
    private void toggleMoney(View view) {
        if (moneyTitle.isShown()) {
            fadeOut(moneyTitle);
            fadeOut(moneyLabel);
        } else {
            fadeIn(moneyTitle);
            fadeIn(moneyLabel);
        }
    }
    /**
     * Attached to meterLayout, the romantic row container.
     */
    private void toggleRomantic(View view) {
        if (romanticTitle.isShown()) {
            fadeOut(romanticTitle);
            fadeOut(romanticLabel);
        } else {
            fadeIn(romanticTitle);
            fadeIn(romanticLabel);
        }
    }
    /**
     * Alpha is reset to 0 first because a view hidden by fadeOut, or GONE from the start, may
     * still hold alpha 1. It becomes VISIBLE when the animation starts, so it fades in from
     * transparent.
     */
    public void fadeIn(final TextView view) {
        view.setAlpha(0f);
        view.animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compare_meter, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the current ids back so a recreated view reads the same charts. The ids are null
        // if onViewCreated returned before reading them.
        if (getArguments() != null) {
            getArguments().putString("chartId", chartId);
            getArguments().putString("natalChartId1", firstNatalId);
            getArguments().putString("natalChartId2", secondNatalId);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        // Without arguments the fragment cannot know which charts to show, so it pops itself
        // immediately and ignores any failure.
        if (getArguments() == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception error) {
            }
            return;
        }
        chartId = getArguments().getString("chartId");
        firstNatalId = getArguments().getString("natalChartId1");
        secondNatalId = getArguments().getString("natalChartId2");
        ChartsDBHelper db = ChartsDBHelper.getInstance(context);
        chart = db.getGeneralChart(chartId);
        ChartStructure firstChart = db.getGeneralChart(firstNatalId);
        ChartStructure secondChart = db.getGeneralChart(secondNatalId);
        // Returns before any view is bound or any listener is attached, so the screen stays as
        // inflated.
        if (chart == null || firstChart == null || secondChart == null) {
            loadFailed = true;
            return;
        }
        // Without JSON a toast is shown. populateMeter still runs and logs its parse failure.
        if (chart.json == null) {
            AppUtils.showToast(context.getResources().getString(R.string.no_interps));
        } else {
            // The loader runs on a plain thread that is never joined, so populateMeter proceeds
            // without waiting for it.
            InterpretationLoader interpLoader = new InterpretationLoader(context, chart.chartType, chart);
            Thread interpThread = new Thread(interpLoader);
            interpThread.start();
        }
        LinearLayoutCompat overallLayout = view.findViewById(R.id.overall_layout);
        LinearLayoutCompat longLayout = view.findViewById(R.id.long_layout);
        LinearLayoutCompat careerLayout = view.findViewById(R.id.career_layout);
        LinearLayoutCompat homeLayout = view.findViewById(R.id.home_layout);
        LinearLayoutCompat communicationLayout = view.findViewById(R.id.communication_layout);
        LinearLayoutCompat moneyLayout = view.findViewById(R.id.money_layout);
        meterLayout = view.findViewById(R.id.love_layout);
        overallMeter = view.findViewById(R.id.overall_meter);
        longTermMeter = view.findViewById(R.id.long_term_meter);
        careerMeter = view.findViewById(R.id.career_meter);
        homeMeter = view.findViewById(R.id.home_meter);
        communicationMeter = view.findViewById(R.id.comm_meter);
        moneyMeter = view.findViewById(R.id.money_meter);
        romanticMeter = view.findViewById(R.id.love_meter);
        overallScore = view.findViewById(R.id.overall_score);
        longTermScore = view.findViewById(R.id.long_term_score);
        careerScore = view.findViewById(R.id.career_score);
        homeScore = view.findViewById(R.id.home_score);
        communicationScore = view.findViewById(R.id.comm_score);
        moneyScore = view.findViewById(R.id.money_score);
        romanticScore = view.findViewById(R.id.love_score);
        overallLabel = view.findViewById(R.id.overall_label);
        longTermLabel = view.findViewById(R.id.long_term_label);
        careerLabel = view.findViewById(R.id.career_label);
        homeLabel = view.findViewById(R.id.home_label);
        communicationLabel = view.findViewById(R.id.comm_label);
        moneyLabel = view.findViewById(R.id.money_label);
        romanticLabel = view.findViewById(R.id.love_label);
        longTermTitle = view.findViewById(R.id.long_title);
        careerTitle = view.findViewById(R.id.career_title);
        homeTitle = view.findViewById(R.id.home_title);
        communicationTitle = view.findViewById(R.id.comm_title);
        moneyTitle = view.findViewById(R.id.money_title);
        romanticTitle = view.findViewById(R.id.love_title);
        // Must come after every view above is bound, because populateMeter writes to them. Click
        // listeners are attached only after the rows are filled.
        populateMeter();
        overallLayout.setOnClickListener(this::toggleOverall);
        longLayout.setOnClickListener(this::toggleLongTerm);
        careerLayout.setOnClickListener(this::toggleCareer);
        homeLayout.setOnClickListener(this::toggleHome);
        communicationLayout.setOnClickListener(this::toggleCommunication);
        moneyLayout.setOnClickListener(this::toggleMoney);
        meterLayout.setOnClickListener(this::toggleRomantic);
    }
}
