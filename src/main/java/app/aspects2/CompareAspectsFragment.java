/*
 * Lists the aspects between two charts of a comparison, grouped by strength under header rows, and
 * opens an interpretation screen when an aspect is tapped. onViewCreated loads three charts by id,
 * starts an InterpretationLoader thread of harmony or relationship type, and tracks the list's
 * overscroll offset before calling loadAspects. loadAspects parses the "aspects" object of
 * chart1's JSON into AspectValue items, sorts them by comparing strengthString with localized
 * positive and negative strings, and fills three lists. rows and aspectItems hold one entry per
 * list position, including a header entry before each non-empty group; jsonItems holds only the
 * aspects, in the same order. The adapter and onAspectClick both recognize headers by the header
 * index fields, and the click handler maps a position back to its jsonItems index.
 */
package app.aspects2;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.aspects.AspectInterpsFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.InterpretationLoader;
import app.model.AspectValue;
import app.model.ChartStructure;
import app.model.ImageInfo;

import com.calranex.timepassages.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.everything.android.ui.overscroll.IOverScrollDecor;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONObject;

public class CompareAspectsFragment extends Fragment {
    private final String logTag = "CompareAspectsFragment";
    private Context context;
    private String callerId;
    private String chartId;
    private ChartStructure chart1;
    private ChartStructure chart2;
    private ChartStructure chart3;

    /**
     * Set only in onCreate and cleared the first time loadAspects builds, so the usage count is
     * added once per fragment instance, not once per view.
     */
    boolean firstCreate;

    private ListView listView;
    /**
     * First visible list row, read from "aspectsIndex" and applied by setSelectionFromTop in
     * loadAspects.
     */
    private int scrollIndex=0;
    /**
     * The lists are built once per fragment instance. A rebuilt view reuses rows, aspectItems and
     * jsonItems, and only receives a new adapter.
     */
    private boolean needsRebuild=true;
    /**
     * Positions of the header rows in rows and aspectItems, reset to 0 before each build.
     */
    private int firstHeaderIndex, secondHeaderIndex, thirdHeaderIndex;
    /**
     * Tell whether the positive and negative groups exist. Each existing group adds one header row
     * before later groups, which onAspectClick subtracts.
     */
    private boolean hasFirstGroup, hasSecondGroup;
    /**
     * Parallel to rows. Header positions hold an empty AspectValue, so a list position indexes
     * both lists.
     */
    ArrayList aspectItems=new ArrayList();
    ArrayList rows=new ArrayList();
    /**
     * String form of each AspectValue, with no header entries. It is handed whole to the
     * interpretation fragment together with an index into it.
     */
    ArrayList jsonItems=new ArrayList();

    /**
     * Latest overscroll offset of the list. Taps are ignored while the list is pulled more than 1
     * dp either way.
     */
    private float sliderValue=0;

    /**
     * The first planet is attributed to chart3 and the second to chart2, each name trimmed and
     * joined with the localized connecting text.
     */
    private String buildLabel(AspectValue aspect) {
        String planet1Name = aspect.firstPlanetName;
        String planet2Name = aspect.secondPlanetName;
        String preText = context.getResources().getString(R.string.strs_21);
        String aspName = aspect.aspectName;
        return chart3.firstName.trim() + preText + planet1Name + " " + aspName + " " + chart2.firstName.trim() + preText + planet2Name;
    }

    /**
     * Only the offset value is kept; the decor and touch action are unused.
     */
    private void setSliderValue(IOverScrollDecor cv, int touchAction, float value) {
        sliderValue=value;
    }

