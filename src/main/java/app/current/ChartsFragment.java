/*
 * Lists the user's saved natal charts, except the default one, grouped under category headers in a
 * RecyclerView, and starts chart creation, profile viewing and swipe-to-delete from that list.
 * updateContent loads summaries from ChartsDBHelper and rebuilds the flat header/row list when
 * SharedData.chartsDirty is set. setupRecyclerView then hands that list to ChartListAdapter and
 * attaches the swipe handler. A left swipe marks a row and reveals its delete button, whose tap
 * removes the row and calls deleteChart. deleteChart runs a DeleteChartTask whose reply is handled
 * on the main thread by handleDeleteResponse. The empty layout replaces the list when no other
 * charts exist.
 */
package app.current;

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
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.aspects.InfoSheetFragment;
import app.aspects.NatalProfileFragment;
import app.billing.PurchasesPopup;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.DeleteChartTask;
import app.chart2.ResultListener;
import app.model.AstroConstants;
import app.model.ChartStructure;
import app.model.ChartSummary;
import app.onboarding.NewUserSignInPopup;
import app.onboarding.UserDataResetter;
import app.ui.ChartEditFragment;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.MainActivity;
import com.calranex.timepassages.R;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ChartsFragment extends Fragment {

    private RecyclerView recyclerView;
    private Context context;
    /**
     * Raw ChartSummary list read by updateContent; groupChartsByType sorts it into sections.
     */
    private ArrayList charts;
    /**
     * Flat list of ChartItem headers and rows built by groupChartsByType. The adapter keeps this
     * same list object, so removals in the adapter change it too.
     */
    private ArrayList chartItems;
    /**
     * Set by onChartSelected to the chart the user tapped, before the profile fragment is opened.
     */
    public static ChartStructure selectedChart;
    private ResultListener listener;
    private RelativeLayout emptyLayout;
    private TextView titleView;
    private ChartsDBHelper chartRepository;
    private SharedData sharedData = SharedData.getInstance();
    private ChartListAdapter adapter;

    public static ChartsFragment newInstance() {
        ChartsFragment fragment = new ChartsFragment();
        Bundle args = new Bundle();
        args.putString("type", " ");
        return fragment;
    }

    /**
     * Static, so a delete response is handled without a fragment instance: it reads the
     * application context and the chart its request was made for, not instance fields.
     */
    private static boolean handleDeleteResponse(Message response, ChartStructure deletedChart) {
        String result;
        String params;
        int callerId;
        Context ctx = SharedData.getInstance().getApplicationContext();
        // The request code, the raw reply and the request parameters all arrive in the message's
        // Bundle; the parameters are read only for logging.
        callerId = response.getData().getInt("httpRequest");
        result = response.getData().getString("httpResponse");
        params = response.getData().getString("TPParams");
        // 18 is the request code deleteChart passes to DeleteChartTask, so any other code or a
        // null reply shows the generic error toast.
        if (callerId == 18 && result != null) {
            try {
                JSONObject resultObj = new JSONObject(result);
                int statusCode = resultObj.getInt("status");
                switch (statusCode) {
                    case 0:
                        // Status 0 means the delete succeeded: the sync state takes the returned
                        // subscription_level (0 if absent), then the local records for the chart
                        // captured in deleteChart are removed.
                        AppUtils.updateSyncState(ctx, resultObj.optInt("subscription_level", 0));
                        AppUtils.deleteAllChartInfo(ctx, deletedChart, true);
                        break;
                    case 1:
                    case 7:
                        AppUtils.logError(ctx, "Charts", "Chart engine returned delete error", " for params:" + params + " Results: " + result, null);
                        AppUtils.showToast(ctx.getResources().getString(R.string.error_leaving));
                        break;
                    case 8:
                    case 9:
                    case 12:
                        // Statuses 8, 9 and 12 reset the user's local data instead of showing an
                        // error.
                        new UserDataResetter(ctx).resetUserData(Boolean.TRUE);
                        break;
                    case 23:
                        AppUtils.showConfirmDialog(ctx);
                        break;
                    default:
                        AppUtils.logError(ctx, "Charts", "Chart engine returned error", statusCode + " in delete, for params:" + params + " result: " + result, null);
                        AppUtils.showToast(ctx.getResources().getString(R.string.error_leaving));
                }
            } catch (Exception e) {
                AppUtils.logError(ctx, "Charts", "JSON Error processing delete response", "for params:" + params + " Result: " + result + " error:" + AppUtils.stackTraceToString(e), null);
                AppUtils.showToast(ctx.getResources().getString(R.string.error_leaving));
            }
        } else {
            AppUtils.showToast(ctx.getResources().getString(R.string.error_leaving));
        }
        // Returning true tells the Handler that this callback consumed the message.
        return true;
    }

    /**
     * One entry of the flat list: a section header (only name is used) or a chart row whose id,
     * name and imageId come from buildChartItem.
     */
    private static class ChartItem {
        String id;
        String imageId;
        String name;
        int type; // 1 for header, 2 for content
        boolean possiblyDeleting = false;  // marked true if chart swiped

        @Override
        public String toString() {
            return "id:" + id + " imageId:" + imageId + ", Name: " + name + "  possiblyDeleting:" + possiblyDeleting;
        }
    }

    /**
     * Renders ChartItem entries as headers or chart rows, keeps each row's pending-delete flag and
     * forwards row taps to the fragment through ChartClickListener.
     */
    private static class ChartListAdapter extends RecyclerView.Adapter {

        private List items = new ArrayList<>();
        private Context context;
        interface ChartClickListener {void onChartClick(String id);}
        private ChartClickListener itemClickListener;

        /**
         * A tap on a row reports the chart id, then clears every delete mark so no delete button
         * stays visible after navigating.
         */
        private void onItemClicked(int position, View view) {
            if (itemClickListener != null) {
                ChartItem item = getItem(position);
                itemClickListener.onChartClick(item.id);
                clearSelection();
            }
        }

        @Override
        public int getItemCount() {return (items == null) ? 0 : items.size();}

        /**
         * Any type other than CHART_VIEW is drawn as a header.
         */
        @Override
        public int getItemViewType(int position) {
            ChartItem item = (ChartItem) items.get(position);
            return (item.type == ViewType.CHART_VIEW ) ? ViewType.CHART_VIEW : ViewType.HEADER_VIEW;
        }

        /**
         * Resets each row marked by a swipe and redraws only the rows that changed.
         */
        public void clearSelection() {
            for (int i = 0; i < items.size(); i++) {
                if (((ChartItem)items.get(i)).possiblyDeleting) {
                    ((ChartItem)items.get(i)).possiblyDeleting = false;
                    notifyItemChanged(i);
                }
            }
        }

        public ChartItem getItem(int position) {return (ChartItem) items.get(position);}

        /**
         * Removes a chart row and, if it was the only row in its section, also removes the header
         * above it. Example: with [H1, A, H2, B], removing A at 1 sees a header at 0 and a header
         * at 2, so the list becomes [H2, B]. A row at the list's end is treated as followed by a
         * header.
         */
        public void removeItem(int position) {
            boolean removeHeader = false;
            int previousIndex = position - 1;
            if (getItemViewType(previousIndex) == ViewType.HEADER_VIEW && ((position < items.size() - 1) ? getItemViewType(position + 1) : ViewType.HEADER_VIEW) == ViewType.HEADER_VIEW)
                removeHeader = true;
            deleteChart(context, ((ChartItem)items.get(position)).id);
            // The row is removed before its header; since previousIndex is smaller than position,
            // this removal does not shift the header's index.
            items.remove(position);
            if (removeHeader) {
                items.remove(previousIndex);
            }
            notifyDataSetChanged();
        }

        public void setOnItemClickListener(ChartClickListener listener) {itemClickListener = listener;}

        /**
         * Keeps the caller's list reference and the Context that bind and deleteChart use. There
         * is no notify call, so this must run before the first layout or be followed by one.
         */
        public void setItems(Context ctx, ArrayList list) {
            items = list;
            context = ctx;
        }

        /**
         * Called by the swipe callback: true shows the row's delete button on its next bind, false
         * hides it.
         */
        public void setItemDeleting(int position, boolean possiblyDeleting) {
            ((ChartItem)items.get(position)).possiblyDeleting = possiblyDeleting;
            notifyItemChanged(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            RecyclerView.ViewHolder viewHolder;
            // View types map to two layouts: charts_list_row for charts and category_header_layout
            // for headers.
            if (viewType == ViewType.CHART_VIEW)
                viewHolder = new ChartItemViewHolder(inflater.inflate(R.layout.charts_list_row, viewGroup, false));
             else
                viewHolder = new HeaderViewHolder(inflater.inflate(R.layout.category_header_layout, viewGroup, false));

            return viewHolder;
        }

         class HeaderViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
             HeaderViewHolder(@NonNull View itemView) {
                 super(itemView);
                 titleView = itemView.findViewById(R.id.header_title);
             }
             public void bindHeader(int position) {
                 ChartItem header = (ChartItem) items.get(position);
                 titleView.setText(header.name);
             }
         }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The position is read from the holder, and the click lambda captures it at bind time,
            // so the click reports the index the row had when last bound.
            int adapterPosition = holder.getAbsoluteAdapterPosition();
            if (getItemViewType(adapterPosition) == ViewType.CHART_VIEW) {
                ChartItemViewHolder chartHolder = (ChartItemViewHolder) holder;
                ChartItem chartItem = (ChartItem) items.get(adapterPosition);
                chartHolder.bind(chartItem);
                chartHolder.itemView.setOnClickListener(v -> onItemClicked(adapterPosition, v));
                // The first chart row after each header hides its chart_row_container view; all
                // other rows show it.
                if (adapterPosition > 0 && getItemViewType(adapterPosition - 1) == ViewType.HEADER_VIEW)
                    chartHolder.container.setVisibility(View.GONE);
                else
                    chartHolder.container.setVisibility(View.VISIBLE);


            } else {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.bindHeader(adapterPosition);
            }
        }

        /**
         * Type codes shared by ChartItem.type, getItemViewType and the swipe callback; 1 is a
         * header and 2 is a chart row.
         */
        private static class ViewType {
            static final int CHART_VIEW = 2;
            static final int HEADER_VIEW = 1;

        }

         class ChartItemViewHolder extends RecyclerView.ViewHolder {
            final private TextView nameView;
            final private ImageView iconView;
            final private ImageView badgeView;
            final private ImageView deleteButton;
            final View container;

             ChartItemViewHolder(@NonNull View itemView) {
                 super(itemView);
                 container = itemView.findViewById(R.id.chart_row_container);
                 nameView = itemView.findViewById(R.id.chart_name_text);
                 iconView = itemView.findViewById(R.id.chart_icon);
                 badgeView = itemView.findViewById(R.id.chartImageBadge);
                 deleteButton = itemView.findViewById(R.id.delete_icon);
             }
             /**
              * Deletes the row this holder currently shows, then clears the delete mark on every
              * other swiped row.
              */
             private void onDeleteClicked(View view) {
                 removeItem(getAbsoluteAdapterPosition());
                 clearSelection();
             }
             public void bind(ChartItem chartItem) {
                nameView.setText(chartItem.name);
                // imageId holds a drawable resource name, such as the sign key from
                // buildChartItem, and is resolved to a resource id by name at bind time.
                int imageId = context.getResources().getIdentifier(chartItem.imageId, "drawable", context.getPackageName());
                 iconView.setImageResource(imageId);
                 // Only rows marked by a left swipe get a tinted delete icon and a click handler
                 // that deletes the chart.
                 if (chartItem.possiblyDeleting) {
                     imageId = context.getResources().getIdentifier("ic_delete_24dp", "drawable", context.getPackageName());
                     deleteButton.setImageResource(imageId);
                     deleteButton.setColorFilter(ContextCompat.getColor(context, R.color.txcolor), android.graphics.PorterDuff.Mode.MULTIPLY);
                     deleteButton.setVisibility(View.VISIBLE);
                     deleteButton.setOnClickListener(this::onDeleteClicked);
                 } else {
                     deleteButton.setVisibility(View.GONE);
                 }

            }
         }
    }

    /**
     * Shows an info sheet with the chooser title and add-chart help text; it is used by the add
     * button, the empty chooser and the suggestion link.
     */
    private void showChooserPopup() {
        InfoSheetFragment aspectPopup = new InfoSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Title", requireActivity().getResources().getString(R.string.tutorial_chooser_title));
        bundle.putString("description", requireActivity().getResources().getString(R.string.add_chart_help_text));
        aspectPopup.setArguments(bundle);
        aspectPopup.setCancelable(true);
        aspectPopup.show(requireActivity().getSupportFragmentManager(), "chooser_popup");
    }

    /**
     * Builds a new adapter on every call, so each refresh replaces the previous adapter and swipe
     * state. The adapter shows the current chartItems.
     */
    private void setupRecyclerView() {
        adapter = new ChartListAdapter();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Up to 20 off-screen rows are kept bound, which reduces rebinding while scrolling.
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onChartSelected);
        adapter.setItems(context, chartItems);
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
        //Allow swipe to delete
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            // Dragging to reorder is disabled; only left and right swipes are handled.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {return false;}

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // A left swipe marks the row for deletion and a right swipe clears the mark; the
                // chart is not deleted until the revealed button is tapped.
                int position = viewHolder.getAbsoluteAdapterPosition();
                adapter.setItemDeleting(position, (direction == ItemTouchHelper.LEFT));
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                //swipe background constants
                int iconMargin, iconTop, iconBottom; // the top and bottom of icon
                // Header rows return before any drawing, including the default movement done by
                // super.onChildDraw.
                if (viewHolder.getItemViewType() == ChartListAdapter.ViewType.HEADER_VIEW) return;
                ColorDrawable swipeBackground = new ColorDrawable(Color.GREEN);
                Drawable deleteIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_delete);

                View itemView = viewHolder.itemView;

                try {
                    // Centres the icon vertically in the row. Example: a 120px row with a 48px
                    // icon gives iconMargin 36, so iconTop is the row top plus 36 and iconBottom
                    // is the row top plus 84.
                    iconMargin = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
                    iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
                    iconBottom = iconTop + deleteIcon.getIntrinsicHeight();
                } catch (Exception e) {
                    AppUtils.logError(context, "Charts", "Exception calculating swipe dimensions", AppUtils.stackTraceToString(e), null);
                    return;
                }

                //swipe left or right
                if (dX > 0) {
                    // A right swipe fills a green strip from the row's left edge as far as dX and
                    // places the icon iconMargin in from the left.
                    swipeBackground = new ColorDrawable(Color.GREEN);
                    deleteIcon.setBounds(itemView.getLeft() + iconMargin, iconTop, itemView.getLeft() + iconMargin + deleteIcon.getIntrinsicWidth(), iconBottom);
                    swipeBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX), itemView.getBottom());
                } else if (dX < 0) {
                    swipeBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.txcolor));
                    deleteIcon.setBounds(itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth(), iconTop, itemView.getRight() - iconMargin, iconBottom);
                    swipeBackground.setBounds(itemView.getRight() + ((int) dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                } else { // view is unSwiped
                    // With no horizontal offset the background gets empty bounds, so it draws
                    // nothing.
                    swipeBackground.setBounds(0, 0, 0, 0);
                }
                //draw the background
                swipeBackground.draw(c);
                deleteIcon.draw(c);
                // The background and icon are drawn first, and super then draws the row moved by
                // dX over them.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // swipe to delete only while online
        if (AppUtils.isNetworkConnected(context))
            new ItemTouchHelper(simpleCallback).attachToRecyclerView(recyclerView);

    }

    //Clicked Listeners
    private void showPurchaseOrderDialog() {
        // Users with an active cloud subscription see nothing. Others need a network connection
        // and a finished chart restore, or they get a toast.
        if (!sharedData.persistence.hasActiveCloudSubscription) {
            if (AppUtils.isNetworkConnected(context)) {
                if (sharedData.chartRestoreState.isReady()) {
                    PurchasesPopup popup = new PurchasesPopup();
                    Bundle bundle = new Bundle();
                    bundle.putString("purchaseOrderSkuName", AstroConstants.currentPlanLabel);
                    popup.setCancelable(false);
                    popup.setArguments(bundle);
                    popup.show(requireActivity().getSupportFragmentManager(), "dialog");
                } else {
                    AppUtils.showToast(context.getResources().getString(R.string.we_syncing));
                }
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.error_no_connection));
            }
        }
    }

    private void onNewChartClicked(View view) {
        openChartEditor();
    }

    private void onAddButtonClicked(View view) {
        showChooserPopup();
    }

    private void onEmptyChooserClicked(View view) {
        showChooserPopup();
    }

    /**
     * The label is not clickable while openChartEditor runs, which blocks a second tap from
     * starting it again during that call.
     */
    private void onEmptyCreateClicked(TextView createLabel, View view) {
        createLabel.setClickable(false);
        openChartEditor();
        createLabel.setClickable(true);
    }

    private void onSuggestionClicked(View view) {
        showChooserPopup();
    }

    /**
     * Shows the grouped list when there are natal charts other than the default one, or the empty
     * layout otherwise. With no default chart, charts stays empty and the empty layout is shown.
     */
    private void updateContent() {
        ChartStructure me = chartRepository.getDefaultNatalChart();
        charts = new ArrayList();
        if (me != null)
            charts = chartRepository.getListAllNatalsExcept(me.chartId);

        if(charts.size() > 0) {
            titleView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // Regrouping happens only when chartsDirty is set, and the flag is cleared first;
            // otherwise the previously built chartItems are reused.
            if  (sharedData.chartsDirty) {
                sharedData.chartsDirty = false;
                groupChartsByType();
            }
            // A pending restore queue or a restore in progress shows a toast that syncing is still
            // running.
            if (sharedData.chartRestoreQueueSize.get() > 0 || sharedData.restoreInProgress)
                AppUtils.showToast(context.getResources().getString(R.string.message_sync_startup));
            setupRecyclerView();
        } else {
            titleView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            // The empty-state handlers are wired on every empty refresh, so each listener replaces
            // the previous one.
            RelativeLayout chartChooser = emptyLayout.findViewById(R.id.emptyChartThumbLayout);
            chartChooser.setOnClickListener(this::onEmptyChooserClicked);

            TextView createLabel = emptyLayout.findViewById(R.id.emptyCreateLabel);
            createLabel.setOnClickListener(v -> this.onEmptyCreateClicked(createLabel, v));

            TextView suggestionLabel = emptyLayout.findViewById(R.id.emptyChartSuggestion);
            // The suggestion text joins two string resources and is underlined as one link.
            suggestionLabel.setText(AppUtils.underlineText(context.getResources().getString(R.string.empty_chart_suggestion) + context.getResources().getString(R.string.start_webtrial)));
            suggestionLabel.setOnClickListener(this::onSuggestionClicked);
        }
    }

    /**
     * Offline users get a login-needs-connection toast instead of the sign-in popup.
     */
    private void showOnboardingTutorial() {
        if (AppUtils.isNetworkConnected(requireActivity())) {
            NewUserSignInPopup popup = new NewUserSignInPopup();
            requireActivity().overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
            Bundle bundle = new Bundle();
            bundle.putString("callerId", "OnBoardingNewUserTutorial");
            popup.setArguments(bundle);
            popup.setCancelable(false);
            // Request code 101 is the one onActivityResult checks to detect the sign-in result.
            popup.setTargetFragment(this, 101);
            popup.show(requireActivity().getSupportFragmentManager(), "popup");
        } else AppUtils.showToast(requireActivity().getResources().getString(R.string.error_no_connection_login));
    }

    /**
     * Turns a summary into a chart row: the name is first and last name joined by a space, and the
     * icon name comes from the sign for the birth month and day.
     */
    private ChartItem buildChartItem(ChartSummary chartSummary) {
        ChartItem item = new ChartItem();
        item.type = ChartListAdapter.ViewType.CHART_VIEW;
        item.id = chartSummary.chartId;
        item.name = chartSummary.firstName + " " + chartSummary.lastName;
        // The resulting key is resolved as a drawable name in ChartItemViewHolder.bind.
        item.imageId = AppUtils.getSignKey(AppUtils.getSignForDegree(chartSummary.birthMonth, chartSummary.birthDay));
        return item;
    }

    /**
     * A header entry has only a name and the header type; it has no id, so it cannot be clicked or
     * deleted.
     */
    private ChartItem createHeaderItem(String text) {
        ChartItem header = new ChartItem();
        header.name = text;
        header.type = ChartListAdapter.ViewType.HEADER_VIEW;
        return header;
    }

    //add headers for each display group
    private void groupChartsByType() {
        //item section type
        String[] categoryLabels = context.getResources().getStringArray(R.array.chart_categories);
        //add headers for each subgroup
        ArrayList couples = new ArrayList();
        ArrayList family = new ArrayList();
        ArrayList companies = new ArrayList();
        ArrayList profers = new ArrayList();
        ArrayList friends = new ArrayList();
        ArrayList other = new ArrayList();

        // Only the first five labels of chart_categories are matched, and a chart matching none of
        // them goes to other. Example: categories label 1, label 0 and null give the sections
        // couples, family and other, with one chart each.
        for (int i = 0; i < charts.size(); i++) {
            ChartSummary nextSummary = new ChartSummary((ChartSummary)charts.get(i));
            String nextCategory = nextSummary.category;
            // A chart without a category is listed under other.
            if (nextCategory == null) nextCategory = "";
            if (nextCategory.equals(categoryLabels[0]))
                couples.add(nextSummary);
            else if (nextCategory.equals(categoryLabels[1]))
                family.add(nextSummary);
            else if (nextCategory.equals(categoryLabels[2]))
                companies.add(nextSummary);
            else if (nextCategory.equals(categoryLabels[3]))
                profers.add(nextSummary);
            else if (nextCategory.equals(categoryLabels[4]))
                friends.add(nextSummary);
            else
                other.add(nextSummary);
        }

        // header, rows, header, rows...
        chartItems = new ArrayList();
        // Sections always appear in this fixed order, and an empty group gets no header. Header
        // titles come from separate section strings, not from the category labels.
        if (couples.size() > 0) {
            chartItems.add(createHeaderItem(context.getResources().getString(R.string.loverSection)));
            for (int i = 0; i < couples.size(); i++) {
                ChartSummary nextSummary = new ChartSummary((ChartSummary)couples.get(i));
                ChartItem nextItem = buildChartItem(nextSummary);
                chartItems.add(nextItem);
            }
        }

        if (family.size() > 0) {
            chartItems.add(createHeaderItem(context.getResources().getString(R.string.relativeSection)));
            for (int i = 0; i < family.size(); i++) {
                ChartSummary nextSummary = new ChartSummary((ChartSummary)family.get(i));
                ChartItem nextItem = buildChartItem(nextSummary);
                chartItems.add(nextItem);
            }
        }
        if (companies.size() > 0) {
            chartItems.add(createHeaderItem(context.getResources().getString(R.string.workSection)));
            for (int i = 0; i < companies.size(); i++) {
                ChartSummary nextSummary = new ChartSummary((ChartSummary)companies.get(i));
                ChartItem nextItem = buildChartItem(nextSummary);
                chartItems.add(nextItem);
            }
        }

        if (profers.size() > 0) {
            chartItems.add(createHeaderItem(context.getResources().getString(R.string.investedSection)));
            for (int i = 0; i < profers.size(); i++) {
                ChartSummary nextSummary = new ChartSummary((ChartSummary)profers.get(i));
                ChartItem nextItem = buildChartItem(nextSummary);
                chartItems.add(nextItem);
            }
        }

        if (friends.size() > 0) {
            chartItems.add(createHeaderItem(context.getResources().getString(R.string.friendSection)));
            for (int i = 0; i < friends.size(); i++) {
                ChartSummary nextSummary = new ChartSummary((ChartSummary)friends.get(i));
                ChartItem nextItem = buildChartItem(nextSummary);
                chartItems.add(nextItem);
            }
        }
        if (other.size() > 0) {
            chartItems.add(createHeaderItem(context.getResources().getString(R.string.otherSection)));
            for (int i = 0; i < other.size(); i++) {
                ChartSummary nextSummary = new ChartSummary((ChartSummary)other.get(i));
                ChartItem nextItem = buildChartItem(nextSummary);
                chartItems.add(nextItem);
            }
        }
    }

    /**
     * Opens the natal profile for a chart that has stored JSON, unless a restore is running and
     * that chart's settings were not updated. A chart that no longer loads shows an error toast
     * and the list is rebuilt.
     */
    private void onChartSelected(String id) {
        selectedChart = chartRepository.getGeneralChart(id);
        // The literal text "null" counts as missing JSON, like a null value.
        if (selectedChart != null && selectedChart.json != null && !selectedChart.json.equals("null")) {
            // While a restore is in progress, only charts whose settings were already updated can
            // be opened.
            if (!sharedData.restoreInProgress || selectedChart.settingsUpdated) {
                Fragment newFragment = NatalProfileFragment.newInstance();
                Bundle bundle = new Bundle();
                bundle.putString("callerId", "Charts");
                bundle.putString("chartId", selectedChart.chartId);
                bundle.putString("barText", "Charts");
                newFragment.setArguments(bundle);
                AppUtils.startFragment(context, "loadedFromCharts", newFragment);
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.error_chart_sync_failed));
            }
        } else if (selectedChart == null) {
            // The list is regrouped from the charts field as it is, and setupRecyclerView then
            // attaches a new adapter.
            AppUtils.showToast(context.getResources().getString(R.string.error_corrupted_chart));
            groupChartsByType();
            setupRecyclerView();
        } else
            AppUtils.showToast(context.getResources().getString(R.string.million_miles_away));
    }

    /**
     * Users who have not really logged in see the onboarding popup. Others need a network
     * connection and fewer than 1000 charts before the editor opens as a modal fragment.
     */
    private void openChartEditor() {
        if (!SharedData.getInstance().persistence.hasLoggedInForReal)
            showOnboardingTutorial();
        else if (AppUtils.isNetworkConnected(context)) {
                if (chartRepository.numberOfCharts() >= 1000) {
                    AppUtils.showToast(context.getResources().getString(R.string.too_many_charts));
            } else {
                    // hide the global panel while editing
                    RelativeLayout cinemaStrip =requireActivity().findViewById(R.id.globalPanel);
                    // The global panel is hidden while the editor is open; onResume shows it again
                    // when this fragment returns.
                    cinemaStrip.setVisibility(View.GONE);
                    Fragment aChartEditFragment = ChartEditFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "NewChart");
                    bundle.putString("callerId", "Charts");
                    aChartEditFragment.setArguments(bundle);
                    AppUtils.startModalFragment(context, "EditOtherChart", aChartEditFragment);
                }
            } else AppUtils.showToast(context.getResources().getString(R.string.must_connect));
    }

    /**
     * Static so the adapter, which holds no fragment reference, can start a delete. Offline, only
     * a toast is shown and nothing is sent.
     */
    public static void deleteChart(Context context, String id) {
        if (AppUtils.isNetworkConnected(context)) {
            // The chart is read before the task starts, and the success branch of
            // handleDeleteResponse deletes the chart captured here for this request.
            final ChartStructure chartToDelete = ChartsDBHelper.getInstance(context).getGeneralChart(id);
            // The reply Handler runs on the main looper, so handleDeleteResponse can show toasts
            // and dialogs. The request code 18 here must match the one that method checks.
            DeleteChartTask task = new DeleteChartTask(context, id, new Handler(Looper.getMainLooper(), msg -> handleDeleteResponse(msg, chartToDelete)), 18, false);
            task.execute();
        } else
            AppUtils.showToast(context.getResources().getString(R.string.error_cannot_delete_no_network));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the sign-in popup started in showOnboardingTutorial are handled here.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // user signed in: mark for update and reload charts
                sharedData.persistence.hasLoggedInForReal = true;
                sharedData.persistence.currentNeedsUpdating = true;
                sharedData.chartsDirty = true;
                sharedData.persistence.tempMeChartString = null;

                Handler popupHandler = new Handler(Looper.getMainLooper());
                try {
                    // The purchase dialog is posted 500 ms later instead of being shown during
                    // result delivery.
                    popupHandler.postDelayed(this::showPurchaseOrderDialog, 500);
                } catch (Exception e) {
                    AppUtils.logError(context, "Charts", "Exception after login, displaying purchase popup:", AppUtils.stackTraceToString(e), null);
                }

            } else if (resultCode == 6) {
                // Result code 6 logs the request code, shows an error toast and tells the host
                // activity that onboarding ended.
                AppUtils.logError(requireActivity(), "Charts", "Result Code", Integer.toString(requestCode), null);
                AppUtils.showToast(requireActivity().getResources().getString(R.string.something_wrong));
                listener.onResult("OnBoardingNewUserTutorial", " ");
            } else if (resultCode != Activity.RESULT_CANCELED)       //ignore cancels
                AppUtils.showToast(requireActivity().getResources().getString(R.string.oops));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement ResultListener; listener is used in onCreateView and
        // onActivityResult, so the fragment fails at attach if the cast does not work.
        try {
            listener = (ResultListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marking the list dirty here makes the first updateContent of each new instance regroup
        // the charts.
        sharedData.chartsDirty = true; //charts should always get fresh
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.charts_list_fragment, container, false);
        // chartRepository is set only when an activity is present; updateContent, called later in
        // this method, needs it.
        context = getActivity();
        if (context != null)
            chartRepository = ChartsDBHelper.getInstance(context);

        sharedData = SharedData.getInstance();
        // The host is told the charts screen is launching before any content is loaded.
        listener.onResult("Charts", "Launching");
        titleView = view.findViewById(R.id.chartsTitleLabel);
        recyclerView = view.findViewById(R.id.charts_recycler_view);
        emptyLayout = view.findViewById(R.id.emptyChartsLayout);

        view.findViewById(R.id.newChartBarButton).setOnClickListener(this::onNewChartClicked);
        view.findViewById(R.id.fab).setOnClickListener(this::onAddButtonClicked);
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.background_primary));
        // Fullscreen layout flags let the content draw under the status bar, which is why the list
        // and title bar get a top margin below.
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        updateContent();
        // offset the list and title bar below the status bar
        RelativeLayout appTitleLayout = view.findViewById(R.id.appTitleLayout);
        // Both the list and the title bar are pushed down by the status bar height so neither is
        // covered by it.
        int topMargin = AppUtils.getStatusBarHeight(getActivity());
        RelativeLayout.LayoutParams mainParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        mainParams.topMargin = topMargin;
        RelativeLayout.LayoutParams toolbarParams = (RelativeLayout.LayoutParams) appTitleLayout.getLayoutParams();
        toolbarParams.topMargin = topMargin;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)requireActivity()).setBackgroundImage(ContextCompat.getDrawable(context, R.drawable.sky3));
        // Brings back the global panel that openChartEditor hides while the editor is open.
        RelativeLayout cinemaStrip = requireActivity().findViewById(R.id.globalPanel);
        cinemaStrip.setVisibility(View.VISIBLE);
    }
}
