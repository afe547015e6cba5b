/*
 * Lists the progression and solar-arc charts that belong to one stored base chart, and decides for
 * each tapped or newly requested entry whether to open it, recalculate it through the cloud task,
 * or start a purchase first. onCreateView loads the base chart and its associated charts from
 * ChartsDBHelper. buildItems turns them into header and chart rows, and setupRecyclerView binds
 * those rows to ChooserAdapter, which appends an add cell and supports swipe-to-mark rows for
 * deletion. A new entry comes back from TransitDialog through onActivityResult with request 16 and
 * fills the transit fields; refreshChart then reuses a matching stored chart, or takes a
 * placeholder through purchase (request 119 or purchaseResultHandler) and calculation (message 17)
 * until openChartDetails shows it. currentChart, the list data and the delete handler are static,
 * so every instance shares them with the static openChartById, which deletes a chart and gets its
 * reply as message 18.
 */
package app.aspects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.chart.ChartDetailsFragment;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.DeleteChartTask;
import app.chart2.InterpretationLoader;
import app.chart2.ResultListener;
import app.chart2.TransitChartTask;

import app.billing.FlagChartPurchasedAsync;
import app.billing.PurchaseHandler;
import app.billing.PurchasesPopup;

import app.model.ChartStructure;

import app.onboarding.UserDataResetter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 *  Displays list of progressions and solar arcs for a chart
 */

public class ProgressionChooser extends Fragment {

    /**
     * Host activity, cast in onAttach. Once the base chart loads, onCreateView sends it the
     * "individualChart" notice with callerId.
     */
    private ResultListener listener;
    private Context context;
    /**
     * These fields are static, so the view and lists outlive this instance and are shared with any
     * other ProgressionChooser. chartItems is the same list object the adapter edits when a row is
     * deleted.
     */
    private static RecyclerView recyclerView;
    private static ArrayList progressions, solarArcs, chartItems;
    /**
     * Notes of the chart being requested. findChartIndex compares them null-safely and
     * createPlaceholderChart copies them. The dialog result replaces them and may set them to
     * null.
     */
    private String notes = "";
    /**
     * When true, requestPurchase starts a direct purchase of chartSku instead of showing the
     * purchases popup. It comes from the dialog's buySingleChartOnly extra.
     */
    private boolean singleChartOnly = false;

    private String chartId;
    private String callerId;
    /**
     * Passed unchanged to ChartDetailsFragment in openChartDetails.
     */
    private String barText;
    /**
     * The four purchase fields are filled by the last successful purchase, from either the
     * activity result or the handler message. When no cloud subscription is active they are
     * forwarded to TransitChartTask or FlagChartPurchasedAsync.
     */
    private String purchaseOrderId;
    private String purchaseOrderToken;
    private String purchaseOrderPackageName;
    private String purchaseSku;

    /**
     * Product id used when asking for a purchase. It is chosen from the chart type: "solar arc"
     * gets the solar-arc id and every other type gets the progressions id.
     */
    private String chartSku;
    /**
     * Base chart loaded from chartId. createPlaceholderChart reads chart.chartId, so this must be
     * non-null before any placeholder is built.
     */
    private ChartStructure chart;
    /**
     * The chart that the current open, calculate or purchase flow works on. Every result handler
     * reads it, and the static openChartById overwrites it.
     */
    private static ChartStructure currentChart;

    /**
     * Either "progression" or "solar arc". It is reset to "progression" in onCreateView and
     * replaced by the dialog result.
     */
    private String chartType;

    private ChartsDBHelper chartRepository;

    SharedData sharedData;

    /**
     * Puts the three ids into the fragment arguments so they survive re-creation. onCreateView
     * reads them back under the same keys.
     */
    public static ProgressionChooser newInstance(String aChartId, String aCallerId, String aBarText) {
        ProgressionChooser newProgressionChooser = new ProgressionChooser();
        Bundle bundle = new Bundle();
        bundle.putString("chartId", aChartId);
        bundle.putString("callerId", aCallerId);
        bundle.putString("barText", aBarText);
        newProgressionChooser.setArguments(bundle);
        return newProgressionChooser;
    }

    /**
     * Fails at once with ClassCastException when the host doesn't implement ResultListener.
     * onCreateView calls listener.onResult without a check once the chart loads.
     */
    @Override
    public void onAttach(Context aContext) {
        super.onAttach(aContext);
        try {
            listener = (ResultListener) aContext;
        } catch (final ClassCastException e) {
            throw new ClassCastException(aContext + " must implement onFragmentReturn");
        }
    }