    private void onAspectClick(AdapterView<?> parent, View view, int position, long id) {
        if (position==firstHeaderIndex || position==secondHeaderIndex || position==thirdHeaderIndex) { return; }

        // Math.abs treats pulling past either end alike. A tap that arrives while the list is
        // still pulled away is dropped.
        if (Math.abs(sliderValue)>AppUtils.dpToPixels(1)) { return; }
            AspectInterpsFragment aspectInterpsFragment = AspectInterpsFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putString("callerId", this.callerId);
            bundle.putString("barText", context.getResources().getString(R.string.strs_aspect_interp_bar));
        // The "harmony_context" note selects the harmony type, matching the loader choice in
        // onViewCreated.
        if (chart1.notes!=null && chart1.notes.equals("harmony_context")) {
            bundle.putString("chartType", "harmony");
        } else {
            bundle.putString("chartType", "relationship");
        }
        // Each non-empty group has one header before it in rows but none in jsonItems, so the
        // headers up to this position are subtracted. Example: 3 positive and 2 negative aspects
        // put headers at 0 and 4; tapping 5 gives 5-1-1 = 3, the first negative entry. A strength
        // string matching none of the three leaves 0.
        int id2show = 0;
        AspectValue aspect = (AspectValue) aspectItems.get(position);

        if (aspect.strengthString.equals(context.getResources().getString(R.string.strs_858))) {
            //positive
            id2show = position - 1;

        } else if (aspect.strengthString.equals(context.getResources().getString(R.string.strs_17))) {
            //negative
            id2show = position - 1;
            if (hasFirstGroup) { id2show = id2show - 1; }
        } else if (aspect.strengthString.equals(context.getResources().getString(R.string.strs_1259))) {
            //neutral
            id2show = position - 1;
            if (hasFirstGroup) { id2show = id2show - 1; }
            if (hasSecondGroup) { id2show = id2show - 1; }
        }
        bundle.putInt("index", id2show);
        bundle.putStringArrayList("jsonArrary", jsonItems);
        bundle.putString("firstName", chart2.firstName.trim());
        bundle.putString("firstName2;", chart3.firstName.trim());
        bundle.putString("type", "relationship");
        aspectInterpsFragment.setArguments(bundle);

        // This fragment lives in CompareAspectsMainFragment's child manager, which is therefore
        // its parent manager here. The interpretation goes into the same container id, where the
        // parent's handleBackPress can pop back to the list. The tag depends on whether chart2 is
        // the default user.
        if (chart2.defaultUser) {
            AppUtils.startFragmentInContainer(getParentFragmentManager(), R.id.container_comparison_aspects_child, "GenericAspectInterpMe", aspectInterpsFragment);
        } else {
            AppUtils.startFragmentInContainer(getParentFragmentManager(), R.id.container_comparison_aspects_child, "GenericAspectInterpOther", aspectInterpsFragment);
        }
    }

