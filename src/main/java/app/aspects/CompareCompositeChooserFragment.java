/*
 * Lists the relationship and composite charts stored for one natal chart and turns a tap on a row
 * into a detail page, a purchase prompt or a server rebuild. A tap sets skuName, chartRelation and
 * currentChart in onItemSelected, then startComparison picks the path from the subscription,
 * purchased, invalidated and settingsUpdated flags and the network state. Rebuild replies reach
 * Handlers whose callbacks store the new chart and then call openDetails; one path also replaces
 * the old pair and stores a reciprocal chart. A completed purchase re-enters these paths through
 * onActivityResult, and swipe-marked rows are deleted locally and on the server.
 */
package app.aspects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.aspects2.ComparisonGraphFragment;
import app.billing.FlagChartPurchasedAsync;
import app.billing.PurchasesPopup;
import app.chart.ChartDetailsFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.ComparisonLoadTask;
import app.chart2.DeleteChartTask;
import app.chart2.InterpretationLoader;
import app.chart2.ResultListener;
import app.model.ChartStructure;
import app.model.ChartSummary;
import app.onboarding.UserDataResetter;
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement ResultListener, which onAttach checks. The fragment expects
 * arguments carrying chartId and callerId; without them it pops itself off the back stack.
 */
public class CompareCompositeChooserFragment extends Fragment {

    /**
     * Product identifiers for the two chart kinds. buildCell copies one of them into each row's
     * sku, and startComparison hands skuName to the purchase popup.
     */
    private static final String PURCHASE_COMPARISON_CHART = "com.calranex.timepassages.comparison_chart.1";
    private static final String PURCHASE_COMPOSITE_CHART = "com.calranex.timepassages.composite_chart.1";
    /**
     * Request codes passed to the load and delete tasks and read back from the "httpRequest"
     * bundle entry. Each response handler rejects or ignores a message carrying a different code.
     */
    private static final int HTTP_UPDATE_COMPOSITE = 40;
    private static final int HTTP_DELETE_COMPARE_COMPOSITE = 18;
    /**
     * Request code that ties the purchase popup, through setTargetFragment, to onActivityResult.
     */
    private static final int BILLING_POPUP_DIALOG = 119;
    /**
     * Intent extra keys under which the purchase popup returns the order details read in
     * onActivityResult. startComparison passes skuName under the same literal key as
     * PURCHASE_ORDER_SKU.
     */
    private static final String PURCHASE_ORDER_SKU = "purchaseOrderSkuName";
    private static final String PURCHASE_ORDER_ID = "purchaseOrderId";
    private static final String PURCHASE_ORDER_TOKEN = "purchaseOrderToken";
    private static final String PURCHASE_ORDER_PACKAGE = "purchaseOrderPackageName";

    /**
     * Set from getActivity() in onCreateView and used afterwards as the Context for resources,
     * toasts and tasks, so none of those paths may run before the view is created.
     */
    private Context activity;

    /**
     * Base natal chart id and caller tag taken from the arguments; onPause writes them back into
     * the same arguments bundle.
     */
    private String chartId;
    private String callerId;
    /**
     * baseChart is the natal chart whose comparisons are listed. currentChart is the chart picked
     * by the last tap; it is reloaded from the store on each tap and mutated in place by the
     * response handlers.
     */
    private ChartStructure baseChart;
    private ChartStructure currentChart;
    /**
     * Raw list of ChooserCell built by loadCells. setData hands this same list object to the
     * adapter, so removals in deleteItem also shrink it and the bounds check in onItemSelected
     * stays in step.
     */
    private ArrayList cells;
    private RecyclerView recyclerView;
    private ChartsDBHelper chartStore;
    /**
     * Host activity cast in onAttach; onCreateView reports the "Comparison" screen to it.
     */
    private ResultListener callback;

    /**
     * Product id and relation ("relationship" or "composite") of the selected row. onCreateView
     * sets comparison defaults, onItemSelected overwrites both, and the handlers, openDetails and
     * onActivityResult read them.
     */
    private String skuName;
    private String chartRelation;


    /**
     * Process-wide singleton holding the persistence flags, such as hasActiveCloudSubscription,
     * and the chart restore state and queue counter.
     */
    SharedData sharedData = SharedData.getInstance();


    /**
     * The factory sets no arguments; the caller must supply chartId and callerId with
     * setArguments.
     */
    public static CompareCompositeChooserFragment newInstance() {
        return new CompareCompositeChooserFragment();
    }

    //----------------------------------------------------------------------------
    // Life cycle

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // tell the fragment to return a result on completion
        try {
            // The cast fails for hosts that do not implement ResultListener. The rethrow keeps the
            // exception type but names the context in its message.
            callback = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    /**
     * With arguments, loads baseChart, fills and shows the list and reports to the host. Without
     * them, asks for the fragment to be popped. Buttons and status-bar margins are set up in both
     * cases.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @NonNull ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_chart_chooser, container, false);
        activity = getActivity();

        // Singleton chart store; it must be assigned before getGeneralChart and setupList run
        // below.
        chartStore = ChartsDBHelper.getInstance(requireActivity());

        // set the status bar color
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(),R.color.TransparentColor));

        /* Lay out the content behind the status bar */
        {
            // ORs the layout flags into the existing ones so the view draws under the now
            // transparent status bar. The top margins set at the end of this method compensate for
            // that.
            requireActivity().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        Bundle args = getArguments();
        if (args == null) {
            try {
                // popBackStack can throw, for example after state has been saved. The failure is
                // ignored and the view is still returned.
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ignore) {}

        } else {
            callerId = args.getString("callerId");
            chartId = args.getString("chartId");

            recyclerView = v.findViewById(R.id.update_chart_list);
            // Stays hidden until setupList has loaded the cells and attached the adapter.
            recyclerView.setVisibility(View.GONE);

            // The natal chart whose comparison and composite charts are listed; openDetails and
            // the rebuild requests later read its firstName and chartId.
            baseChart = chartStore.getGeneralChart(chartId);

            // Defaults used until a row is tapped; onItemSelected replaces both with that row's
            // values.
            skuName = PURCHASE_COMPARISON_CHART;
            chartRelation = "relationship";

            setupList();

            // Tells the host which screen is active, tagged with the caller.
            callback.onResult("Comparison", callerId);
        }

        v.findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        v.findViewById(R.id.info).setOnClickListener(this::onInfoClicked);
        v.findViewById(R.id.add_chart).setOnClickListener(this::onAddClicked);

        // Header and list are pushed down by the status bar height because the layout flags above
        // let content extend beneath it.
        int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());

        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) v.findViewById(R.id.chart_chooser_header).getLayoutParams();
        rl.topMargin = statusBarHeight;

