/*
 * Shows the aspects of one stored chart as a list grouped into strong, medium and weak sections,
 * each section under its own header row. onViewCreated reads the arguments, loads the chart by its
 * id from ChartsDBHelper, and calls loadAspects. loadAspects parses the chart JSON, sorts each
 * aspect into a strength bucket, builds the rows for the adapter, and records where each header
 * sits. A tap on an aspect row opens an AspectInterpsFragment in the same container, passing every
 * aspect as a string and the tapped aspect's position among them. onPause writes the identifiers
 * and the scroll position back into the arguments bundle, so a recreated view comes back to the
 * same chart and scroll position.
 */
package app.chart;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.aspects.AspectInterpsFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.model.AspectValue;
import app.model.ChartStructure;
import app.model.ImageInfo;

import com.calranex.timepassages.R;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class AspectsFragment extends Fragment {

    private final String tag = "AspectsFragment";

    private String chartId;
    private ChartStructure chartData;

    /**
     * First visible row, read from the arguments and restored by setSelectionFromTop once the
     * adapter is set.
     */
    private int aspectsIndex = 0;
    /**
     * Each flag is reset and then recomputed on every loadAspects call. getView and
     * onAspectClicked use the flags to work out where the section headers are.
     */
    private boolean hasStrongAspects;
    private boolean hasMediumAspects;
    private boolean hasWeakAspects;
    /**
     * List positions of the section headers. A section that is absent keeps 0, which is also the
     * first row, and the first row is always a header when the list is not empty.
     */
    private int strongHeaderIndex;
    private int mediumHeaderIndex;
    private int weakHeaderIndex;
    private String callerId;
    private String barText;
    private String chartType;
    /**
     * Set in onCreate and cleared on the first load, so the usage count rises once per fragment
     * instance even when the view is rebuilt.
     */
    private boolean firstLoad;
    private ListView aspectListView;
    private Context context;
    /**
     * Latest value from the overscroll update listener. onAspectClicked reads it to suppress taps
     * while the list is bouncing.
     */
    private float scrollSpeed = 0f;

    public AspectsFragment() { }

    /**
     * Receives updates from the overscroll decorator set up in onViewCreated. Only the last value
     * is kept.
     */
    private void onScrollSpeedChanged(IOverScrollDecor chartView, int scrollState, float scrollSpeed) { this.scrollSpeed = scrollSpeed;}

    /**
     * Maps a tapped list position to an interpretation screen. aspectList lines up with the
     * adapter rows, headers included, while aspectJSonArray holds only the aspects, so the
     * position has to be shifted by the number of headers above it.
     */
    private void onAspectClicked(ArrayList aspectList,
                                 ArrayList aspectJSonArray,
                                 AdapterView<?> parent, View view, int position, long id) {

            // ignore clicks while the scroll offset exceeds 1dp
            if(Math.abs(scrollSpeed) > AppUtils.dpToPixels(1)) {
                return;
            }

            // Header rows have no interpretation, so the tap only re-enables the list.
            if(position == strongHeaderIndex || position == mediumHeaderIndex || position == weakHeaderIndex) {
                aspectListView.setEnabled(true);
                return;
            }

            // Safe to cast after the header check, because every other position holds a real
            // AspectValue.
            AspectValue aspect = (AspectValue)aspectList.get(position);
            Fragment aspectsInterpsFragment = AspectInterpsFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("callerId", callerId);
            args.putString("barText", barText + " " + context.getResources().getString(R.string.chart));
            args.putString("type", "ASPECT");
            args.putString("chartType", chartData.chartType);
            // The key is spelled exactly as written here, so the receiving fragment must read the
            // same key.
            args.putStringArrayList("jsonArrary", aspectJSonArray);

            // Example with 2 strong and 3 medium aspects: rows 0 (header), 1–2 (strong), 3
            // (header), 4–6 (medium). Tapping row 4 gives 4−2=2, which is the first medium entry
            // in aspectJSonArray.
            int index = 0;
            if(aspect.strengthString.equals(context.getResources().getString(R.string.aspectStrong))) {
                index = position-1;
            } else if(aspect.strengthString.equals(context.getResources().getString(R.string.aspectMedium))) {
                if(!hasStrongAspects) {
                    index = position-1;
                } else {
                    index = position-2;
                }
            } else if(aspect.strengthString.equals(context.getResources().getString(R.string.aspectWeak))) {
                // With one aspect of each strength, the rows are 0 H, 1 S, 2 H, 3 M, 4 H, 5 W. Row
                // 5 gives 5−3=2, the weak entry. With only one earlier section present, there are
                // two headers above the row, so 2 is subtracted.
                if(hasStrongAspects && hasMediumAspects) {
                    index = position-3;
                } else if(!hasStrongAspects && !hasMediumAspects){
                    index = position-1;
                } else {
                    index = position-2;
                }
            }

            args.putInt("index", index);

            aspectsInterpsFragment.setArguments(args);

            // depending on which chart is selected (e.g., current chart, user chart, other chart),
            // will start the fragment
            if(chartData.defaultUser) {
                // Uses the parent's fragment manager and the same container id, so the
                // interpretation screen replaces this list in place. The tag differs for each kind
                // of chart.
                AppUtils.startFragmentInContainer(getParentFragmentManager(), R.id.fl_fragment_aspects, "GenericAspectInterpMe", aspectsInterpsFragment);
            } else if(callerId.equals("Current")) {
                AppUtils.startFragmentInContainer(getParentFragmentManager(), R.id.fl_fragment_aspects, "GenericAspectInterpCurrent", aspectsInterpsFragment);
            } else {
                AppUtils.startFragmentInContainer(getParentFragmentManager(), R.id.fl_fragment_aspects, "GenericAspectInterpOther", aspectsInterpsFragment);
            }
    }

    /**
     * Attaches an empty bundle so that onPause always has an arguments bundle to write state into.
     */
    public static AspectsFragment newInstance() {
        AspectsFragment fragment = new AspectsFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds three parallel collections. rowItems feeds the adapter, aspectList matches it row for
     * row, and aspectJSonArray holds only the aspects in strong, medium, weak order. Header
     * positions and flags are stored in fields for use by the click handler and getView.
     */
    private void loadAspects() {

        if (firstLoad) {
            firstLoad = false;
            AppUtils.addUsageCount(5);
        }

        ArrayList strongAspects = new ArrayList<>();
        ArrayList mediumAspects = new ArrayList<>();
        ArrayList weakAspects = new ArrayList<>();

        // process the json and put in the list view
        try {

            JSONObject planetsJSONObject = new JSONObject(chartData.json);
            JSONObject aspectsJSONObject = planetsJSONObject.getJSONObject("aspects");

            for (Iterator<String> iter = aspectsJSONObject.keys(); iter.hasNext(); ) {

                String key = iter.next();
                JSONObject valueJSONObject = aspectsJSONObject.getJSONObject(key);
                // Each aspect is parsed from a fresh copy of its JSON object.
                JSONObject value = new JSONObject(valueJSONObject.toString());

                try {
                    // An aspect whose constructor rejects its data is logged and skipped, and the
                    // loop continues with the next key.
                    AspectValue value1 = new AspectValue(context, value);

                    if(value1.strengthString.equals(context.getResources().getString(R.string.aspectStrong))) {
                        strongAspects.add(value1);
                    } else if(value1.strengthString.equals(context.getResources().getString(R.string.aspectMedium))) {
                        mediumAspects.add(value1);
                    } else {
                        weakAspects.add(value1);
                    }
                } catch (IllegalArgumentException e) {
                    AppUtils.logError(context, tag, "IllegalArgumentException error parsing aspects",AppUtils.stackTraceToString(e),null);
                }
            }
        } catch (Exception e) {
            // Any other failure, for example a missing "aspects" object, ends parsing. Aspects
            // collected up to that point are still displayed.
            AppUtils.logError(context, tag, "JSON error parsing aspects",AppUtils.stackTraceToString(e),null);
        }

        int index=0;
        ArrayList aspectList = new ArrayList<>();
        ArrayList<ImageInfo> rowItems = new ArrayList<>();
        ArrayList aspectJSonArray = new ArrayList<>();

        // Resets state from any earlier load, so a reload does not keep stale header positions.
        strongHeaderIndex = 0;
        mediumHeaderIndex = 0;
        weakHeaderIndex = 0;
        hasStrongAspects = false;
        hasMediumAspects = false;
        hasWeakAspects = false;

        /**
         * Now load the array with strong aspects first
         */
        if(strongAspects.size() > 0) {

            hasStrongAspects = true;

            ImageInfo itemHeader = new ImageInfo();
            itemHeader.description = context.getResources().getString(R.string.aspectStrong) + " " + context.getResources().getString(R.string.chart);
            rowItems.add(itemHeader);
            // Placeholder so that aspectList indexes match the adapter rows, including headers.
            aspectList.add(new AspectValue());

            index++;

        for (int i = 0; i < strongAspects.size(); i++) {

            try {
                ImageInfo item = new ImageInfo();
                AspectValue aspectValue = (AspectValue) strongAspects.get(i);
                // Natal and current charts join the names with spaces. Any other chart type puts
                // the localized "and" string before the second planet.
                if (chartType.equals("natal") || chartType.equals("current")) {
                    item.description = aspectValue.firstPlanetName + " " + aspectValue.aspectName + " " + aspectValue.secondPlanetName;
                } else {
                    item.description = aspectValue.firstPlanetName + " " + aspectValue.aspectName + context.getResources().getString(R.string.and) + aspectValue.secondPlanetName;
                }
                item.imageId = context.getResources().getIdentifier(aspectValue.aspectButtonImg, "drawable",context.getPackageName());
                rowItems.add(item);
                aspectList.add(aspectValue);
                // Only real aspects are added here, with no placeholders. This is why
                // onAspectClicked subtracts the header count.
                aspectJSonArray.add(aspectValue.toString());
                index++;
            } catch (Exception e) {
                // Takes the context again from the activity. When the fragment is detached this
                // gives null, nothing is logged, and the later null check skips setting up the
                // list.
                FragmentActivity activity = getActivity();
                context = activity;
                if(activity != null) {
                    AppUtils.logError(activity, tag, "Exception adding strong aspects",AppUtils.stackTraceToString(e),null);
                }
            }
        }
    }

        /**
         * Now load the array with medium aspects
         */
        int size = mediumAspects.size();
        if(size > 0) {

            hasMediumAspects = true;
            // index counts every row added so far, so it is the position of this header. With 2
            // strong aspects it is 3.
            mediumHeaderIndex = index;

            ImageInfo itemHeader = new ImageInfo();
            itemHeader.description = context.getResources().getString(R.string.aspectMedium) + " " + context.getResources().getString(R.string.chart);
            rowItems.add(itemHeader);
            aspectList.add(new AspectValue());

            index++;
            for (int i = 0; i < size; i++) {

                try {
                    ImageInfo item = new ImageInfo();
                    AspectValue aspectValue = (AspectValue) mediumAspects.get(i);
                    item.description = aspectValue.firstPlanetName + " " + aspectValue.aspectName + " " + aspectValue.secondPlanetName;
                    item.imageId = context.getResources().getIdentifier(aspectValue.aspectButtonImg, "drawable", context.getPackageName());
                    rowItems.add(item);
                    aspectList.add(aspectValue);
                    aspectJSonArray.add(aspectValue.toString());
                    index++;
                } catch (Exception e) {
                    FragmentActivity activity = getActivity();
                    context = activity;
                    if(activity != null) {
                        AppUtils.logError(activity, tag, "Exception adding medium aspects",AppUtils.stackTraceToString(e),null);
                    }
                }
            }
        }

        /**
         * Now load the array with weak aspects
         */
        size = weakAspects.size();
        if(size > 0) {

            hasWeakAspects = true;
            // index is not advanced past this point, because no later section needs a position.
            weakHeaderIndex = index;

            ImageInfo itemHeader = new ImageInfo();
            itemHeader.description = context.getResources().getString(R.string.aspectWeak) + " " + context.getResources().getString(R.string.chart);
            rowItems.add(itemHeader);
            aspectList.add(new AspectValue());

            for (int i = 0; i < size; i++) {

                try {
                    ImageInfo item = new ImageInfo();
                    AspectValue aspectValue = (AspectValue) weakAspects.get(i);
                    item.description = aspectValue.firstPlanetName + " " + aspectValue.aspectName + " " + aspectValue.secondPlanetName;
                    item.imageId = context.getResources().getIdentifier(aspectValue.aspectButtonImg, "drawable", context.getPackageName());
                    rowItems.add(item);
                    aspectList.add(aspectValue);
                    aspectJSonArray.add(aspectValue.toString());
                } catch (Exception e) {
                    FragmentActivity activity = getActivity();
                    context = activity;
                    if(activity != null) {
                        AppUtils.logError(activity, tag, "Exception adding weak aspects",AppUtils.stackTraceToString(e),null);
                    }
                }
            }
        }

        /**
         * Now display the list view
         */
        if(context != null) {
            // Every row, headers included, comes from rowItems. getView decides which rows are
            // headers by comparing positions.
            AspectsAdapter adapter = new AspectsAdapter(context, R.layout.aspect_list_row, rowItems);

            aspectListView.setAdapter(adapter);
            // Scrolls back to the row saved by onPause.
            aspectListView.setSelectionFromTop(aspectsIndex, 0);
            aspectListView.setEnabled(true);
            // The lambda captures this load's lists, so each click uses the data that matches the
            // adapter currently set.
            aspectListView.setOnItemClickListener(  (parent, view, position, id) ->
                                                    onAspectClicked(aspectList, aspectJSonArray, parent, view, position, id)    );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs once per instance and not for each view, so the usage count in loadAspects
        // is recorded only once.
        firstLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.aspects_layout, container,false);

        return view;
    }

    /**
     * Saves the state into the arguments bundle. The arguments persist with the fragment, so
     * onViewCreated can restore them when the view is rebuilt, for example on returning from the
     * interpretation screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            if (getArguments() != null) {
                getArguments().putString("callerId", callerId);
                getArguments().putString("chartId", chartId);
                getArguments().putString("barText", barText);
                getArguments().putString("chartType", chartType);
                if (aspectListView != null) {
                    getArguments().putInt("aspectsIndex", aspectListView.getFirstVisiblePosition());
                }
            }
        } catch (Exception ignore) { }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the host activity's loading overlay once this list is showing.
        RelativeLayout progressLayout = requireActivity().findViewById(R.id.progressLayout);
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needed before loadAspects and the adapter run, because both resolve strings and
        // drawables through this context.
        context = getActivity();

        Bundle args = getArguments();
        if(args != null) {
            callerId = args.getString("callerId");
            aspectsIndex = args.getInt("aspectsIndex", 0);
            chartId = args.getString("chartId");
            barText = args.getString("barText");
            // When no chart type is given, "natal" is used, which picks the space-joined
            // description format.
            chartType = args.getString("chartType", "natal");
        } else {
            try {
                // With no arguments there is no chart to show, so the activity's back stack is
                // popped.
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ignore) { }
        }

        aspectListView = view.findViewById(R.id.aspectListView);
        // The overscroll decorator reports its updates here. onScrollSpeedChanged stores the
        // latest value for the click filter.
        OverScrollDecoratorHelper.setUpOverScroll(aspectListView).setOverScrollUpdateListener( (chartView, scrollState, scrollSpeed) ->
                onScrollSpeedChanged(chartView, scrollState, scrollSpeed) );

        ChartsDBHelper generalChartsDBHelper = ChartsDBHelper.getInstance(context);
        // The chart is looked up by the id taken from the arguments.
        chartData = generalChartsDBHelper.getGeneralChart(chartId);

        // With no stored chart, the list stays empty and no adapter is set.
        if(chartData == null) {
            return;
        }

        loadAspects();
    }

    /**
     * Adapter over the ImageInfo rows. Header rows and aspect rows get different layouts, chosen
     * by comparing the position with the fragment's header fields.
     */
    private class AspectsAdapter extends ArrayAdapter {

        final Context context;
        private final List items;

        private AspectsAdapter(Context context, int layoutResourceId, List items) {
            super(context, layoutResourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount () {

            // Reports zero rows when no list was supplied.
            if(items != null) {
                return super.getCount();
            }
            else
                return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates through the fragment's context, which is expected to be the hosting
            // Activity.
            LayoutInflater inflater = ((Activity)AspectsFragment.this.context).getLayoutInflater();
            View rowView;

            // Both branches inflate a new row, so a recycled view with the other layout is never
            // shown at a header or aspect position.
            if (convertView != null) {
                if(position == strongHeaderIndex || position== mediumHeaderIndex || position == weakHeaderIndex) {
                    rowView = inflater.inflate(R.layout.aspect_list_section_row, parent, false);
                } else {
                    rowView = inflater.inflate(R.layout.aspect_list_row, parent, false);
                }
            } else {
                if(position == strongHeaderIndex || position== mediumHeaderIndex || position == weakHeaderIndex) {
                    rowView = inflater.inflate(R.layout.aspect_list_section_row, parent, false);
                } else {
                    rowView = inflater.inflate(R.layout.aspect_list_row, parent, false);
                }
            }

            // The has-flags stop a missing section, whose header index is still 0, from being
            // matched at position 0.
            if(hasStrongAspects && position == strongHeaderIndex) {
                // Display a strong aspects header
                TextView listItemText = rowView.findViewById(R.id.aspects_section_header_description);
                listItemText.setText(new StringBuilder().append(AspectsFragment.this.context.getResources().getString(R.string.aspectStrong)).append(" ").append(AspectsFragment.this.context.getResources().getString(R.string.chart)).toString());

            } else if(hasMediumAspects && position == mediumHeaderIndex) {
                // Display a medium aspects header
                TextView listItemText = rowView.findViewById(R.id.aspects_section_header_description);
                listItemText.setText(new StringBuilder().append(AspectsFragment.this.context.getResources().getString(R.string.aspectMedium)).append(" ").append(AspectsFragment.this.context.getResources().getString(R.string.chart)).toString());

            } else if(position == weakHeaderIndex) {
                // Display a weak aspects header
                TextView listItemText = rowView.findViewById(R.id.aspects_section_header_description);
                // Reached at position 0 when there are no strong or medium aspects, or at the weak
                // header's own position.
                listItemText.setText(new StringBuilder().append(AspectsFragment.this.context.getResources().getString(R.string.aspectWeak)).append(" ").append(AspectsFragment.this.context.getResources().getString(R.string.chart)).toString());
            } else {
                // Aspect row: shows the drawable resolved in loadAspects and the description text.
                ImageInfo item = (ImageInfo) items.get(position);
                int image = item.imageId;
                String description = item.description;

                ImageView listItemImage = rowView.findViewById(R.id.aspects_list_item_image);
                listItemImage.setImageResource(image);

                // Display aspect description
                TextView listItemText = rowView.findViewById(R.id.aspects_list_item_description);
                listItemText.setText(description);
            }

            return rowView;
        }
    }
}