    /**
     * Builds the screen. It reads the arguments, loads the base chart and its associated charts,
     * and fills the list. If either the arguments or the chart are missing, the fragment leaves
     * the back stack instead.
     */
    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {

        View view = aInflater.inflate(R.layout.fragment_chart_progression_chooser, aContainer, false);

        // Clears any purchase flag left from an earlier view, so requestChartUpdate picks the
        // non-purchase task variant.
        purchaseInProgress = false;
        context = getActivity();
        sharedData = SharedData.getInstance();

        chartRepository = ChartsDBHelper.getInstance(requireContext());

        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.primary_dark));
        // The layout is drawn under the status bar, which is why the top bar and the list get
        // statusHeight top margins further down.
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        Bundle args = getArguments();
        // Without arguments the fragment pops itself. popBackStack runs asynchronously, so the
        // rest of this method still runs with chartId left null.
        if (args == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
            }
        } else
        {
            chartId = args.getString("chartId");
            callerId = args.getString("callerId");
            barText = args.getString("barText");
        }

        // Default type and product id until the dialog returns a different chart type.
        chartType = "progression";
        chartSku = "com.calranex.timepassages.secondary_progressions.1";

        chart = chartRepository.getGeneralChart(chartId);

        if (chart == null) {

            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e) {
            }
        } else {

            listener.onResult("individualChart", callerId);

            // Two separate queries. If their combined size is zero, the new-chart dialog opens
            // straight away, so a base chart with no entries starts on the dialog.
            progressions = chartRepository.getAssociatedPremiumCharts(chart, "progression");
            solarArcs = chartRepository.getAssociatedPremiumCharts(chart, "solar arc");

            if (progressions.size() + solarArcs.size() == 0) {
                showNewChartDialog();
            }

            // Assigned before refreshList because setupRecyclerView configures this static view.
            recyclerView = view.findViewById(R.id.recyclerView);

            refreshList();

            view.findViewById(R.id.backButton).setOnClickListener(v -> onBackClicked(v));
            view.findViewById(R.id.helpButton).setOnClickListener(v -> onHelpClicked(v));
            view.findViewById(R.id.addChartButton).setOnClickListener(v -> onNewChartClicked(v));

            // The two layout-param casts assume the top bar sits in a RelativeLayout and the list
            // in a LinearLayoutCompat. Moving either to another parent type throws
            // ClassCastException here.
            int statusHeight = AppUtils.getStatusBarHeight(requireActivity());

            View topBar = view.findViewById(R.id.topBar);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topBar.getLayoutParams();
            params.topMargin = statusHeight;

            LinearLayoutCompat.LayoutParams listParams = (LinearLayoutCompat.LayoutParams) recyclerView.getLayoutParams();
            listParams.topMargin = statusHeight;
        }

        return view;
    }


    /**
     * Goes through the activity's back dispatcher, so any registered back callbacks run as they
     * would for a hardware back press.
     */
    private void onBackClicked(View aView) {
        if (getActivity() != null)
            getActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    private void onHelpClicked(View aView) {
        showHelpDialog();
    }

    private void onNewChartClicked(View aView) {
        showNewChartDialog();
    }

    /**
     * buildItems must run first: setupRecyclerView hands the freshly built chartItems to a new
     * adapter.
     */
    private void refreshList() {

        buildItems();

        setupRecyclerView();
    }

    /**
     * When a cloud subscription is active, this flag picks the third argument of TransitChartTask
     * in requestChartUpdate. It is cleared on every view creation and on every resume.
     */
    boolean purchaseInProgress = false;
    @Override
    public void onResume() {
        super.onResume();
        purchaseInProgress = false;
    }

    /**
     * Header rows (cellType 1) carry only the label text.
     */
    private ChooserItem toHeaderItem(String aString) {

        ChooserItem retVal = new ChooserItem();
        retVal.description = aString;
        retVal.cellType = 1;
        return retVal;
    }

    /**
     * Chart rows (cellType 2) keep the chart id and the placeholder and purchased flags. The label
     * is the notes, or else the transit date, a comma, then the time.
     */
    private ChooserItem toChartItem(ChartStructure aChart) {

        ChooserItem retVal = new ChooserItem();
        retVal.cellType = 2;
        retVal.chartType = aChart.chartType;
        retVal.chartId = aChart.chartId;
        retVal.placeholder = aChart.placeHolder;
        retVal.purchased = aChart.purchased;

        StringBuilder description = new StringBuilder();
        // Notes stored as the literal text "null" count as missing, the same as a null reference
        // or empty notes.
        if (aChart.notes == null || aChart.notes.isEmpty() || aChart.notes.equals("null")) {
            description.append(AppUtils.formatMediumDate(aChart.transitYear, aChart.transitMonth,
                    aChart.transitDay));
            description.append(", ");
            description.append(AppUtils.formatTime(aChart.transitHour, aChart.transitMinute));
        } else
            description.append(aChart.notes);

        retVal.description = description.toString();

        return retVal;
    }

    /**
     * Opens InfoSheetFragment under the shared "dialog" tag. The user can cancel it.
     */
    private void showHelpDialog() {

        InfoSheetFragment fragment = new InfoSheetFragment();
        Bundle args = new Bundle();
        args.putString("Title", context.getResources().getString(R.string.progessions_and_solar_arcs_help_title));
        args.putString("description", context.getResources().getString(R.string.progressions_and_solar_arcs_help_desc));
        fragment.setArguments(args);
        fragment.setCancelable(true);
        fragment.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Returns the list index of the first chart row whose stored record matches the pending
     * request on all five transit fields, the chart type and the notes. The transit fields come
     * from the last dialog result or selectChart. Header rows and rows whose record is gone are
     * skipped. Returns -1 when nothing matches.
     */
    private int findChartIndex() {

        for (int i = 0; i < chartItems.size(); i++) {
            ChooserItem item = (ChooserItem)chartItems.get(i);
            if (item.cellType == 2) {
                ChartStructure structure = chartRepository.getGeneralChart(item.chartId);
                if (structure != null) {
                    if (structure.transitYear == transitYear && structure.transitMonth == transitMonth &&
                            structure.transitDay == transitDay && structure.transitHour == transitHour &&
                            structure.transitMinute == transitMinute && structure.chartType.equals(chartType)
                            && AppUtils.equalsNullSafe(structure.notes, notes))
                        return i;
                }
            }
        }
        return -1;
    }

    /**
     * Handles a chart requested from the dialog. It reuses a stored chart with the same time, type
     * and notes if one exists; otherwise it calculates or buys a new placeholder.
     */
    private void refreshChart() {

        // Built first, so the no-match path has a chart to buy or calculate. A match replaces it
        // below.
        createPlaceholderChart();

        int index = findChartIndex();
        // No stored match: subscribers go straight to calculation, everyone else to the purchase
        // flow.
        if (index == -1) {
            if (sharedData.persistence.hasActiveCloudSubscription)
                requestChartUpdate();
            else
                requestPurchase();
        }
        else {

            currentChart = chartRepository.getGeneralChart(((ChooserItem) chartItems.get(index)).chartId);
            // The row exists but its record was deleted, so the user gets a toast and the screen
            // goes back.
            if (currentChart == null) {
                AppUtils.showToast(context.getResources().getString(R.string.progression_chart_not_found));
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            }
            // A stale chart is recalculated only when online and when it is purchased or covered
            // by the subscription. If it is not, the purchase flow starts first.
            if (currentChart.invalidated || currentChart.settingsUpdated) {
                if (AppUtils.isNetworkConnected(context)) {
                    if (currentChart.purchased || sharedData.persistence.hasActiveCloudSubscription) {

                        // Reuses the stored chart id. The result returns to chartResultHandler as
                        // request 17.
                        TransitChartTask task = new TransitChartTask(context, currentChart.chartType,
                                false, currentChart, chartResultHandler, 17, true, currentChart.chartId,
                                null, null, null, null);
                        task.execute();
                    } else
                        requestPurchase();
                } else {
                    // Offline, only an entitled chart whose settings changed is opened, and
                    // openChartDetails warns about it. An offline chart that is only invalidated
                    // gets no action.
                    if (currentChart.settingsUpdated &&
                            (currentChart.purchased || sharedData.persistence.hasActiveCloudSubscription))
                        openChartDetails();
                }

            } else {
                // A subscriber's placeholder is not opened here. requestPurchase sends subscribers
                // on to requestChartUpdate.
                if (currentChart.purchased || (sharedData.persistence.hasActiveCloudSubscription && !currentChart.placeHolder))
                    openChartDetails();
                else {
                    requestPurchase();
                }
            }
        }
    }

    /**
     * Refuses once the repository holds 1000 or more charts. Otherwise it opens TransitDialog so
     * the user can pick a time for a new entry.
     */
    private void showNewChartDialog() {

        if (chartRepository.numberOfCharts() >= 1000L) {
            String message = context.getResources().getString(R.string.maximum_number_of_cloud_charts_reached_message);
            AppUtils.showToast(message);
        } else {
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Removes any fragment already shown under "dialog", so only one dialog uses that tag.
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
                ft.commit();
            }
            // Built from the current transit values before the dialog opens. refreshChart builds
            // another placeholder after the result arrives.
            createPlaceholderChart();
            TransitDialog dialog = new TransitDialog();
            // The chosen values come back through onActivityResult with request code 16.
            dialog.setTargetFragment(this, 16);
            Bundle args = new Bundle();
            args.putString("Title", getString(R.string.new_chart_year_or_chart_dialog_title));
            args.putString("chartType", chartType);
            dialog.setArguments(args);
            dialog.show(fm, "dialog");
        }
    }

    /**
     * Starts the cloud calculation for currentChart when online, and shows a toast otherwise.
     * Subscribers send no purchase data. Non-subscribers send the order fields from the last
     * purchase.
     */
    private void requestChartUpdate() {

        if (AppUtils.isNetworkConnected(context)) {
            // Adds 10 to the app's usage count each time a calculation request goes out online.
            AppUtils.addUsageCount(10);
            TransitChartTask task;
            // The two subscriber variants differ only in the third argument, which follows
            // purchaseInProgress.
            if (sharedData.persistence.hasActiveCloudSubscription)
                if (purchaseInProgress)
                    task = new TransitChartTask(context, currentChart.chartType, true, currentChart,
                            chartResultHandler, 17, false, null,  null,
                            null, null, null);
                else
                    task = new TransitChartTask(context, currentChart.chartType, false, currentChart,
                            chartResultHandler, 17, false, null,  null,
                            null, null, null);
            else
                task = new TransitChartTask(context, currentChart.chartType, false, currentChart,
                        chartResultHandler, 17, false, null,  purchaseOrderId,
                        purchaseOrderToken, purchaseOrderPackageName, purchaseSku);
            task.execute();
        } else
            AppUtils.showToast(context.getResources().getString(R.string.chart_calculation_failed_nointernet_message));
    }

    /**
     * Holds ChooserItem rows plus one extra add cell after the last item. View type 1 is a header,
     * 2 is a chart and 3 is the add cell.
     */
    private static class ChooserAdapter extends RecyclerView.Adapter {

        Context context;
        private List  items = new ArrayList();
        private ItemListener listener;
        private final SharedData sharedData = SharedData.getInstance();

        /**
         * Opens the tapped chart through the fragment, then clears every swipe mark.
         */
        private void onItemClicked(int aIndex, View v) {
            if (listener != null) {
                listener.onChartSelected(getItem(aIndex).chartId);
                clearSelection();
            }
        }

        /**
         * Clamps the position into 0..items.size(). For example, with 3 items, positions 0 to 2
         * use their row's cellType, position 3 is the add cell, -1 is read as 0 and 5 is read as
         * 3.
         */
        @Override
        public int getItemViewType(int position) {

            if (position < 0)
                position = 0;

            if (position > items.size())
                position = items.size();

            if (position == items.size())
                return 3;
            if (((ChooserItem) items.get(position)).cellType == 2) {
                return 2;
            }
            else
                return 1;
        }

        /**
         * Has no bounds check, so the add-cell index items.size() throws
         * IndexOutOfBoundsException.
         */
        public ChooserItem getItem(int index) {
            return (ChooserItem)items.get(index);
        }

        /**
         * Deletes the chart behind a row. It removes the row, and also the header above it when
         * that header would be left with no charts.
         */
        public void removeItem(int position) {
            // Example: for rows [header, chart] and position 1, the row before is a header and
            // position 1 is the last row, so the next row counts as a header and both rows go. For
            // rows [header, chart, chart], position 1 keeps the header because row 2 is a chart.
            int headerPosition = position - 1;
            // the header goes too when this was the only chart below it
            boolean removeHeader = getItemViewType(headerPosition) == 1
                    && (position < items.size() - 1 ? getItemViewType(position + 1) : 1) == 1;
            // The chart is deleted from storage, and from the cloud when online, before its row
            // leaves the list.
            ProgressionChooser.openChartById(context, getItem(position).chartId);
            // The higher index is removed first, so headerPosition still points at the header when
            // it is removed.
            items.remove(position);
            if (removeHeader)
                items.remove(headerPosition);
            // A full refresh, because one or two rows disappear and every later position shifts.
            notifyDataSetChanged();
        }

        /**
         * Binds by the holder's absolute position rather than the given one, and captures that
         * position for the row click.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The add cell wires itself in its constructor, so there is nothing to bind here.
            if (holder.getItemViewType() == 3) return;

            int pos = holder.getAbsoluteAdapterPosition();
            if (getItemViewType(pos) == 2) {
                ChartViewHolder h = (ChartViewHolder)holder;
                h.bind(pos);
                h.itemView.setOnClickListener(view -> onItemClicked(pos, view));

            } else {
                HeaderViewHolder h = (HeaderViewHolder)holder;
                h.bind(pos);
            }
        }

        /**
         * Inflates a different cell layout for each view type. Any type other than 2 or 3 gets a
         * header cell.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 3) {
                View view = inflater.inflate(R.layout.add_cell, parent, false);
                return new ChooserAdapter.AddViewHolder(view);
            } else if (viewType == 2) {
                View view = inflater.inflate(R.layout.swipe_cell, parent, false);
                return new ChooserAdapter.ChartViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.header_cell, parent, false);
                return new ChooserAdapter.HeaderViewHolder(view);
            }
        }

        /**
         * One more than the row count, for the add cell. A null list shows nothing at all,
         * including no add cell.
         */
        @Override
        public int getItemCount() {

            if (items == null)
                return 0;
            else
                return items.size() + 1;
        }

        public void setListener(ItemListener listener) {
            this.listener = listener;
        }

        /**
         * Keeps the same list object rather than a copy, so removeItem also edits
         * ProgressionChooser.chartItems. The context is used to look up colors and drawables while
         * binding.
         */
        public void setData(Context aContext, ArrayList aList) {
            items = aList;
            context = aContext;
        }

        /**
         * Unmarks every row flagged for deletion and redraws only those rows.
         */
        public void clearSelection() {
            for (int i = 0; i < items.size(); i++){
                if (((ChooserItem)items.get(i)).possiblyDeleting) {
                    ((ChooserItem)items.get(i)).possiblyDeleting = false;
                    notifyItemChanged(i);
                }
            }
        }

        /**
         * Called from onSwiped. notifyItemChanged rebinds the row, which also returns the swiped
         * row into place.
         */
        public void setItemSelected(int position, boolean selected) {
            ((ChooserItem)items.get(position)).possiblyDeleting = selected;
            notifyItemChanged(position);
        }

        /**
         * Chart row with a title, a menu button and a delete icon. Its look depends on the
         * placeholder, purchased and marked flags.
         */
        class ChartViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;
            private final RelativeLayout container;
            private final ImageButton menuButton;
            private final ImageView deleteIcon;

            ChartViewHolder(View aView) {

                super(aView);
                container = aView.findViewById(R.id.container);
                titleView = aView.findViewById(R.id.titleTextView);
                menuButton = aView.findViewById(R.id.menuButton);
                deleteIcon = aView.findViewById(R.id.deleteIcon);
            }

            /**
             * The title and menu handlers behave alike: each clears the marks, then opens the
             * chart.
             */
            private void onTitleClick(int position, View view) {
                clearSelection();
                listener.onChartSelected(((ChooserItem)items.get(position)).chartId);
            }

            private void onMenuClick(int position, View view) {
                clearSelection();
                listener.onChartSelected(((ChooserItem)items.get(position)).chartId);
            }

            /**
             * Reads the holder's current position rather than the bound one, so it removes the row
             * the user actually sees.
             */
            private void onDeleteClick(View view) {
                removeItem(getAbsoluteAdapterPosition());
                clearSelection();
            }

            public void bind(int position) {
                // The first chart under each header hides its container; every other chart row
                // shows it.
                if (position != 0 && ((ChooserItem)items.get(position - 1)).cellType == 1)
                    container.setVisibility(View.GONE);
                else
                    container.setVisibility(View.VISIBLE);

                // Placeholder rows get their whole label colored green with a span; all other rows
                // show plain text.
                if (!((ChooserItem)items.get(position)).placeholder) {
                    titleView.setText(((ChooserItem) items.get(position)).description);
                } else {

                    SpannableStringBuilder white = new SpannableStringBuilder(
                            ((ChooserItem) items.get(position)).description);
                    white.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.green)),
                            0, white.length(), 0);
                    titleView.setText(white);
                }

                // Initial visibility. Both branches below reset it.
                if (!sharedData.persistence.hasActiveCloudSubscription && !((ChooserItem)items.get(position)).purchased)
                    deleteIcon.setVisibility(View.VISIBLE);
                else
                    deleteIcon.setVisibility(View.INVISIBLE);

                // Marked state, reached by swiping left: a red delete icon that deletes on tap.
                if (((ChooserItem)items.get(position)).possiblyDeleting) {

                    menuButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_dark));

                    deleteIcon.setVisibility(View.VISIBLE);
                    deleteIcon.setImageResource(R.drawable.ic_delete_foreground);

                    deleteIcon.setColorFilter(ContextCompat.getColor(context, R.color.red),
                            android.graphics.PorterDuff.Mode.MULTIPLY);

                    deleteIcon.setOnClickListener(view -> onDeleteClick(view));
                    // While a row is marked, the menu button still opens the chart, through
                    // onTitleClick.
                    menuButton.setOnClickListener(view -> onTitleClick(position, view));

                } else {
                    // Unmarked state: subscribers and purchased charts get no delete icon, and the
                    // others see a non-clickable hint icon.
                    if (sharedData.persistence.hasActiveCloudSubscription ||
                            ((ChooserItem)items.get(position)).purchased)
                        deleteIcon.setVisibility(View.INVISIBLE);
                    else {
                        deleteIcon.setImageResource(R.drawable.ic_delete_vector);
                        deleteIcon.setColorFilter(ContextCompat.getColor(context,
                                R.color.red_yellow),
                                android.graphics.PorterDuff.Mode.MULTIPLY);
                        deleteIcon.setVisibility(View.VISIBLE);
                    }

                    menuButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_more_vert_foreground));
                    menuButton.setBackgroundColor(ContextCompat.getColor(context, R.color.primary_dark));
                    // The icon only takes taps while the row is marked, so a delete always needs a
                    // left swipe first.
                    deleteIcon.setOnClickListener(null);
                    deleteIcon.setClickable(false);

                    menuButton.setOnClickListener(view -> onMenuClick(position, view));
                }
            }
        }

        /**
         * Shows the section label of a cellType 1 row.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView titleView;

            HeaderViewHolder(View aView) {

                super(aView);
                titleView = aView.findViewById(R.id.headerLabel);
            }

            public void bind(int position) {
                titleView.setText(((ChooserItem)items.get(position)).description);
            }
        }

        /**
         * Cell after the last row that starts a new chart. The subscription is checked only when
         * the holder is created, so a change to the badge shows only after a new holder is made.
         */
        class AddViewHolder extends RecyclerView.ViewHolder {

            AddViewHolder(View aView) {

                super(aView);

                RelativeLayout addLayout = aView.findViewById(R.id.addBackGround);
                TextView titleView = aView.findViewById(R.id.newChartTextView);
                titleView.setText(R.string.new_chart_year_or_chart_dialog_title);

                addLayout.setOnClickListener(v -> onAddClick(v));

                ImageView premiumImage = aView.findViewById(R.id.premiumPlus);
                if (SharedData.getInstance().persistence.hasActiveCloudSubscription)
                    premiumImage.setVisibility(View.GONE);
                else
                    premiumImage.setVisibility(View.VISIBLE);
            }

            /**
             * Goes through ItemListener to showNewChartDialog on the fragment.
             */
            private void onAddClick(View view) {
                listener.onNewChart();
            }
        }

        /**
         * Implemented in setupRecyclerView, so adapter events reach selectChart and
         * showNewChartDialog.
         */
        interface ItemListener {
            void onChartSelected(String chartId);
            void onNewChart();
        }
    }

    /**
     * Without json, only a toast is shown. A chart whose settings changed opens with a warning.
     * The loading overlay is hidden after the details fragment starts.
     */
    private void openChartDetails() {

        // A json value holding the text "null" counts as missing, the same as a null reference.
        if (currentChart.json == null || currentChart.json.equals("null"))
            AppUtils.showToast(context.getResources().getString(R.string.chart_not_retrieved_message));
        else {

            if (currentChart.settingsUpdated)
                AppUtils.showToast(context.getResources().getString(R.string.chart_settings_didnt_apply_message));

            Fragment mFragment = ChartDetailsFragment.newInstance();
            Bundle args = new Bundle();

            args.putString("chartId", currentChart.chartId);
            args.putString("barText", barText);
            args.putString("callerId", callerId);
            args.putString("chartType", currentChart.chartType);
            mFragment.setArguments(args);
            AppUtils.startFragment(context, "ChartDetailsProgress", mFragment);
            // Uses getActivity() directly, so the fragment must still be attached and the activity
            // layout must contain loadingLayout.
            RelativeLayout anchor = getActivity().findViewById(R.id.loadingLayout);
            anchor.setVisibility(View.GONE);
        }
    }

    /**
     * Handles a tap on a stored row. It loads the chart, makes its time current, then opens it,
     * recalculates it or starts a purchase.
     */
    private void selectChart(String aChartId) {

        currentChart = chartRepository.getGeneralChart(aChartId);
        if (currentChart == null) {

            if (context != null) {

                AppUtils.showToast(context.getResources().getString(R.string.progression_chart_not_found));
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
            return;
        }

        // Copying the chart's time makes later findChartIndex and createPlaceholderChart calls
        // work with this chart.
        transitYear = currentChart.transitYear;
        transitMonth = currentChart.transitMonth;
        transitDay = currentChart.transitDay;
        transitHour = currentChart.transitHour;
        transitMinute = currentChart.transitMinute;

        // Sets the product id from the tapped chart's type, in case a purchase follows.
        if (currentChart.chartType.equals("solar arc"))
            chartSku = "com.calranex.timepassages.solar_arc_chart.1";
        else
            chartSku = "com.calranex.timepassages.secondary_progressions.1";

        // Without chart data, a real chart only gets a toast, while a placeholder goes to the
        // purchase flow.
        if (currentChart.json == null || currentChart.json.equals("null")) {
            if (!currentChart.placeHolder) {
                AppUtils.showToast(context.getResources().getString(R.string.chart_not_retrieved_message));
            } else
                requestPurchase();
        } else {

            // Same stale handling as in refreshChart, except that subscribers get true as the
            // task's third argument.
            if (currentChart.invalidated || currentChart.settingsUpdated) {
                if (AppUtils.isNetworkConnected(context)) {
                    if (currentChart.purchased || sharedData.persistence.hasActiveCloudSubscription) {
                        TransitChartTask task;
                        if (sharedData.persistence.hasActiveCloudSubscription)
                            task = new TransitChartTask(context, currentChart.chartType,
                                    true, currentChart, chartResultHandler, 17,
                                    true, currentChart.chartId, null,
                                    null, null, null);
                        else
                            task = new TransitChartTask(context, currentChart.chartType,
                                    false, currentChart, chartResultHandler, 17,
                                    true, currentChart.chartId, null,
                                    null, null, null);
                        task.execute();
                    } else
                        requestPurchase();
                } else {
                    if (currentChart.settingsUpdated &&
                            (currentChart.purchased || sharedData.persistence.hasActiveCloudSubscription))
                        openChartDetails();
                }
            } else {
                // Unlike refreshChart, a subscriber opens any chart that has data, without
                // checking the placeholder flag.
                if (currentChart.purchased || sharedData.persistence.hasActiveCloudSubscription)
                    openChartDetails();
                else
                    requestPurchase();
            }
        }
    }

    /**
     * Builds an unsaved placeholder from the pending transit values and notes, linked to the base
     * chart. It replaces currentChart, so it needs chart to be loaded.
     */
    private void createPlaceholderChart() {

        currentChart= new ChartStructure();
        // A fresh tagged id for each call, so each placeholder has its own id.
        currentChart.chartId = AppUtils.generateTaggedId("Placeholder");
        currentChart.chartType = chartType;
        currentChart.natalChartId1 = chart.chartId;
        currentChart.transitYear = transitYear;
        currentChart.transitMonth = transitMonth;
        currentChart.transitDay = transitDay;
        currentChart.transitHour = transitHour;
        currentChart.transitMinute = transitMinute;
        currentChart.placeHolder = true;
        currentChart.notes = notes;
    }

    /**
     * Handles the reply from DeleteChartTask. It is static because the delete starts from the
     * static openChartById, and it uses the application context from SharedData because no
     * fragment may be around.
     */
    private static boolean handleDeleteResponse(Message aMessage) {
        int httpRequest = 0;

        String httpResponseString, paramString;

        httpRequest = aMessage.getData().getInt("httpRequest");
        httpResponseString = aMessage.getData().getString("httpResponse");
        paramString = aMessage.getData().getString("TPParams");

        // Only request 18 is handled; any other message is consumed with no action.
        if (httpRequest == 18) {

            Context context = SharedData.getInstance().getApplicationContext();
            try {
                JSONObject jsonResult = new JSONObject(httpResponseString);
                int responseCode = jsonResult.getInt("status");
                switch (responseCode) {
                    // On success, the sync state is updated from subscription_level, which
                    // defaults to 0 when absent.
                    case 0:
                        AppUtils.updateSyncState(context, jsonResult.optInt("subscription_level", 0));
                        break;
                    case 8:
                    case 9:
                    case 12:
                        // Statuses 8, 9 and 12 reset the user's data.
                        new UserDataResetter(context).resetUserData(true);
                        return true;
                    case 1:
                    case 7:
                        AppUtils.logError(context, "ProgressionChooser", "Error:" + responseCode + " from delete", "for params: " + paramString + " Results: " +  httpResponseString, null);
                        AppUtils.showToast(context.getResources().getString(R.string.delete_failed_message));
                        // falls through to the confirm dialog
                    case 23:
                        AppUtils.showConfirmDialog(context);
                        break;
                    default:
                        AppUtils.logError(context, "ProgressionChooser", "Error:" + responseCode + " from delete", "for params: " + paramString + " Results: " +  httpResponseString, null);
                        AppUtils.showToast(context.getResources().getString(R.string.delete_failed_message));
                        break;
                }
            } catch (Exception e) {
                // Any exception while parsing, such as a missing status field, is logged with the
                // request parameters and shown as a failed delete.
                AppUtils.logError(context, "ProgressionChooser", "Exception parsing delete results", " for params:" + paramString + " Error:" + AppUtils.stackTraceToString(e), httpResponseString);
                AppUtils.showToast(context.getResources().getString(R.string.delete_failed_message));
            }
        }
        // Always returns true, so the Handler treats every message as handled.
        return true;
    }

    /**
     * One list row. The adapter reads cellType, description and the flags; chartId is used to load
     * the record.
     */
    private static class ChooserItem {

        String description;
        String chartType;
        String chartId;
        /**
         * 1 is a header and 2 is a chart, as set by toHeaderItem and toChartItem.
         */
        int cellType;
        /**
         * Set by a left swipe and cleared by a right swipe, a tap or clearSelection.
         */
        boolean possiblyDeleting = false;
        boolean placeholder = false;
        boolean purchased = false;

        @androidx.annotation.NonNull
        @Override
        public String toString() {
            return "id:" + chartId + ", description: " + description + " chartType:" + chartType + " cellType:" + cellType + " placeholder:" + placeholder + " possiblyDeleting:" + possiblyDeleting + " purchased:" + purchased;
        }
    }

    /**
     * Time of the pending request. It is 0 until the dialog result or selectChart fills it, and
     * findChartIndex and createPlaceholderChart read it.
     */
    int transitYear, transitMonth, transitDay, transitHour, transitMinute;

    /**
     * Attaches a new adapter over chartItems on each refresh, together with a swipe handler that
     * marks and unmarks rows.
     */
    private void setupRecyclerView() {

        recyclerView.setVisibility(View.VISIBLE);
        ChooserAdapter adapter= new ChooserAdapter();

        LinearLayoutManager manager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(manager);
        // Keeps up to 20 off-screen rows bound.
        recyclerView.setItemViewCacheSize(20);

        recyclerView.setAdapter(adapter);

        // Passes row taps to selectChart and add-cell taps to showNewChartDialog.
        adapter.setListener(new ChooserAdapter.ItemListener() {

            @Override
            public void onChartSelected(String chartId) { selectChart(chartId); }

            @Override
            public void onNewChart() {
                showNewChartDialog();
            }
        });

        adapter.setData(context, chartItems);
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);

        // Drag is off (0) and left or right swipes are on. The swipes only mark rows; they never
        // delete directly.
        ItemTouchHelper.SimpleCallback itemTouchHelper =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // Returning false keeps rows from being reordered.
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                        // Left marks a chart row for deletion and right unmarks it. Swipes on
                        // headers or the add cell change nothing.
                        int pos = viewHolder.getAbsoluteAdapterPosition();
                        if (adapter.getItemViewType(pos) == 2)
                            adapter.setItemSelected(pos, swipeDir == ItemTouchHelper.LEFT);
                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                                  float dX, float dY, int actionState, boolean isCurrentlyActive) {

                        // Only chart rows draw a swipe background.
                        int pos = viewHolder.getAbsoluteAdapterPosition();
                        if (adapter.getItemViewType(pos) != 2) return;

                        Drawable background;
                        Drawable icon;

                        background = new ColorDrawable(Color.GREEN);
                        icon = ContextCompat.getDrawable(context, android.R.drawable.ic_delete);

                        View itemView = viewHolder.itemView;
                        int iconMargin, iconTop, iconBottom;
                        try {
                            // Centers the icon vertically. For example, a 120-pixel row with a
                            // 48-pixel icon gives a margin of 36, a top of row top + 36 and a
                            // bottom of top + 48. If the icon failed to load, the exception is
                            // logged and nothing is drawn for that frame.
                            iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                            iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                            iconBottom = iconTop + icon.getIntrinsicHeight();
                        } catch (Exception e) {
                            AppUtils.logError(context, "ProgressionChooser", "Exception calculating swipe dimensions", AppUtils.stackTraceToString(e), null);
                            return;
                        }
                        // The background grows with the swipe distance: green from the left edge
                        // when swiping right, red from the right edge when swiping left. The icon
                        // sits one margin in from the same edge.
                        if (dX > 0) { // Swiping to the right

                            background = new ColorDrawable(Color.GREEN);
                            icon.setBounds(itemView.getLeft() + iconMargin, iconTop, itemView.getLeft() + iconMargin + icon.getIntrinsicWidth(), iconBottom);
                            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX), itemView.getBottom());
                        } else if (dX < 0) { // Swiping to the left

                            background = new ColorDrawable(ContextCompat.getColor(context, R.color.red));
                            icon.setBounds(itemView.getRight() - iconMargin - icon.getIntrinsicWidth(), iconTop, itemView.getRight() - iconMargin, iconBottom);
                            background.setBounds(itemView.getRight() + ((int) dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                        } else { // view is unSwiped

                            background.setBounds(0, 0, 0, 0);
                        }

                        background.draw(c);
                        icon.draw(c);
                        // Called after the background and icon are drawn, so the moved row is
                        // painted on top of them.
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                };

        // The swipe handler is attached only if the device is online when the list is set up, so
        // rows can't be marked offline until the next setup.
        if (AppUtils.isNetworkConnected(context)) {
            new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(recyclerView);
        }
    }

    /**
     * Deletes the chart with the given id from the repository. For a non-placeholder chart that is
     * online, it also removes the chart's local data and asks the cloud to delete it, with the
     * reply handled as message 18.
     */
    public static void openChartById(Context aContext, String aChartId) {

        ChartsDBHelper repository = ChartsDBHelper.getInstance(aContext);
        currentChart = repository.getGeneralChart(aChartId);
        if (currentChart == null) return;

        // The local record is deleted first, so it is gone even if the offline branch below only
        // shows a toast.
        repository.deleteChart(currentChart);

        if (currentChart.placeHolder) {
            repository.deleteChart(currentChart);
        } else {
            if (AppUtils.isNetworkConnected(aContext)) {
                // Online only: removes orphan placeholders and the chart's local info, clears the
                // shared currentChart, then starts the cloud delete.
                repository.removeOrphanPlaceholders(currentChart);
                AppUtils.deleteOneChartInfo(aContext, currentChart, false);
                currentChart = null;
                DeleteChartTask task = new DeleteChartTask(aContext, aChartId,
                        deleteResultHandler, 18, false);
                task.execute();
            } else
                AppUtils.showToast(aContext.getResources().getString(R.string.delete_failed_no_internet));
        }
    }

    /**
     * Builds the rows: a header, then that section's charts, first for progressions and then for
     * solar arcs. An empty section gets no header. For example, two progressions and no solar arcs
     * give [header, chart, chart], and the adapter shows 4 cells.
     */
    private void buildItems() {

        chartItems = new ArrayList();

        if (progressions.size() > 0) {
            chartItems.add(toHeaderItem(context.getResources().getString(R.string.secondary_progressions_label)));
            for (int i = 0; i < progressions.size(); i++) {
                // Each row is built from a new ChartStructure made from the stored one.
                ChartStructure chart = new ChartStructure((ChartStructure) progressions.get(i));
                chartItems.add(toChartItem(chart));
            }
        }
        if (solarArcs.size() > 0) {
            chartItems.add(toHeaderItem(context.getResources().getString(R.string.solar_arcs_label)));
            for (int i = 0; i < solarArcs.size(); i++) {
                ChartStructure chart = new ChartStructure((ChartStructure) solarArcs.get(i));
                chartItems.add(toChartItem(chart));
            }
        }
    }

    /**
     * Each Handler uses the looper of the thread that creates it; the static one is created when
     * the class loads. Each callback returns true, so the message counts as handled.
     */
    private final Handler chartResultHandler = new Handler(msg -> handleChartResponse(msg));
    private final static Handler deleteResultHandler = new Handler(msg -> handleDeleteResponse(msg));
    private final Handler purchaseResultHandler = new Handler(msg -> handlePurchaseResponse(msg));

    /**
     * Handles the reply from TransitChartTask. On success it saves the calculated chart under its
     * new id and opens it. On failure it shows an error, and it deletes the chart only when this
     * was a new request rather than a recalculation.
     */
    private boolean handleChartResponse(Message aMessage) {

        int httpRequest = 0;
        String httpResponseString = "";
        String paramsString = "";

        try {

            // A failure reading the bundle shows an error and pops the fragment, but processing
            // still goes on with whatever values were read.
            Bundle bundle = aMessage.getData();
            httpRequest = bundle.getInt("httpRequest");
            httpResponseString = bundle.getString("httpResponse");
            paramsString = bundle.getString("TPParams");

        } catch (Exception e) {

            AppUtils.logError(context, "ProgressionChooser", "Exception parsing return http header", " Error:" +
                    AppUtils.stackTraceToString(e), null);

            showErrorAndPop(context.getResources().getString(R.string.chart_calculation_failed_generic_error_message));
        }

        // An empty or missing response is ignored.
        if (httpResponseString == null || httpResponseString.isEmpty())
            return true;

        // Only request 17 is handled here.
        if (httpRequest != 17) return true;

        try {
            JSONObject jobj = new JSONObject(httpResponseString);
            boolean success = false;
            int responseCode = jobj.getInt("status");
            switch (responseCode) {
                case 0:
                    success = true;
                    break;
                case 1:
                case 7:
                    AppUtils.logError(context, "ProgressionChooser", "Response error", responseCode + " from cloud for params: " + paramsString + " Result: " + httpResponseString, null);
                    AppUtils.showToast(context.getResources().getString(R.string.chart_calculation_failed_generic_error_message));
                    // Only a new chart (neither invalidated nor settingsUpdated) is deleted on
                    // failure, so a stale stored chart survives a failed recalculation.
                    if (!currentChart.invalidated && !currentChart.settingsUpdated)
                        chartRepository.deleteChart(currentChart);
                    return true;
                case 8:
                case 9:
                case 12:
                    new UserDataResetter(context).resetUserData(true);
                    return true;
                // For subscribers, status 21 sets the sync state to 0 and reruns the purchase
                // flow; for everyone else it is handled as a failure.
                case 21:
                    if (sharedData.persistence.hasActiveCloudSubscription) {
                        AppUtils.updateSyncState(context, 0);
                        requestPurchase();
                        return true;
                    } else {
                        AppUtils.logError(context, "ProgressionChooser", "Response error", responseCode + " from cloud for params: " + paramsString + " Result: " + httpResponseString, null);
                        AppUtils.showToast(context.getResources().getString(R.string.chart_calculation_failed_generic_error_message));
                        if (!currentChart.invalidated && !currentChart.settingsUpdated)
                            chartRepository.deleteChart(currentChart);
                        return true;
                    }
                case 23:
                    AppUtils.showConfirmDialog(context);
                    return true;
                // Status 27 shows the chart-limit message and changes nothing.
                case 27:
                    AppUtils.showToast(context.getResources().getString(R.string.maximum_number_of_cloud_charts_reached_message));
                    return true;
                default:
                    try {
                        AppUtils.logError(context, "ProgressionChooser", "Error parsing cloud results", responseCode + " from cloud for params: " + paramsString, null);
                        showErrorAndPop(context.getResources().getString(R.string.chart_calculation_failed_unexpected_response_message));
                        if (!currentChart.invalidated && !currentChart.settingsUpdated)
                            chartRepository.deleteChart(currentChart);
                    } catch (Exception ignored) {
                    }
                    return true;
            }

            try {

                if (success) {

                    // Success: the sync state is updated first, with subscription_level defaulting
                    // to 0.
                    AppUtils.updateSyncState(context, jobj.optInt("subscription_level", 0));

                    String chartImageString = jobj.getJSONObject("value").getString("chart_image");
                    String chartJsonString = jobj.getJSONObject("value").getString("chart_json");
                    // An empty image or a "null" json counts as a bad response. The user gets an
                    // error and the fragment pops before anything is saved.
                    if (chartImageString.trim().isEmpty() || chartJsonString.equals("null")) {

                        AppUtils.logError(context, "ProgressionChooser", "Bad response received", " for params:" + paramsString + " Result: " + httpResponseString, null);
                        showErrorAndPop(context.getResources().getString(R.string.chart_calculation_failed_generic_error_message));
                        return true;
                    }

                    currentChart.chartTimeStamp = jobj.getJSONObject("value").getLong("updated_seconds");

                    // The chart's info is deleted under its old id before chartId is replaced with
                    // new_chart_id. The image is then saved under the new id.
                    AppUtils.deleteOneChartInfo(context, currentChart, true);
                    currentChart.chartId = jobj.getJSONObject("value").getString("new_chart_id");
                    // requireActivity throws if the fragment has been detached; the catch below
                    // then logs the error and may delete a new chart.
                    currentChart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), chartImageString, currentChart.chartId);
                    currentChart.invalidated = false;
                    currentChart.settingsUpdated = false;
                    AppUtils.addRelatedCharts(context, currentChart);
                    currentChart.placeHolder = false;
                    // Only the "base" object of chart_json is kept as the chart's json.
                    currentChart.json = jobj.getJSONObject("value").getJSONObject("chart_json").getJSONObject("base").toString();

                    chartRepository.replaceGeneralChart(currentChart);

                    if (currentChart.json != null) {
                        // Interpretations load on a separate thread, so opening the details does
                        // not wait for them.
                        InterpretationLoader loader = new InterpretationLoader(context, currentChart.chartType, currentChart);
                        new Thread(loader).start();
                    }

                    openChartDetails();
                }
            } catch (Exception e) {

                AppUtils.logError(context, "ProgressionChooser", "Exception parsing results", " for params:" + paramsString + " Error:" + AppUtils.stackTraceToString(e), httpResponseString);
                showErrorAndPop(e.getMessage());
                if (!currentChart.invalidated && !currentChart.settingsUpdated)
                    chartRepository.deleteChart(currentChart);
            }
        } catch (Exception e) {

            AppUtils.logError(context, "ProgressionChooser", "Exception parsing results", " for params:" + paramsString + " Error:" + AppUtils.stackTraceToString(e), null);
            showErrorAndPop(e.getMessage());
            if (currentChart != null && !currentChart.invalidated && !currentChart.settingsUpdated)
                chartRepository.deleteChart(currentChart);
        }
        return true;
    }

    /**
     * Shows the message, then pops this fragment. When the fragment is detached, requireActivity
     * throws, and the exception is swallowed.
     */
    void showErrorAndPop(String aError) {

        AppUtils.showToast(aError);
        try {
            requireActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
        }
    }

    /**
     * Handles two result codes: 16 from TransitDialog and 119 from PurchasesPopup. Any other code
     * is logged.
     */
    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, final Intent aData) {

        if (aRequestCode == 16) { // new chart pop up window

            if (aResultCode == Activity.RESULT_OK) {

                // Any missing extra makes that transit field 0.
                transitYear = aData.getIntExtra("transitYear", 0);
                transitMonth = aData.getIntExtra("transitMonth", 0);
                transitDay = aData.getIntExtra("transitDay", 0);
                transitHour = aData.getIntExtra("transitHour", 0);
                transitMinute = aData.getIntExtra("transitMinute", 0);
                notes = aData.getStringExtra("notes");

                // Sets the product id from the returned type: "solar arc" gets the solar-arc id
                // and anything else gets the progressions id.
                chartType = aData.getStringExtra("chartType");
                if (chartType.equals("solar arc"))
                    chartSku = "com.calranex.timepassages.solar_arc_chart.1";
                else
                    chartSku = "com.calranex.timepassages.secondary_progressions.1";
                singleChartOnly = aData.getBooleanExtra("buySingleChartOnly", false);

                // Looks for a match or creates the new chart, using the values just stored.
                refreshChart();
            }
        } else if (aRequestCode == 119) {

            if (aResultCode == Activity.RESULT_OK && aData != null) { // purchase result

                purchaseSku = aData.getStringExtra("purchaseOrderSkuName");
                purchaseOrderId = aData.getStringExtra("purchaseOrderId");
                purchaseOrderToken = aData.getStringExtra("purchaseOrderToken");
                purchaseOrderPackageName = aData.getStringExtra("purchaseOrderPackageName");

                // Subscribers send no purchase data: a placeholder or a chart without an id is
                // calculated, a stale chart is recalculated, and a current chart just opens.
                if (sharedData.persistence.hasActiveCloudSubscription) {

                    if (currentChart.chartId == null || currentChart.placeHolder)
                        requestChartUpdate();
                    else {
                        if (currentChart.invalidated || currentChart.settingsUpdated)
                            new TransitChartTask(context, currentChart.chartType, false,
                                    currentChart, chartResultHandler, 17, true,
                                    currentChart.chartId, null,
                                    null, null, null).execute();
                        else
                            openChartDetails();
                    }

                } else {

                    // The purchase is recorded on the chart and saved before any network call, so
                    // the stored record keeps it even if the request fails.
                    currentChart.purchased = true;
                    JSONObject json = AppUtils.buildPurchaseJson(purchaseOrderId, purchaseOrderToken,
                            purchaseOrderPackageName, purchaseSku);
                    currentChart.purchaseJson = json.toString();
                    chartRepository.replaceGeneralChart(currentChart);

                    // if chart hasn't been created yet
                    if (currentChart.chartId == null || currentChart.placeHolder)
                        requestChartUpdate();
                    else if (currentChart.invalidated || currentChart.settingsUpdated)
                        new TransitChartTask(context, currentChart.chartType, false,
                                currentChart, chartResultHandler, 17, true,
                                currentChart.chartId, purchaseOrderId,
                                purchaseOrderToken, purchaseOrderPackageName, purchaseSku).execute();
                    else {
                        // The chart is already calculated and current, so only the purchase is
                        // flagged, in the background, and the chart opens right away.
                        FlagChartPurchasedAsync task = new FlagChartPurchasedAsync(context,
                                currentChart, purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseSku);
                        task.start();
                        openChartDetails();
                    }

                }
            }
        } else
            AppUtils.logError(context, "ProgressionChooser", "onActivityResult error", Integer.toString(aRequestCode), null);
    }

    /**
     * Same steps as the 119 result in onActivityResult, but for a message from PurchaseHandler.
     * Any value other than RESULT_OK under "httpResponse" is ignored, and any exception is
     * swallowed.
     */
    private boolean handlePurchaseResponse(Message aMessage) {

        try {
            int response = aMessage.getData().getInt("httpResponse");
            if (response == Activity.RESULT_OK) {

                purchaseSku = aMessage.getData().getString("purchaseOrderSkuName");
                purchaseOrderId = aMessage.getData().getString("purchaseOrderId");
                purchaseOrderToken = aMessage.getData().getString("purchaseOrderToken");
                purchaseOrderPackageName = aMessage.getData().getString("purchaseOrderPackageName");

                if (sharedData.persistence.hasActiveCloudSubscription) {

                    if (currentChart.chartId == null || currentChart.placeHolder)
                        requestChartUpdate();
                    else {
                        if (currentChart.invalidated || currentChart.settingsUpdated)
                            new TransitChartTask(context, currentChart.chartType, false,
                                    currentChart, chartResultHandler, 17, true,
                                    currentChart.chartId, null,
                                    null, null, null).execute();
                        else
                            openChartDetails();
                    }

                } else {

                    currentChart.purchased = true;
                    JSONObject json = AppUtils.buildPurchaseJson(purchaseOrderId, purchaseOrderToken,
                            purchaseOrderPackageName, purchaseSku);
                    currentChart.purchaseJson = json.toString();
                    chartRepository.replaceGeneralChart(currentChart);

                    // if chart hasn't been created yet
                    if (currentChart.chartId == null || currentChart.placeHolder)
                        requestChartUpdate();
                    else if (currentChart.invalidated || currentChart.settingsUpdated)
                        new TransitChartTask(context, currentChart.chartType, false,
                                currentChart, chartResultHandler, 17, true,
                                currentChart.chartId, purchaseOrderId,
                                purchaseOrderToken, purchaseOrderPackageName, purchaseSku).execute();
                    else {
                        FlagChartPurchasedAsync task = new FlagChartPurchasedAsync(context,
                                currentChart, purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseSku);
                        task.start();
                        openChartDetails();
                    }

                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Offline, this shows an error and pops the fragment. Subscribers go straight to
     * requestChartUpdate. Others buy chartSku directly when singleChartOnly is set, or else choose
     * from the popup.
     */
    private void requestPurchase() {

        if (AppUtils.isNetworkConnected(context)) {

            if (sharedData.persistence.hasActiveCloudSubscription)
                requestChartUpdate();
            else {
                // If the restore state isn't ready, the user gets a toast and no purchase starts.
                if (!sharedData.chartRestoreState.isReady()) {
                    AppUtils.showToast(context.getResources().getString(R.string.purchases_unavailable_message));
                    return;
                }

                if (singleChartOnly) {
                    // The direct purchase reports back through purchaseResultHandler rather than
                    // onActivityResult.
                    PurchaseHandler handler = new PurchaseHandler(context, chartSku, purchaseResultHandler);
                    handler.startPurchase();
                } else {
                    PurchasesPopup dialog = new PurchasesPopup();
                    Bundle args = new Bundle();
                    args.putString("purchaseOrderSkuName", chartSku);
                    // Not cancelable, so back presses and outside taps don't dismiss the popup.
                    // Its result returns as request 119.
                    dialog.setCancelable(false);
                    dialog.setArguments(args);
                    dialog.setTargetFragment(this, 119);
                    dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
                }
            }
        } else
            showErrorAndPop(context.getResources().getString(R.string.no_internet_connection_message));
    }
}