        // Looked up from the view rather than the recyclerView field, which is only assigned when
        // arguments exist.
        LinearLayoutCompat.LayoutParams ll = (LinearLayoutCompat.LayoutParams) v.findViewById(R.id.update_chart_list).getLayoutParams();
        ll.topMargin = statusBarHeight;

        return v;
    }

    /**
     * Writes callerId and the base chart id back into the arguments so a recreated view reloads
     * the same list. Each value is written only when non-null, so a missing value never overwrites
     * the stored one with null.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (getArguments() != null) {
            if (callerId != null) {
                getArguments().putString("callerId", callerId);
            }

            if (baseChart != null) {
                getArguments().putString("chartId", baseChart.chartId);
            }
        }
        // Settings are saved on every pause, with or without arguments.
        sharedData.persistence.saveSettings();
    }

    //----------------------------------------------------------------------------

    private void onBackClicked(View v) {

        // Delegates to the activity's back dispatcher, so registered back callbacks run just as
        // for the system back button.
        if (getActivity() != null) {
            getActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private void onInfoClicked(View v) {
        showInfoDialog();
    }

    private void onAddClicked(View v) {
        showAddDialog();
    }

    //----------------------------------------------------------------------------

    private void onItemSelected(int itemId) {
        // List input is disabled while the selection is handled, because startComparison may open
        // dialogs or start a request.
        recyclerView.setEnabled(false);
        // Only chart rows register this click. Position 0 is always a header because loadCells
        // starts each group with one, and cells.size() is the add row. Example: with cells
        // [header, chart, chart], taps 1 and 2 are handled and 3 is the add row.
        if ((itemId > 0) && (itemId < cells.size())) {
            ChooserCell item = (ChooserCell) cells.get(itemId);

            skuName = item.sku;
            chartRelation = item.chartType;
            // Loads the full chart from the store rather than using the cell, because
            // startComparison needs its flags, json and natal ids.
            currentChart = chartStore.getGeneralChart(item.chartId);
            startComparison();
        }
        recyclerView.setEnabled(true);
    }

    //----------------------------------------------------------------------------

    private void setupList() {

        // Shows the update-in-progress message when the restore queue counter is above zero; the
        // list is built either way.
        if (sharedData.chartRestoreQueueSize.get() > 0) {
                AppUtils.showToast(activity.getResources().getString(R.string.update_in_progress));
            }

        loadCells();

        recyclerView.setVisibility(View.VISIBLE);

        //Set the data and list adapter
        CompositeListAdapter adapter = new CompositeListAdapter();
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(llm);
        // Keeps up to 20 off-screen rows before they are recycled.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setAdapter(adapter);
        // Row taps go to onItemSelected and add-row taps go to showAddDialog. The add row calls
        // the listener without a null check, so the listener must be set before rows are created.
        adapter.setListener(new CompositeListAdapter.ItemClickListener() {
            @Override
            public void onItemClicked(int itemId) {
                onItemSelected(itemId);
            }

            @Override
            public void onAddRequested() {
                showAddDialog();
            }
        });

        // Hands over the same cells list, not a copy, together with the context used for colors
        // and drawables in bind.
        adapter.setData(requireContext(), cells);

        // Allows swipes in either direction and no dragging. A left swipe marks a chart row for
        // deletion, and a right swipe clears the mark.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The absolute position counts headers and the add row, so it matches the indexes
                // of cells.
                int position = viewHolder.getAbsoluteAdapterPosition();

                // Only chart rows (view type 2) change state; swiping a header or the add row does
                // nothing here.
                if (adapter.getItemViewType(position) == 2) {
                    // setItemSelected also notifies the change, which rebinds the swiped row so it
                    // returns to place with the delete control shown or hidden.
                    adapter.setItemSelected(position, (swipeDir == ItemTouchHelper.LEFT));
                }
            }

            // Paints a colored strip and a delete icon in the gap the row uncovers while it is
            // swiped, then lets the default drawing translate the row.
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                ColorDrawable swipeBackground = new ColorDrawable(Color.GREEN);
                Drawable deleteIcon = ContextCompat.getDrawable(activity, android.R.drawable.ic_delete);
                View itemView = viewHolder.itemView;
                int iconMargin;
                int iconTop;
                int iconBottom;

                try {
                    // The icon is centered vertically and inset horizontally by the same gap.
                    // Example: a row height of 120 and an icon height of 48 give iconMargin 36,
                    // iconTop = top + 36 and iconBottom = top + 84.
                    iconMargin = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
                    iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
                    iconBottom = iconTop + deleteIcon.getIntrinsicHeight();
                } catch (Exception e) {
                        // A failure here, such as getDrawable returning null, is logged. The
                        // method then returns before super.onChildDraw, so nothing is drawn for
                        // that frame.
                        AppUtils.logError(activity, "CompareCompositeChooser", "Exception calculating swipe dimensions", AppUtils.stackTraceToString(e), null);
                        return;
                    }

                // Positive dX is a right swipe: a green strip runs from the left edge to the
                // offset, with the icon at the left. Negative dX is a left swipe: a DarkRed strip
                // runs from the right edge, with the icon at the right. Example: dX = -200 on a
                // row ending at 1080 paints 880 to 1080.
                if (dX > 0) {
                    swipeBackground = new ColorDrawable(Color.GREEN);
                    deleteIcon.setBounds(itemView.getLeft() + iconMargin, iconTop, itemView.getLeft() + iconMargin + deleteIcon.getIntrinsicWidth(), iconBottom);
                    swipeBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX), itemView.getBottom());
                } else if (dX < 0) {
                    swipeBackground = new ColorDrawable(ContextCompat.getColor(activity, R.color.DarkRed));
                    deleteIcon.setBounds(itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth(), iconTop, itemView.getRight() - iconMargin, iconBottom);
                    swipeBackground.setBounds(itemView.getRight() + ((int) dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                } else {
                    // At rest the background gets empty bounds and so draws nothing.
                    swipeBackground.setBounds(0, 0, 0, 0);
                }
                swipeBackground.draw(c);
                deleteIcon.draw(c);
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // Swipe-to-delete is attached only when a network connection exists at setup, and the
        // connection is not re-checked later.
        if (AppUtils.isNetworkConnected(activity)) {
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }
        // Adds the over-scroll bounce effect to the list.
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);

        // With no stored comparison or composite charts, the add dialog opens at once.
        if (cells.isEmpty()) {
            showAddDialog();
        }
    }

    /**
     * Opens a cancelable bottom sheet whose title and text come from string resources.
     */
    private void showInfoDialog()
    {
        InfoSheetFragment bottomSheetFragment = new InfoSheetFragment();
        Bundle args = new Bundle();
        args.putString("Title", activity.getResources().getString(R.string.header_interpretations));
        args.putString("description", activity.getResources().getString(R.string.help_interpretations));
        bottomSheetFragment.setArguments(args);
        bottomSheetFragment.setCancelable(true);

        bottomSheetFragment.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Opens the chart creation dialog with the same callerId and base chartId this fragment
     * received.
     */
    private void showAddDialog()
    {
        CompareCompositeChooserFragment2 dialog = new CompareCompositeChooserFragment2();
        Bundle args = new Bundle();
        args.putString("callerId", callerId);
        args.putString("chartId", chartId);

        dialog.setArguments(args);

        dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Opens the full-page view for currentChart: the comparison graph for relationship charts and
     * the chart details page otherwise. Callers must already have checked purchase and validity,
     * and baseChart and callerId must be non-null.
     */
    private void openDetails()
    {
        // A json that is null or the text "null" means the chart data never arrived, so only a
        // connection message is shown.
        if ((currentChart.json == null) || ( currentChart.json.equals("null"))) {
            AppUtils.showToast(activity.getResources().getString(R.string.error_no_internet));
            return;
        }

        if (chartRelation.equals("relationship")) {
            // invalidity checked in calling method...
            if (currentChart.settingsUpdated) {
                // Stale settings do not block opening the chart; the user is only warned.
                AppUtils.showToast(activity.getResources().getString(R.string.warn_settings_reset));
            }

            Fragment fragment = ComparisonGraphFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("chartId", currentChart.chartId);
            args.putString("natalChartId1", currentChart.natalChartId1);
            args.putString("natalChartId2", currentChart.natalChartId2);
            args.putString("callerId", callerId);
            // The base chart's first name is passed as the bar label text.
            args.putString("barText", baseChart.firstName);
            fragment.setArguments(args);


            // start this view as a full page fragment
            if (callerId.equals("Me")) {
                // The fragment tag depends on whether the caller is "Me"; every other caller gets
                // the Other tag.
                AppUtils.startFragment(activity, "ComparisonDetailsMe", fragment);
            } else {
                AppUtils.startFragment(activity, "ComparisonDetailsOther", fragment);
            }
        } else {
            // invalidity checked in calling method
            if (currentChart.settingsUpdated) {
                AppUtils.showToast(activity.getResources().getString(R.string.warn_settings_reset));
            }

            Fragment fragment = ChartDetailsFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("chartId", currentChart.chartId);
            args.putString("callerId", callerId);
            // Composite charts reuse the general details page and are told their type through
            // chartType.
            args.putString("chartType", "composite");
            args.putString("firstName", baseChart.firstName);
            fragment.setArguments(args);


            // start this view as a full page fragment
            if (callerId.equals("Me")) {
                AppUtils.startFragment(activity, "CompositeDetailsMe", fragment);
            } else {
                AppUtils.startFragment(activity, "CompositeDetailsOther", fragment);
            }
        }
        // make sure the Chart details menu button is hidden
        RelativeLayout b = requireActivity().findViewById(R.id.chart_details);
        // The activity-level chart_details view is hidden whichever page was opened.
        b.setVisibility(View.GONE);
    }
    //----------------------------------------------------------------------------
    // Data Management

    private ChooserCell buildHeader(String desc) {
        // A header cell has only a description, uppercased with the default locale, and cellType
        // 1.
        ChooserCell newItem = new ChooserCell();

        newItem.description = desc.toUpperCase();
        newItem.cellType = 1;

        return newItem;
    }

    /**
     * The description joins the two natal charts' first names with the R.string.and text, and sku
     * follows chartType. If a lookup or the join throws, the error is logged and a cell holding
     * only the fields set so far is returned. Its cellType stays 0, so the adapter renders it as a
     * header.
     */
    private ChooserCell buildCell(ChartSummary item, String chartType){
        ChooserCell newChooser = new ChooserCell();
        ChartStructure p1, p2;
        try {
            p1 = chartStore.getGeneralChart(item.natalChartId1);
            p2 = chartStore.getGeneralChart(item.natalChartId2);
            newChooser.description = p1.firstName + activity.getResources().getString(R.string.and) + p2.firstName;
            newChooser.cellType = 2;
            newChooser.chartId = item.chartId;
            newChooser.chartType = chartType;
            newChooser.purchased = item.purchased;
            if (chartType.equals("relationship")) {
                newChooser.sku = PURCHASE_COMPARISON_CHART;
            } else {
                newChooser.sku = PURCHASE_COMPOSITE_CHART;
            }
        } catch (Exception e) {
            AppUtils.logError(activity,"CompareCompositeChooser", "Exception building list cell:", AppUtils.stackTraceToString(e),null);
        }

        return newChooser;
    }

    private void loadCells() {

        // Relationship charts are listed first, then composites, and each group gets a header only
        // if it is non-empty. Example: 2 comparisons and 1 composite give [header, chart, chart,
        // header, chart], and the adapter shows 6 rows with the add row last.
        ArrayList<ChartSummary> comps = chartStore.getChartsForNatal(baseChart, "relationship");
        ArrayList<ChartSummary> composites = chartStore.getChartsForNatal(baseChart, "composite");

        // A new list object is assigned here, so setData must be called again afterwards for the
        // adapter to see it.
        cells = new ArrayList<>();

        if (!comps.isEmpty()) {
            cells.add(buildHeader(activity.getResources().getString(R.string.header_relationships)));

            for (int i=0; i<comps.size(); i++ ) {
                // Each summary is copied through the copy constructor before its cell is built.
                ChartSummary item = new ChartSummary(comps.get(i));
                cells.add(buildCell(item, "relationship"));
            }
        }

        if (!composites.isEmpty()) {
            cells.add(buildHeader(activity.getResources().getString(R.string.header_composites)));


            for (int i=0; i<composites.size(); i++ ) {
                ChartSummary item = new ChartSummary(composites.get(i));
                cells.add(buildCell(item, "composite"));
            }
        }
    }

    /**
     * The local store entry is deleted first, whatever the network state. When online, local chart
     * info is also cleared and a server delete is started whose reply goes to
     * deleteResponseHandler; otherwise only a delete-later message is shown. An unknown id returns
     * without any action.
     */
    public static void deleteChart(Context context, String chartId) {

        ChartsDBHelper chartStore = ChartsDBHelper.getInstance(context);
        ChartStructure chartItem = chartStore.getGeneralChart(chartId);
        if (chartItem == null) {
            return;
        }

        chartStore.deleteChart(chartItem);

        if (AppUtils.isNetworkConnected(context)) {
            AppUtils.deleteOneChartInfo(context, chartItem, true);
            DeleteChartTask deleteChart = new DeleteChartTask(context, chartId, deleteResponseHandler, HTTP_DELETE_COMPARE_COMPOSITE, false);
            deleteChart.execute();
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.error_warn_delete_later));
        }
    }

    /**
     * Row model shared by the list and the adapter: cellType 1 is a header and 2 is a chart row.
     * possiblyDeleting is set by swiping and makes bind show the delete control.
     */
    private static class ChooserCell {
        String chartId;
        String description;
        String chartType;
        int cellType;
        String sku;
        boolean possiblyDeleting = false;
        boolean purchased = false;

        @Override
        public String toString() {
            return "id:"+chartId + ", description: " + description + " chartType:" + chartType + " cellType:" + cellType + " possiblyDeleting:" + possiblyDeleting + " purchased:" + purchased + " sku:" + sku;
        }
    }

    /**
     * Adapter over the cells list plus one trailing add row, with view types 1 header, 2 chart row
     * and 3 add row. It is a static nested class, so it reaches the fragment only through the
     * listener and the static deleteChart.
     */
    private static class CompositeListAdapter extends RecyclerView.Adapter {

        private Context context;
        private List items = new ArrayList<>();
        private final SharedData sharedData = SharedData.getInstance();

        private ItemClickListener listener;

        interface ItemClickListener {
            void onItemClicked(int position);
            void onAddRequested();
        }

        /**
         * Forwards a row tap when a listener is set; the View argument is not used.
         */
        private void notifyItemClicked(int adapterPosition, View v) {
            if (listener != null) {
                listener.onItemClicked(adapterPosition);
            }
        }

        @Override
        public int getItemCount() {
            // The count is the item count plus one for the add row. Example: 5 items give 6 rows,
            // with the add row at position 5.
            if (items == null) {
                return 0;
            }

            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {

            // The position one past the last item is the add row. Any other cell is a chart row
            // only when its cellType is 2.
            if (position == items.size()) {
                return 3;
            }
            if (((ChooserCell) items.get(position)).cellType == 2) {
                return 2;
            }
            return 1;
        }

        /**
         * Clears every deletion mark and rebinds only the rows that changed.
         */
        public void clearSelections() {
            for (int i=0; i< items.size(); i++) {
                if (((ChooserCell)items.get(i)).possiblyDeleting) {
                    ((ChooserCell)items.get(i)).possiblyDeleting = false;
                    notifyItemChanged(i);
                }
            }
        }

        public void deleteItem(int position) {

            // The header above is removed too when the deleted row is its only chart: the row
            // before is a header, and the row after is past the end or another header. Example: in
            // [H, C, H, C], deleting 1 removes C and then H, leaving [H, C]. This relies on a
            // chart row never being at position 0.
            boolean deleteHeader = (getItemViewType(position-1) == 1) && (position >= items.size()-1 || getItemViewType(position+1) == 1);

            // Store and server deletion run with the row's chartId before its list entry is
            // removed.
            deleteChart(context, ((ChooserCell)items.get(position)).chartId);
            items.remove(position);

            if (deleteHeader) {
                // The header at position-1 lay before the removed chart, so its index is still
                // valid.
                items.remove(position-1);
            }
            // A full refresh is used because up to two rows were removed and all later positions
            // shift.
            notifyDataSetChanged();
        }

        public void setListener(ItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Keeps a reference to the given list, not a copy, and notifies no change.
         */
        public void setData(Context context, ArrayList newData) {
            items = newData;
            this.context = context;
        }

        /**
         * Text, click and lock icon are set once at creation, because onBindViewHolder returns
         * early for this type. The lock shows when there is no active cloud subscription at the
         * time the row is created.
         */
        class CreateRowViewHolder extends RecyclerView.ViewHolder {

            CreateRowViewHolder(View view) {
                super(view);

                RelativeLayout row = view.findViewById(R.id.create_row);

                TextView textView = view.findViewById(R.id.add_text);
                textView.setText(R.string.add_chart);

                row.setOnClickListener(this::onAddClick);

                ImageView lockIcon = view.findViewById(R.id.premium_icon);
                if (SharedData.getInstance().persistence.hasActiveCloudSubscription) {
                    lockIcon.setVisibility(View.GONE);
                } else {
                    lockIcon.setVisibility(View.VISIBLE);
                }
            }

            private void onAddClick(View v) {
                listener.onAddRequested();
            }
        }

        /**
         * Header row that shows the cell's description.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;

            HeaderViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.header_text);
            }

            public void bind(int position) {
                final ChooserCell item = (ChooserCell) items.get(position);
                titleView.setText(item.description);
            }
        }

        /**
         * Chart row with a title, a menu button and an icon. The icon shows the lock state, or a
         * tappable delete control for rows marked by a swipe.
         */
        class ChartRowViewHolder extends RecyclerView.ViewHolder {
            private final RelativeLayout container;
            private final TextView titleView;
            private final ImageButton menuButton;
            private final ImageView iconView;

            ChartRowViewHolder(View view) {
                super(view);
                container = view.findViewById(R.id.cell_container);
                titleView = view.findViewById(R.id.chart_description);
                menuButton = view.findViewById(R.id.chart_options);
                iconView = view.findViewById(R.id.lock_indicator);
            }

            /**
             * Deletes the row at its current adapter position, then clears any remaining marks.
             */
            private void onDeleteClick(View v) {
                deleteItem(getAbsoluteAdapterPosition());
                clearSelections();
            }

            /**
             * The unselect and select handlers do the same thing: clear all marks, then open the
             * row through the listener.
             */
            private void onUnselectClick(int position, View v) {
                clearSelections();
                listener.onItemClicked(position);
            }

            private void onSelectClick(int position, View v) {
                clearSelections();
                listener.onItemClicked(position);
            }

            /**
             * Later visibility settings override earlier ones, so the final icon state comes from
             * the possiblyDeleting branch below.
             */
            public void bind(int position) {
                final ChooserCell item = (ChooserCell) items.get(position);
                titleView.setText(item.description);

                if (!item.purchased && !sharedData.persistence.hasActiveCloudSubscription) {
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }

                // hide the container when the row directly follows a header
                boolean headerShowing = true;
                // Row 0 keeps headerShowing true because there is no row above it.
                if (position != 0) {
                    headerShowing = CompositeListAdapter.this.getItemViewType(position - 1) != 1;
                }
                if (!headerShowing) {
                    container.setVisibility(View.GONE);
                } else {
                    container.setVisibility(View.VISIBLE);
                }

                final ChooserCell chartItem = (ChooserCell)items.get(position);
                titleView.setText(chartItem.description);

                // INVISIBLE keeps the icon's space in the layout, unlike the GONE set above.
                if ( sharedData.persistence.hasActiveCloudSubscription || chartItem.purchased) {
                    iconView.setVisibility(View.INVISIBLE);
                } else {
                    iconView.setVisibility(View.VISIBLE);
                }


                // On a marked row the icon becomes a DarkRed delete control that deletes on tap,
                // and the menu button unselects the row.
                if (chartItem.possiblyDeleting) {
                    menuButton.setBackgroundColor(ContextCompat.getColor(context, R.color.TransparentColor));
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.ic_chart_delete_selected);
                    iconView.setColorFilter(ContextCompat.getColor(context, R.color.DarkRed), android.graphics.PorterDuff.Mode.MULTIPLY);
                    // setOnClickListener also makes the icon clickable.
                    iconView.setOnClickListener(this::onDeleteClick);
                    menuButton.setOnClickListener( v -> onUnselectClick(position, v));
                } else {
                    // On an unmarked row the black-tinted needle icon appears only when the chart
                    // is neither purchased nor covered by a subscription.
                    if (sharedData.persistence.hasActiveCloudSubscription || chartItem.purchased) {
                        iconView.setVisibility(View.INVISIBLE);
                    } else {
                        iconView.setImageResource(R.drawable.ic_chart_delete_needle);
                        iconView.setColorFilter(ContextCompat.getColor(context, R.color.Black), android.graphics.PorterDuff.Mode.MULTIPLY);
                        iconView.setVisibility(View.VISIBLE);
                    }
                    menuButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_delete));
                    menuButton.setBackgroundColor(ContextCompat.getColor(context,R.color.TransparentColor));
                    // Removing the listener leaves the view clickable, so clickable is cleared
                    // explicitly. A recycled view therefore never keeps the delete control's tap
                    // action.
                    iconView.setOnClickListener(null);
                    iconView.setClickable(false);
                    // Both branches capture position at bind time. The notifyDataSetChanged after
                    // a delete rebinds all rows, so the captured positions are refreshed.
                    menuButton.setOnClickListener( v -> onSelectClick(position, v));
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The add row needs no binding; its content is fixed in its constructor.
            int type = holder.getItemViewType();

            if (type == 3) {
                return;
            }

            // Binds by the holder's absolute position, and the tap lambda captures that value for
            // notifyItemClicked.
            int absolutePosition = holder.getAbsoluteAdapterPosition();

            if (getItemViewType(absolutePosition) == 2) {
                ChartRowViewHolder vh = (ChartRowViewHolder)holder;
                vh.bind(absolutePosition);
                vh.itemView.setOnClickListener(v -> notifyItemClicked(absolutePosition, v));
            } else {
                HeaderViewHolder vh = (HeaderViewHolder)holder;
                vh.bind(absolutePosition);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // View type 3 inflates the add row, 2 a chart cell, and anything else a header.
            if (viewType == 3) {
                View v = inflater.inflate(R.layout.view_add_composite, parent, false);
                return new CreateRowViewHolder(v);
            } else if (viewType == 2) {
                View v = inflater.inflate(R.layout.view_chart_cell, parent, false);
                return new ChartRowViewHolder(v);
            }
            View v = inflater.inflate(R.layout.view_composite_header, parent, false);

        return new HeaderViewHolder(v);
        }

        /**
         * Only item positions get the flag, so the add row is never marked. notifyItemChanged runs
         * for any position so that a swiped row is always redrawn back in place.
         */
        public void setItemSelected(int position, boolean selected) {
            if ((position >= 0) && (position < items.size())) {
                ((ChooserCell) items.get(position)).possiblyDeleting = selected;
            }
            this.notifyItemChanged(position);
        }
    }

    /**
     * Handles the reply to a subscriber rebuild requested by base and partner natal ids. On status
     * 0 it deletes the old chart and its reciprocal, stores the rebuilt chart into currentChart,
     * stores the reciprocal and opens details. Other statuses show messages or reset user data,
     * and every path returns true so the Message counts as handled.
     */
    private boolean handleCompareResponse(Message msg) {
        int httpRequest = 0;
        String httpResponse = "";
        String paramString = "";

        try {
            httpRequest = msg.getData().getInt("httpRequest");
            httpResponse = msg.getData().getString("httpResponse");
            paramString = msg.getData().getString("TPParams");

            // A missing body, or a reply to a different request, is logged and reported without
            // being parsed.
            if ((httpResponse == null) || (httpResponse.isEmpty()) || (httpRequest != HTTP_UPDATE_COMPOSITE)) {
                AppUtils.logError(activity, "CompareCompositeChooser", "http error", " Request: " + httpRequest + " Result: " + httpResponse, null);
                AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
                return true;
            }

            JSONObject responseJson = new JSONObject(httpResponse);

            int status = responseJson.getInt("status");

            if (status == 0) {
                // remove the old chart and its reciprocal before storing the new ones
                String oldId1 = baseChart.chartId;
                // The ids are read before currentChart is overwritten below. The reciprocal is
                // found by swapping the natal order: partner first, base second.
                String oldId2 = currentChart.natalChartId2;

                ChartStructure reciprocal = chartStore.getComparisonChart(oldId2, oldId1, chartRelation);

                // These server deletes pass no handler, so their replies are not processed; local
                // chart info is cleared right away.
                DeleteChartTask deleteTask = new DeleteChartTask(activity, currentChart.chartId, null, HTTP_DELETE_COMPARE_COMPOSITE, false);
                AppUtils.deleteOneChartInfo(activity, currentChart, true);
                deleteTask.execute();

                if (reciprocal != null) {
                    DeleteChartTask deleteGeneralTask = new DeleteChartTask(activity, reciprocal.chartId, null, HTTP_DELETE_COMPARE_COMPOSITE, false);
                    AppUtils.deleteOneChartInfo(activity, reciprocal, true);
                    deleteGeneralTask.execute();
                }

                // Sync state is updated from subscription_level, which defaults to 0 when absent.
                int level = responseJson.optInt("subscription_level", 0);
                AppUtils.updateSyncState(activity, level);

                JSONObject value = responseJson.getJSONObject("value");

                // getString on a JSON null yields the text "null", and the check below treats that
                // as no chart.
                String base64Image = value.getString("chart_image");
                String chartJson = value.getString("chart_json");

                if ((base64Image.trim().isEmpty()) || (chartJson.equals("null"))) {
                    AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
                } else {
                    currentChart.chartTimeStamp = value.getLong("updated_seconds");
                    currentChart.chartId = value.getString("new_chart_id");
                    // The new id from the reply replaces the old one before the image is saved
                    // under it and the chart is replaced in the store.
                    currentChart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), base64Image, currentChart.chartId);
                    currentChart.invalidated = false;
                    currentChart.settingsUpdated = false;
                    // Only the base object of chart_json is kept as the chart's json.
                    currentChart.json = value.getJSONObject("chart_json").getJSONObject("base").toString();

                    chartStore.replaceGeneralChart(currentChart);
                    if (currentChart.json != null) {
                        // Interpretations load on a separate thread, so the handler returns
                        // without waiting for them.
                        InterpretationLoader processor = new InterpretationLoader(activity, chartRelation, currentChart);
                        Thread thread = new Thread(processor);
                        thread.start();
                    }
                }
                // The reciprocal is built from the second_chart object in value, using
                // currentChart's chart type, and then the details page opens.
                createReciprocalChart(value, currentChart.chartType);
                openDetails();
            } else {
                // Non-zero statuses map to fixed reactions: 8, 9 and 12 reset user data; 21 resets
                // sync state for subscribers and shows an error otherwise; 23 opens the confirm
                // dialog; 27 reports that the chart already exists in the cloud; anything else
                // shows a generic error.
                if ((status == 8) || (status == 9) || (status == 12)){

                    UserDataResetter resetter = new UserDataResetter( activity);
                    resetter.resetUserData(true);
                } else if (status == 21) {
                    if (sharedData.persistence.hasActiveCloudSubscription) {
                        AppUtils.updateSyncState(activity, 0);
                    } else {
                        AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
                    }
                } else if (status == 23) {
                    AppUtils.showConfirmDialog(activity);
                } else if (status == 27) {
                        AppUtils.showToast(activity.getResources().getString(R.string.error_chart_exists_cloud));
                } else {
                    AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
                }
            }
        } catch (Exception e) {
            // Any JSON or runtime failure above, including a missing field, is logged with the
            // request params and the raw reply, then reported with a toast.
            AppUtils.logError(activity, "CompareCompositeChooser", "JSonError parsing results", " for params:" + paramString + " error:" + e.getMessage(), httpResponse);
            AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
        }
        return true;
    }

    /**
     * Routes replies of the subscriber rebuild path to handleCompareResponse. Handler(Callback)
     * delivers them on the looper of the thread that creates the fragment.
     */
    private final Handler chartResultHandler = new Handler(msg -> handleCompareResponse(msg));

    /**
     * Handles the reply to a rebuild requested by currentChart's own id, the purchased
     * non-subscriber path. Unlike handleCompareResponse, it deletes nothing on the server and
     * builds no reciprocal. It only clears the old local chart info and stores the rebuilt chart
     * under the new id.
     */
    private boolean handleNewChartResponse(Message msg) {
        int httpRequest = 0;
        String httpResponse = "";
        String paramString = "";

        try {
            httpRequest = msg.getData().getInt("httpRequest");
            httpResponse = msg.getData().getString("httpResponse");
            paramString = msg.getData().getString("TPParams");


            if ((httpResponse == null) || (httpResponse.isEmpty()) || (httpRequest != HTTP_UPDATE_COMPOSITE)) {
                AppUtils.logError(activity, "CompareCompositeChooser", "http error", " Request: " + httpRequest + " Result: " + httpResponse, null);
                AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
                return true;
            }

            JSONObject responseJson = new JSONObject(httpResponse);

            int status = responseJson.getInt("status");

            if (status == 0) {
                int level = responseJson.optInt("subscription_level", 0);
                AppUtils.updateSyncState(activity, level);

                JSONObject value = responseJson.getJSONObject("value");

                String base64Image = value.getString("chart_image");
                String chartJson = value.getString("chart_json");

                if ((base64Image.trim().isEmpty()) || (chartJson.equals("null"))) {
                    AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
                } else {
                    // A chart with no id has no local info to clear.
                    if (currentChart.chartId != null) {
                        AppUtils.deleteOneChartInfo(activity, currentChart, true);
                    }
                    currentChart.chartTimeStamp = value.getLong("updated_seconds");
                    currentChart.chartId = value.getString("new_chart_id");
                    currentChart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), base64Image, currentChart.chartId);
                    currentChart.invalidated = false;
                    currentChart.settingsUpdated = false;
                    currentChart.json = value.getJSONObject("chart_json").getJSONObject("base").toString();

                    chartStore.replaceGeneralChart(currentChart);
                    if (currentChart.json != null) {
                        InterpretationLoader processor = new InterpretationLoader(activity, chartRelation, currentChart);
                        Thread thread = new Thread(processor);
                        thread.start();
                    }
                }
                // Details open whether or not the new chart was stored; openDetails itself refuses
                // a chart without json.
                openDetails();
            } else {
                if ((status == 8) || (status == 9) || (status == 12)){

                    UserDataResetter resetter = new UserDataResetter( activity);
                    resetter.resetUserData(true);
                } else if (status == 21) {
                    if (sharedData.persistence.hasActiveCloudSubscription) {
                        AppUtils.updateSyncState(activity, 0);
                    } else {
                        AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
                    }
                } else if (status == 23) {
                    AppUtils.showConfirmDialog(activity);
                } else if (status == 27) {
                    AppUtils.showToast(activity.getResources().getString(R.string.error_chart_exists_cloud));
                } else {
                    AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
                }
            }
        } catch (Exception e) {
            AppUtils.logError(activity, "CompareCompositeChooser", "JSonError parsing results", " for params:" + paramString + " error:" + e.getMessage(), httpResponse);
            AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
        }
        return true;
    }

    /**
     * Routes replies of the purchased-chart rebuild in startComparison to handleNewChartResponse.
     */
    private final Handler compareResultHandler = new Handler(msg -> handleNewChartResponse(msg));

    /**
     * Static so that deleteChart, which has no fragment, can use it; it takes the application
     * context from SharedData. Only replies tagged with the delete request code are acted on, and
     * every message is reported as handled.
     */
    private static boolean handleDeleteResponse(Message msg) {

        int httpRequest = msg.getData().getInt("httpRequest");
        String httpResponse = msg.getData().getString("httpResponse");
        String paramString = msg.getData().getString("TPParams");

        if (httpRequest == HTTP_DELETE_COMPARE_COMPOSITE) {
            Context context = SharedData.getInstance().getApplicationContext();
            try {
                JSONObject responseJson = new JSONObject(httpResponse);
                int status = responseJson.getInt("status");

                // Status 0 updates sync state. 8, 9 and 12 reset user data; 1 and 7 log, warn and
                // open the confirm dialog; 23 only opens the dialog; any other status logs and
                // warns.
                if (status == 0) {
                    int level = responseJson.optInt("subscription_level", 0);
                    AppUtils.updateSyncState(context, level);
                } else if ((status == 8) || (status == 9) || (status == 12)) {

                    UserDataResetter resetter = new UserDataResetter(context);
                    resetter.resetUserData(true);
                    return true;
                } else if ((status == 1) || (status == 7)) {
                    AppUtils.logError(context, "CompareCompositeChooser", "Error:" + status + " from delete", "for params: " + paramString + " Results: " + httpResponse, null);
                    AppUtils.showToast(context.getResources().getString(R.string.error_delete_chart));
                    AppUtils.showConfirmDialog(context);
                } else if (status == 23) {
                    AppUtils.showConfirmDialog(context);
                } else {
                    AppUtils.logError(context, "CompareCompositeChooser", "Error:" + status + " from delete", "for params: " + paramString + " Results: " + httpResponse, null);
                    AppUtils.showToast(context.getResources().getString(R.string.error_delete_chart));
                }
            } catch (Exception e) {
                // Replies that are missing or cannot be parsed end up here.
                AppUtils.logError(context, "CompareCompositeChooser", "Exception parsing delete results", " for params:" + paramString + " Error:" + AppUtils.stackTraceToString(e), httpResponse);
                AppUtils.showToast(context.getResources().getString(R.string.error_delete_chart));
            }
        }

        return true;
    }

    /**
     * Shared by every delete started from deleteChart and created once, with the class.
     */
    private static final Handler deleteResponseHandler = new Handler(CompareCompositeChooserFragment::handleDeleteResponse);

    //----------------------------------------------------------------------------
    // Fire up the comparison chart view if necessary, or open details

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Receives the purchase popup result. On success with a chart selected, subscribers skip
        // local purchase marking and either rebuild or open. Others get the purchase stored on the
        // chart, then either rebuild with the order details or flag the purchase and open. A
        // cancelled popup does nothing, and other request codes are only logged.
        super.onActivityResult(requestCode, resultCode, intent);
        String sku, orderId, orderToken, packageName;

        // Pull additional information out of the intent.
        if (requestCode == BILLING_POPUP_DIALOG) {
            if ((resultCode == Activity.RESULT_OK) && (intent != null)) {
                sku = intent.getStringExtra(PURCHASE_ORDER_SKU);
                orderId = intent.getStringExtra(PURCHASE_ORDER_ID);
                orderToken = intent.getStringExtra(PURCHASE_ORDER_TOKEN);
                packageName = intent.getStringExtra(PURCHASE_ORDER_PACKAGE);
                // With no chart selected there is nothing to apply the purchase to.
                if (currentChart == null) {
                    return;
                }
                // Only relationship charts whose notes equal "romantic_context" request the
                // romantic variant.
                boolean romantic = false;
                if ((chartRelation.equals("relationship")) && (currentChart.notes != null)) {
                    romantic = currentChart.notes.equals("romantic_context");
                }

                String id1 = baseChart.chartId;
                String id2 = currentChart.natalChartId2;
                // A subscriber needs no purchase record: stale charts are rebuilt through
                // chartResultHandler without order data, and current ones open directly.
                if ( sharedData.persistence.hasActiveCloudSubscription) {
                    if (currentChart.invalidated || currentChart.settingsUpdated) {
                        if (AppUtils.isNetworkConnected(activity)) {
                            ComparisonLoadTask loadTask = new ComparisonLoadTask(activity, chartRelation, romantic, false, id1, id2, chartResultHandler, HTTP_UPDATE_COMPOSITE,null, null, null, null);
                            loadTask.execute();
                        } else {
                            AppUtils.showToast(activity.getResources().getString(R.string.error_demo_needs_connection));
                        }
                    } else {
                        openDetails();
                    }
                    return;
                }
                // for all other cases we mark as purchased locally, and optionally pass to the cloud
                currentChart.purchased = true;
                // The purchase is saved on the chart before any network step, so it is kept even
                // when offline.
                JSONObject jsonObject = AppUtils.buildPurchaseJson(orderId, orderToken, packageName, sku);
                currentChart.purchaseJson = jsonObject.toString();
                chartStore.replaceGeneralChart(currentChart);

                // if the chart is invalidated or its settings changed we have to reload.
                // Otherwise we just register that the purchase occurred.
                if (currentChart.invalidated || currentChart.settingsUpdated) {
                    // A stale chart is rebuilt with the order details included, and the reply
                    // arrives in handleCompareResponse.
                    if (AppUtils.isNetworkConnected(activity)) {
                        ComparisonLoadTask loadTask = new ComparisonLoadTask(activity, chartRelation, romantic, false, id1, id2, chartResultHandler, HTTP_UPDATE_COMPOSITE, orderId, orderToken, packageName, sku);
                        loadTask.execute();
                    } else {
                        AppUtils.showToast(activity.getResources().getString(R.string.error_demo_needs_connection));
                    }
                } else {
                    // A current chart needs no rebuild: FlagChartPurchasedAsync is started without
                    // waiting for it, and details open at once.
                    FlagChartPurchasedAsync beginFlagTask = new FlagChartPurchasedAsync(activity, currentChart, orderId, orderToken, packageName, sku);
                    beginFlagTask.start();
                    openDetails();
                }
            }
       } else {
           AppUtils.logError(activity, "CompareCompositeChooser", "onActivityResult error", Integer.toString(requestCode), null);
        }
    }

    /**
     * Decides what a tap on a chart row does, using the currentChart, skuName and chartRelation
     * set by onItemSelected.
     */
    private void startComparison() {

        // A chart missing from the store reports an error and leaves the screen.
        if (currentChart == null) {
            AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
            requireActivity().getSupportFragmentManager().popBackStack();
        } else if (currentChart.invalidated || currentChart.settingsUpdated) {
            // For a stale chart that is neither purchased nor covered by a subscription, the
            // purchase is offered only once the restore state is ready; otherwise billing is
            // reported as unavailable.
            if (!sharedData.persistence.hasActiveCloudSubscription && !currentChart.purchased) {
                if (sharedData.chartRestoreState.isReady()) {
                    PurchasesPopup dialog = new PurchasesPopup();
                    Bundle args = new Bundle();
                    args.putString("purchaseOrderSkuName", skuName);
                    dialog.setCancelable(false);
                    dialog.setArguments(args);
                    // The target fragment and request code route the popup's result to
                    // onActivityResult.
                    dialog.setTargetFragment(this, BILLING_POPUP_DIALOG);
                    dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
                } else {
                    AppUtils.showToast(activity.getResources().getString(R.string.error_billing_unavailable));
                }
            } else if (AppUtils.isNetworkConnected(activity)){
                if (sharedData.persistence.hasActiveCloudSubscription) {
                    String id1 = baseChart.chartId;
                    String id2 = currentChart.natalChartId2;
                    boolean romantic = false;
                    if (chartRelation.equals("relationship") && (currentChart.notes != null)) {
                        romantic = currentChart.notes.equals("romantic_context");
                    }
                    ComparisonLoadTask loadTask = new ComparisonLoadTask(activity, chartRelation, romantic, false, id1, id2, chartResultHandler, HTTP_UPDATE_COMPOSITE, null, null, null, null);
                    loadTask.execute();

                } else {
                    ComparisonLoadTask loadTask = new ComparisonLoadTask(activity, chartRelation, true, true, currentChart.chartId, null, compareResultHandler, HTTP_UPDATE_COMPOSITE, null, null, null, null);
                    loadTask.execute();
                }
            } else {
                // Offline, the old data still opens when settingsUpdated is set; otherwise only
                // the connection message shows.
                AppUtils.showToast(activity.getResources().getString(R.string.error_demo_needs_connection));
                if (currentChart.settingsUpdated) {
                    openDetails();
                }
            }
        } else if (currentChart.json == null){
            // A valid chart without json cannot be shown yet.
            AppUtils.showToast(activity.getResources().getString(R.string.error_try_update_later));
        } else {
            // A valid chart opens when it is purchased or subscribed; otherwise the purchase is
            // offered as in the stale case.
            if (sharedData.persistence.hasActiveCloudSubscription || currentChart.purchased) {
                openDetails();
            } else {
                if (sharedData.chartRestoreState.isReady()) {
                    PurchasesPopup dialog = new PurchasesPopup();
                    Bundle args = new Bundle();
                    args.putString("purchaseOrderSkuName", skuName);
                    dialog.setCancelable(false);
                    dialog.setArguments(args);
                    dialog.setTargetFragment(this, BILLING_POPUP_DIALOG);
                    dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
                } else {
                    AppUtils.showToast(activity.getResources().getString(R.string.error_billing_unavailable));
                }

            }
        }
    }

    /**
     * Stores the second chart of a rebuilt pair from the second_chart object in initialValue, with
     * chartType taken from description. Failures, including a missing second_chart, are only
     * logged.
     */
    private void createReciprocalChart(JSONObject initialValue, String description) {

        try {
            JSONObject responseJson = initialValue.getJSONObject("second_chart");

            int status = responseJson.getInt("status");

            if (status == 0) {
                ChartStructure newChart = new ChartStructure();

                newChart.chartType = description;
                // Names come from the reply's source1 fields, and the natal ids from source1 and
                // source2.
                newChart.firstName = responseJson.getString("source1_first_name");
                newChart.lastName = responseJson.getString("source1_last_name");
                newChart.natalChartId1 = responseJson.getString("source1_chart_id");
                newChart.natalChartId2 = responseJson.getString("source2_chart_id");

                String base64Image = responseJson.getString("chart_image");
                String chartJson = responseJson.getString("chart_json");

                if ((base64Image.trim().isEmpty()) || (chartJson.equals("null"))) {
                    AppUtils.showToast(activity.getResources().getString(R.string.chart_error_warning));
                    AppUtils.logError(activity,"CompareCompositeChooser", "cloud eror creating reciprocal comparison chart", responseJson.toString(), null);
                } else {
                    // note -- since this is coupled, we need to carry forward purchase and notes
                    // information
                    newChart.purchased = currentChart.purchased;
                    // The pair shares purchase state and notes, so the new chart copies them from
                    // currentChart, which must already hold the rebuilt main chart.
                    newChart.purchaseJson = currentChart.purchaseJson;
                    newChart.chartTimeStamp = responseJson.getLong("updated_seconds");
                    newChart.chartId = responseJson.getString("new_chart_id");
                    newChart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), base64Image, newChart.chartId);
                    newChart.invalidated = false;
                    newChart.settingsUpdated = false;
                    newChart.json = responseJson.getJSONObject("chart_json").getJSONObject("base").toString();
                    newChart.notes = currentChart.notes;

                    // replaceGeneralChart stores the new chart, and its interpretations then load
                    // on their own thread, as for the main chart.
                    chartStore.replaceGeneralChart(newChart);
                    if (newChart.json != null) {
                        InterpretationLoader processor = new InterpretationLoader(activity, chartRelation, newChart);
                        Thread thread = new Thread(processor);
                        thread.start();
                    }
                }
            } else {
                AppUtils.logError(activity,"CompareCompositeChooser", "Error reported creating reciprocal comparison chart", initialValue.toString(), null);
            }
        } catch (Exception e) {
            AppUtils.logError(activity,"CompareCompositeChooser", "Exception creating reciprocal comparison chart", AppUtils.stackTraceToString(e) + "with object:" + initialValue.toString(), null);
        }
    }
}