    /**
     * Keys match those CompareAspectsMainFragment forwards. scrollIndex is unboxed by putInt, so a
     * null Integer throws NullPointerException.
     */
    public static CompareAspectsFragment newInstance(String callerId, String chartId, String natalId1, String natalId2, Integer scrollIndex) {
        CompareAspectsFragment fragment = new CompareAspectsFragment();
        Bundle bundle=new Bundle();
        bundle.putInt("aspectsIndex", scrollIndex);
        bundle.putString("callerId", callerId);
        bundle.putString("chartId", chartId);
        bundle.putString("natalChartId1", natalId1);
        bundle.putString("natalChartId2", natalId2);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Draws each position from rows. Header positions get a header layout with group text built
     * from localized strings, and every other position shows its ImageInfo image and description.
     * convertView only chooses between the two header layouts, and a new view is inflated on every
     * call.
     */
    private class AspectListAdapter extends ArrayAdapter {
        final Context context;
        private final List rows;

        private AspectListAdapter(Context context, int resource, List rows) {
            super(context, resource, rows);
            this.context=context;
            this.rows=rows;
        }

        @Override
        public int getCount() {
            // A null list counts as empty instead of deferring to the superclass.
            if (rows == null) { return 0; }
            return super.getCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = ((Activity) CompareAspectsFragment.this.context).getLayoutInflater();
            View view;
            if (convertView != null) {
                if (position==firstHeaderIndex || position==secondHeaderIndex || position==thirdHeaderIndex) {
                    view = inflater.inflate(R.layout.list_item_aspect_header, parent, false);
                } else {
                    view = inflater.inflate(R.layout.list_item_aspect, parent, false);
                }
            } else {
                if (position==firstHeaderIndex || position==secondHeaderIndex || position==thirdHeaderIndex) {
                    view = inflater.inflate(R.layout.list_item_aspect_header2, parent, false);
                } else {
                    view = inflater.inflate(R.layout.list_item_aspect, parent, false);
                }
            }
            // The positive and negative header texts are only applied when their group exists.
            if (position==firstHeaderIndex && hasFirstGroup) {
                TextView text = view.findViewById(R.id.text_view_aspect_header);
                text.setText(CompareAspectsFragment.this.context.getResources().getString(R.string.strs_858)+" "+CompareAspectsFragment.this.context.getResources().getString(R.string.strs_76));
            } else if (position==secondHeaderIndex && hasSecondGroup) {
                TextView text = view.findViewById(R.id.text_view_aspect_header);
                text.setText(CompareAspectsFragment.this.context.getResources().getString(R.string.strs_17)+" "+CompareAspectsFragment.this.context.getResources().getString(R.string.strs_76));
            } else if (position==thirdHeaderIndex) {
                TextView text = view.findViewById(R.id.text_view_aspect_header);
                text.setText(CompareAspectsFragment.this.context.getResources().getString(R.string.strs_1259) + " " + CompareAspectsFragment.this.context.getResources().getString(R.string.strs_76));
            } else {
                // Non-header rows are always ImageInfo entries built by loadAspects.
                ImageInfo image = (ImageInfo) rows.get(position);
                int id = image.imageId;
                String name = image.description;
                ImageView imageView = view.findViewById(R.id.image_view_aspect);
                imageView.setImageResource(id);
                TextView text = view.findViewById(R.id.text_view_aspect);
                text.setText(name);
            }
            return view;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.firstCreate = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_aspects_compare, container, false);
    }

    /**
     * The first visible position is saved as "aspectsIndex", so a rebuilt view scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.getArguments()!=null) {
            this.getArguments().putString("callerId", callerId);
            this.getArguments().putString("chartId", chartId);
            if (this.listView!=null) {
                this.getArguments().putInt("aspectsIndex", this.listView.getFirstVisiblePosition());
            }
        }
    }

    /**
     * Hides the activity's splash view for this screen each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        RelativeLayout splash = requireActivity().findViewById(R.id.splashImageCompareAspects);
        splash.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();

        // Without arguments the fragment removes itself from the activity's back stack, ignoring
        // any exception.
        if (getArguments() == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignored) {
            }
        } else {
            this.callerId = getArguments().getString("callerId");
            this.chartId = getArguments().getString("chartId");
            String natalChartId1 = getArguments().getString("natalChartId1");
            String natalChartId2 = getArguments().getString("natalChartId2");
            this.scrollIndex = getArguments().getInt("aspectsIndex", 0);

            ChartsDBHelper dbHelper = ChartsDBHelper.getInstance(context);
            this.chart1 = dbHelper.getGeneralChart(this.chartId);
            this.chart2 = dbHelper.getGeneralChart(natalChartId1);
            this.chart3 = dbHelper.getGeneralChart(natalChartId2);
            // If any chart is missing, no list or adapter is set up.
            if (this.chart1==null || this.chart2==null || this.chart3==null) { return; }

            if (chart1.json==null) {
                AppUtils.showToast(context.getResources().getString(R.string.strs_516));
            } else {
                InterpretationLoader loader;
                if (chart1.notes!=null && chart1.notes.equals("harmony_context")) {
                    loader = new InterpretationLoader(context, "harmony", chart1);
                } else {
                    loader = new InterpretationLoader(context, "relationship", chart1);
                }
                Thread thread = new Thread(loader);
                thread.start();
            }

            // get list view and set up for swipe
            listView = view.findViewById(R.id.listViewComparison);
            // The overscroll decorator reports each pull offset, and onAspectClick uses it to
            // ignore taps during a pull.
            OverScrollDecoratorHelper.setUpOverScroll(listView).setOverScrollUpdateListener(
                    (cv, touchAction, value) -> {
                        setSliderValue(cv, touchAction, value);
                    }
            );

            loadAspects();
        }
    }

    /**
     * Building happens only once per instance, guarded by needsRebuild. Binding the adapter,
     * scroll position and click listener happens on every call.
     */
    private void loadAspects() {

        if (needsRebuild) {
            if (firstCreate) {
                firstCreate=false;
                AppUtils.addUsageCount(5);
            }
            int aspCnt, aspNo, imgId, itemCnt;
            ImageInfo item;
            AspectValue aspectValue;
            ArrayList posAspectItems = new ArrayList();
            ArrayList negAspectItems = new ArrayList();
            ArrayList neuAspectItems = new ArrayList();

            // get aspect list from json data
            try {
                // A parse failure anywhere is logged and ends parsing; aspects read before it are
                // still listed. A single aspect that fails with IllegalArgumentException is logged
                // and skipped, and the loop continues.
                JSONObject json = new JSONObject(chart1.json);
                JSONObject asps = json.getJSONObject("aspects");
                for (Iterator<String> aspectKey = asps.keys(); aspectKey.hasNext();) {
                    String key = aspectKey.next();
                    JSONObject asp = asps.getJSONObject(key);
                    JSONObject aspectObj = new JSONObject(asp.toString());
                    try {
                        aspectValue = new AspectValue(context, aspectObj);
                        // Any strength string that is neither the positive nor the negative text
                        // falls into the neutral group.
                        if (aspectValue.strengthString.equals(context.getResources().getString(R.string.strs_858))) {
                            posAspectItems.add(aspectValue);
                        } else if (aspectValue.strengthString.equals(context.getResources().getString(R.string.strs_17))) {
                            //negative
                            negAspectItems.add(aspectValue);
                        } else {
                            //neutral
                            neuAspectItems.add(aspectValue);
                        }
                    } catch (IllegalArgumentException iae) {
                        String stackTraceString = AppUtils.stackTraceToString(iae);
                        AppUtils.logError(context, this.logTag, "IllegalArgumentException creating aspect array", stackTraceString, null);
                    }
                }
            } catch (Exception e) {
                String stackTraceString = AppUtils.stackTraceToString(e);
                AppUtils.logError(context, this.logTag, "JSON Exception creating aspect array", stackTraceString, null);
            }

            itemCnt = 0;
            firstHeaderIndex=0;
            secondHeaderIndex=0;
            thirdHeaderIndex=0;
            hasFirstGroup=false;
            hasSecondGroup=false;

            // build list of aspects
            aspCnt = posAspectItems.size();
            // The positive group, when present, starts at position 0 with its header, and a
            // placeholder AspectValue keeps aspectItems aligned with rows.
            if (aspCnt > 0) {
                hasFirstGroup = true;
                item = new ImageInfo();;
                item.description = context.getResources().getString(R.string.strs_858) + " " + context.getResources().getString(R.string.strs_76);
                rows.add(item);
                aspectValue = new AspectValue();
                aspectItems.add(aspectValue);
                itemCnt++;
                for (aspNo = 0; aspNo < aspCnt; aspNo++) {
                    item = new ImageInfo();
                    aspectValue = (AspectValue) posAspectItems.get(aspNo);
                    item.description = buildLabel(aspectValue);
                    // Looks up a drawable by the aspect's image name in this package;
                    // getIdentifier returns 0 when no such drawable exists.
                    imgId = context.getResources().getIdentifier(aspectValue.aspectButtonImg, "drawable", context.getPackageName());
                    item.imageId = imgId;
                    rows.add(item);
                    aspectItems.add(aspectValue);
                    jsonItems.add(aspectValue.toString());
                    itemCnt++;
                }
            }

            // negative
            aspCnt = negAspectItems.size();
            if (aspCnt > 0) {
                hasSecondGroup = true;
                item = new ImageInfo();;
                item.description = context.getResources().getString(R.string.strs_17) + " " + context.getResources().getString(R.string.strs_76);
                // itemCnt is the number of rows already added. Example: 3 positive aspects plus
                // their header give 4, so the negative header sits at position 4.
                secondHeaderIndex = itemCnt;
                rows.add(item);
                aspectValue = new AspectValue();
                aspectItems.add(aspectValue);
                itemCnt++;
                for (aspNo = 0; aspNo < aspCnt; aspNo++) {
                    item = new ImageInfo();
                    aspectValue = (AspectValue) negAspectItems.get(aspNo);
                    item.description = buildLabel(aspectValue);
                    imgId = context.getResources().getIdentifier(aspectValue.aspectButtonImg, "drawable", context.getPackageName());
                    item.imageId = imgId;
                    rows.add(item);
                    aspectItems.add(aspectValue);
                    jsonItems.add(aspectValue.toString());
                    itemCnt++;
                }
            }

            // neutral
            aspCnt = neuAspectItems.size();
            if (aspCnt > 0) {
                // The neutral group is last, so itemCnt is not advanced for it.
                thirdHeaderIndex = itemCnt;
                item = new ImageInfo();
                item.description = context.getResources().getString(R.string.strs_1259) + " " + context.getResources().getString(R.string.strs_76);
                rows.add(item);
                aspectValue = new AspectValue();
                aspectItems.add(aspectValue);
                for (aspNo = 0; aspNo < aspCnt; aspNo++) {
                    item = new ImageInfo();
                    aspectValue = (AspectValue) neuAspectItems.get(aspNo);
                    item.description = buildLabel(aspectValue);
                    imgId = context.getResources().getIdentifier(aspectValue.aspectButtonImg, "drawable", context.getPackageName());
                    item.imageId = imgId;
                    rows.add(item);
                    aspectItems.add(aspectValue);
                    jsonItems.add(aspectValue.toString());
                }
            }
            needsRebuild=false;
        }

        // set array into listview
        AspectListAdapter aspListViewAdapter = new AspectListAdapter(context, R.layout.list_item_aspect, rows);
        listView.setAdapter(aspListViewAdapter);
        listView.setSelectionFromTop(scrollIndex, 0);
        listView.setEnabled(true);

        // setup on item click for a row
        listView.setOnItemClickListener((parent, view, position, id) -> onAspectClick(parent, view, position, id));

    }
}
