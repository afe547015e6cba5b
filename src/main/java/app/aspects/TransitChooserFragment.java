/*
 * Shows the transit charts tied to one stored chart as a swipeable list. The user can add a
 * transit by date and time, and a chosen transit goes to the details screen, to a server request
 * or to a purchase. onCreateView loads the base chart and its associated transit records into the
 * static lists chartRecords and chartItems, which the adapter, the swipe callback and the static
 * deleteChartAt all read. The transit dialog returns through onActivityResult and
 * refreshSelection. Server replies come back through httpHandler, and purchase results through
 * purchaseHandler or onActivityResult. currentChart is the working chart that all of these paths
 * read and rewrite.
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
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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

import app.onboarding.ChartDownloadTask;
import app.onboarding.UserDataResetter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

/**
 * The host activity must implement ResultListener. Results from the dialog and the purchases popup
 * come back by target-fragment request codes 15 and 119.
 */
public class TransitChooserFragment extends Fragment {

    private Context context;
    private ResultListener listener;
    private SharedData sharedData;
    /**
     * Static and never assigned here, so it keeps the int default 0, which differs from
     * chartViewType and marks the trailing add row.
     */
    public static int addViewType;

    /**
     * The four purchaseOrder fields are filled by either purchase path and then read by
     * startChartRequest when it sends a request without a subscription.
     */
    private String barText, callerId, chartId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderId, purchaseOrderSkuName;
    /**
     * Static, so the static deleteChartAt can clear it. Every handler that reads it assumes a
     * selection, refreshSelection or createPlaceholderChart call has set it first.
     */
    private static ChartStructure currentChart;
    /**
     * Holds ChartListItem rows in the same order as the ChartStructure records in chartRecords.
     * One position indexes both lists, so every removal must drop the entry from both.
     */
    private static ArrayList chartItems;
    private static ArrayList chartRecords;
    private ChartsDBHelper chartStore;
    /**
     * Static so deleteChartAt can notify the adapter. It holds the view from the most recent
     * onCreateView.
     */
    private static RecyclerView recyclerView;
    /**
     * notes starts empty, is replaced by the dialog result and can become null.
     * createPlaceholderChart maps null to an empty string. chartNotes only records the notes of a
     * tapped chart.
     */
    private String notes = "", chartNotes;
    /**
     * singleChartOnly is reset to false on every create and resume, and it selects the
     * single-chart request form in startChartRequest. buySingleChartOnly comes from the dialog and
     * chooses a direct purchase over the purchases popup.
     */
    private boolean singleChartOnly, buySingleChartOnly = false;
    private ChartStructure chart;
    /**
     * The selected transit moment. It is filled from the dialog result or from a tapped chart, and
     * read by createPlaceholderChart and findMatchingChartIndex. Each field is 0 until one of
     * those sets it.
     */
    private int year, month, day, hour, minute;


    /**
     * Built during construction, so it dispatches on the looper of the constructing thread. Every
     * TransitChartTask here replies to it with request code 33.
     */
    private final Handler httpHandler = new Handler(this::handleServerResponse);

    public TransitChooserFragment() {

    }

    /**
     * The cast fails fast if the host does not implement ResultListener. onCreateView relies on
     * listener when it reports its caller.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ResultListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement onFragmentReturn");
        }
    }

    /**
     * Static so the static deleteChartAt can hand it to DeleteChartTask. Because it holds no
     * fragment, its callback takes its context from SharedData.
     */
    private static final Handler handler = new Handler(message -> {
            return handleDeleteMessage(message);
    }
    );

    public static int chartViewType = 1;
    /**
     * Receives the result of a direct PurchaseHandler purchase started in startPurchaseFlow.
     */
    private final Handler purchaseHandler = new Handler(message -> onPurchaseMessage(message));

    /**
     * Acts only when the int under "httpResponse" is -1, and copies the order details into fields
     * for later requests. A chart with no id, or a placeholder, gets a new chart request. An
     * up-to-date chart opens. An invalidated or settings-updated chart is refetched by its id.
     * Without a subscription the chart is first marked purchased and saved. An up-to-date chart is
     * also flagged as purchased through FlagChartPurchasedAsync, and a refetch carries the order
     * details. Any exception is dropped and the message still counts as handled.
     */
    private boolean onPurchaseMessage(Message msg) {
        try {
            if (msg.getData().getInt("httpResponse") == -1) {
                purchaseOrderSkuName = msg.getData().getString("purchaseOrderSkuName");
                purchaseOrderId = msg.getData().getString("purchaseOrderId");
                purchaseOrderToken = msg.getData().getString("purchaseOrderToken");
                purchaseOrderPackageName = msg.getData().getString("purchaseOrderPackageName");
                if (sharedData.persistence.hasActiveCloudSubscription) {
                    if ((currentChart.chartId == null) || (currentChart.placeHolder)) {
                        startChartRequest(); // There is not a chart to flag as purchased so send an add
                    } else {
                        if ((!currentChart.invalidated) && (!currentChart.settingsUpdated)) {
                            openChartDetails();
                        } else {
                            new TransitChartTask(context, "transit", false, currentChart, httpHandler, 33, true, currentChart.chartId, null, null, null, null).execute();
                        }
                    }
                } else {
                    // The purchase flag and its JSON are written to the store before any request
                    // starts.
                    currentChart.purchased = true;
                    currentChart.purchaseJson = AppUtils.buildPurchaseJson(purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName).toString();
                    chartStore.replaceGeneralChart(currentChart);
                    if ((currentChart.chartId == null) || (currentChart.placeHolder)) {
                        startChartRequest(); // There is not a chart to flag as purchased so send an add
                    } else {
                        if ((!currentChart.invalidated) && (!currentChart.settingsUpdated)) {
                            new FlagChartPurchasedAsync(context, currentChart, purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName).start();
                            openChartDetails();
                        } else {
                            new TransitChartTask(context, "transit", false, currentChart, httpHandler, 33, true, currentChart.chartId, purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName).execute();
                        }
                    }

                }

            }

        } catch (Exception e) { }
        // Returning true tells the Handler the message was consumed.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Builds the screen, loads the base chart and its transits, and wires the header buttons.
        // When the base chart cannot be found it returns early, before any list is set up.
        View rootView = inflater.inflate(R.layout.transitchooser_layout, container, false);
        singleChartOnly = false;
        context = getActivity();
        sharedData = SharedData.getInstance();
        chartStore = ChartsDBHelper.getInstance(requireContext());
        // Colours the status bar and lets content draw under it. The header and list margins are
        // moved down by the status bar height near the end of this method.
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.chrome_border));
        int flags = requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility();
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(flags);

        Bundle extras = getArguments();
        // With no arguments the screen asks to pop itself. chartId stays null, and the lookup
        // below still runs.
        if (extras == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception e) { }
        } else {
            chartId = extras.getString("chartId");
            callerId = extras.getString("callerId");
            barText = extras.getString("barText");
        }

        chart = chartStore.getGeneralChart(chartId);
        // A missing base chart pops the screen and returns the bare layout. No list, adapter or
        // buttons are set up in that case.
        if (chart == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ignored) {
            }
            return rootView;
        }

        // Tells the host which caller opened this individual-chart view.
        listener.onResult("individualChart", callerId);
        // Loads the transit records linked to the base chart. When there are none, the add dialog
        // opens at once.
        chartRecords = chartStore.getAssociatedPremiumCharts(chart, "transit");
        if (chartRecords.isEmpty()) {
            showAddChartDialog();
        }
        chartItems = new ArrayList<>();
        for (int i = 0; i < chartRecords.size(); i++) {
            // A download starts only for a non-placeholder whose JSON is missing or the literal
            // "null", while no restore is queued and the network is up. The row is added either
            // way, in record order.
            ChartStructure chartData = (ChartStructure) chartRecords.get(i);

            // Kick off server download if online and chart not already downloaded
            if ((!chartData.placeHolder) && ((chartData.json == null) || (chartData.json.equals("null"))) && (sharedData.chartRestoreQueueSize.get() <= 0) && AppUtils.isNetworkConnected(context))
                new Thread(new ChartDownloadTask(context, chartData.chartId)).start();
            chartItems.add(toListItem(chartData));
        }

        recyclerView = rootView.findViewById(R.id.recyclerview);
        setupRecyclerView();

        View backButton = rootView.findViewById(R.id.topheaderBackbutton);
        backButton.setOnClickListener(this::onBackClicked);

        View helpButton = rootView.findViewById(R.id.topheaderhelpbutton);
        helpButton.setOnClickListener(this::onHelpClicked);

        View addButton = rootView.findViewById(R.id.topheaderaddbutton);
        addButton.setOnClickListener(this::onAddClicked);

        int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.topheader).getLayoutParams();
        params.topMargin = statusBarHeight;

        // Pushes the list below the status bar by the same height as the header.
        LinearLayoutCompat.LayoutParams deleteLayoutParams = (LinearLayoutCompat.LayoutParams) recyclerView.getLayoutParams();
        deleteLayoutParams.topMargin = statusBarHeight;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        singleChartOnly = false;
    }

    /**
     * Goes through the back dispatcher, so any back callbacks the host registered still run.
     */
    private void onBackClicked(View v) {
        if (getActivity() != null)
            getActivity().getOnBackPressedDispatcher().onBackPressed();
    }

    private void onHelpClicked(View v) {
        showHelpDialog();
    }

    private void onAddClicked(View v) {
        showAddChartDialog();
    }

    /**
     * Handles only request code 18, from the delete task. The local delete has already happened,
     * so the reply only reports. Status 0 updates the sync state from subscription_level,
     * defaulting to 0. Statuses 8, 9 and 12 reset user data. Statuses 1 and 7 log, show a toast
     * and open the confirm dialog, and 23 opens only the dialog. Any other status logs and shows a
     * toast. A reply that cannot be parsed is logged with the raw response and also shows a toast.
     */
    private static boolean handleDeleteMessage(Message msg) {

        int httpRequest = msg.getData().getInt("httpRequest");
        String httpResponse = msg.getData().getString("httpResponse");
        String inParams = msg.getData().getString("TPParams");
        String errMsg;
        int statusCode, subscriptionLevel;
        JSONObject newJ;

        if (httpRequest == 18) {
            // Uses the application context because this static callback can run after the fragment
            // is gone.
            Context context = SharedData.getInstance().getApplicationContext();
            try {
                newJ = new JSONObject(httpResponse);
                statusCode = newJ.getInt("status");
                switch (statusCode) {
                    case 0:
                        subscriptionLevel = newJ.optInt("subscription_level", 0);
                        AppUtils.updateSyncState(context, subscriptionLevel);
                        break;
                    case 8:
                    case 9:
                    case 12:
                        new UserDataResetter(context).resetUserData(Boolean.TRUE);
                        return true;
                    case 1:
                    case 7:
                        errMsg = "Error:" + statusCode + " from delete";
                        AppUtils.logError(context, "TransitChooser", errMsg, "for params: " + inParams + " Results: " + httpResponse, null);
                        String msg2 = context.getResources().getString(R.string.ErrorDeletingChartFromServer);
                        AppUtils.showToast(msg2);
                        AppUtils.showConfirmDialog(context);
                        break;
                    case 23:
                        AppUtils.showConfirmDialog(context);
                        break;
                    default:
                        errMsg = "Error:" + statusCode + " from delete";
                        AppUtils.logError(context, "TransitChooser", errMsg, "for params: " + inParams + " Results: " + httpResponse, null);
                        errMsg = context.getResources().getString(R.string.ErrorDeletingChartFromServer);
                        AppUtils.showToast(errMsg);
                }
            } catch (Exception e) {
                errMsg = "Exception parsing delete results";
                AppUtils.logError(context, "TransitChooser", errMsg, " for params:" + inParams + " Error:" + AppUtils.stackTraceToString(e), httpResponse);
                String errorText = context.getResources().getString(R.string.ErrorDeletingChartFromServer);
                AppUtils.showToast(errorText);
            }
        }
        return true; // Nothing further to do
    }

    // Handles the transit chart response from the server
    private boolean handleServerResponse(Message msg) {
        int httpRequest = 0;
        String httpResponse = "";
        String inParams;
        try {
            httpRequest = msg.getData().getInt("httpRequest");
            httpResponse = msg.getData().getString("httpResponse");
            inParams = msg.getData().getString("TPParams");
        } catch (Exception e) {
            AppUtils.logError(context, "TransitChooser", "Exception parsing return http header", " Error:" + AppUtils.stackTraceToString(e), null);
            showMessageAndPop(context.getResources().getString(R.string.ErrorRetrievingTransitChart));
            inParams = "";
        }

        // An empty or null body, or any other request code, falls through and is ignored.
        if ((httpResponse != null) && (!httpResponse.equals("")) && (httpRequest == 33)) {
            try {
                JSONObject newJ = new JSONObject(httpResponse);
                int statusCode = newJ.getInt("status");
                switch (statusCode) {
                    // Success needs a non-blank chart_image, and chart_json must not read as
                    // "null". getString returns the text form of a JSON null, which is why that
                    // literal is compared.
                    case 0:
                        try {
                            AppUtils.updateSyncState(context, newJ.optInt("subscription_level", 0));
                            String chartImage = newJ.getJSONObject("value").getString("chart_image");
                            String chartJson = newJ.getJSONObject("value").getString("chart_json");
                            if ((!chartImage.trim().equals("")) && (!chartJson.equals("null"))) {
                                // Order matters here. Old chart info is deleted while chartId
                                // still holds the old placeholder or stale id. Then the new id is
                                // set, and the image is saved under that new id.
                                currentChart.chartTimeStamp = newJ.getJSONObject("value").getLong("updated_seconds");
                                AppUtils.deleteOneChartInfo(context, currentChart, true);
                                currentChart.chartId = newJ.getJSONObject("value").getString("new_chart_id");
                                currentChart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), chartImage, currentChart.chartId);
                                // Clearing both flags marks the chart as in sync, so later
                                // selections open it directly instead of refetching.
                                currentChart.invalidated = false;
                                currentChart.settingsUpdated = false;
                                AppUtils.addRelatedCharts(context, currentChart);
                                currentChart.placeHolder = false;
                                // Only the "base" object inside chart_json is stored as the
                                // chart's JSON.
                                currentChart.json = newJ.getJSONObject("value").getJSONObject("chart_json").getJSONObject("base").toString();
                                chartStore.replaceGeneralChart(currentChart);
                                // Interpretations load on a background thread while the details
                                // screen opens.
                                if (currentChart.json != null)
                                    new Thread(new InterpretationLoader(context, "transit", currentChart)).start();
                                openChartDetails();
                                return true;
                            }
                            AppUtils.logError(context, "TransitChooser", "Bad response received", " for params:" + inParams + " Result: " + httpResponse, null);
                            showMessageAndPop(context.getResources().getString(R.string.ErrorRetrievingTransitChart));
                            return true;
                        } catch (Exception e) {
                            AppUtils.logError(context, "TransitChooser", "Exception parsing results", " for params:" + inParams + " Error:" + AppUtils.stackTraceToString(e), httpResponse);
                            showMessageAndPop(e.getMessage());
                            // On a parse failure, a chart that is only stale keeps its local data.
                            // Any other chart, such as a new placeholder, has its info removed.
                            if ((!currentChart.invalidated) && (!currentChart.settingsUpdated))
                                AppUtils.deleteOneChartInfo(context, currentChart, true);
                            return true;
                        }
                    // Statuses 1 and 7 show a toast but keep the screen. Apart from that they
                    // clean up the same way as a parse failure.
                    case 1:
                    case 7:
                        AppUtils.logError(context, "TransitChooser", "Response error", statusCode + " from cloud for params: " + inParams + " Result: " + httpResponse, null);
                        AppUtils.showToast(context.getResources().getString(R.string.ErrorRetrievingTransitChart));
                        if ((!currentChart.invalidated) && (!currentChart.settingsUpdated))
                            AppUtils.deleteOneChartInfo(context, currentChart, true);
                        return true;
                    // These statuses reset all user data and skip any cleanup of the chart.
                    case 8:
                    case 9:
                    case 12:
                        new UserDataResetter(context).resetUserData(Boolean.TRUE);
                        return true;
                    // With a subscription, status 21 lowers the sync state to level 0 and then
                    // starts the purchase flow. Without one it is handled like 1 and 7.
                    case 21:
                        if (sharedData.persistence.hasActiveCloudSubscription) {
                            AppUtils.updateSyncState(context, 0);
                            startPurchaseFlow();
                            return true;
                        }
                        AppUtils.logError(context, "TransitChooser", "Response error", statusCode + " from cloud for params: " + inParams + " Result: " + httpResponse, null);
                        AppUtils.showToast(context.getResources().getString(R.string.ErrorRetrievingTransitChart));
                        if ((!currentChart.invalidated) && (!currentChart.settingsUpdated))
                            AppUtils.deleteOneChartInfo(context, currentChart, true);
                        return true;
                    case 23:
                        AppUtils.showConfirmDialog(context);
                        return true;
                    // The chart limit was reached on the server, so only a toast is shown and the
                    // chart is left alone.
                    case 27:
                        AppUtils.showToast(context.getResources().getString(R.string.CannotAddMoreChartsMax));
                        return true;
                    default:
                        // An unknown status logs, shows a toast, pops the screen and removes info
                        // for a chart that is not only stale. The cleanup is wrapped so that a
                        // failure there cannot escape.
                        try {
                            AppUtils.logError(context, "TransitChooser", "Error parsing cloud results", statusCode + " from cloud for params: " + inParams, null);
                            showMessageAndPop(context.getResources().getString(R.string.ErrorParsingServerResults));
                            if ((!currentChart.invalidated) && (!currentChart.settingsUpdated))
                                AppUtils.deleteOneChartInfo(context, currentChart, true);
                        } catch (Exception ignored) {
                        }
                        return true;
                }
            } catch (Exception e) {
                AppUtils.logError(context, "TransitChooser", "Exception parsing results", " for params:" + inParams + " Error:" + AppUtils.stackTraceToString(e), null);
                showMessageAndPop(e.getMessage());
                // This check also guards against currentChart being null, because deleteChartAt
                // can clear it while a request is in flight.
                if ((currentChart != null) && (!currentChart.invalidated) && (!currentChart.settingsUpdated))
                    AppUtils.deleteOneChartInfo(context, currentChart, true);
            }
        }
        return true;
    }

    /**
     * The three argument keys must match the ones onCreateView reads.
     */
    public static TransitChooserFragment newInstance(String paramChartId, String paramCallerId, String paramBarText) {
        TransitChooserFragment fragment = new TransitChooserFragment();
        Bundle args = new Bundle();
        args.putString("chartId", paramChartId);
        args.putString("callerId", paramCallerId);
        args.putString("barText", paramBarText);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 15 comes from TransitDialog and 119 from PurchasesPopup. Both are set as
        // target-fragment codes in this class.
        switch (requestCode) {
            case 15:
                if (resultCode == Activity.RESULT_OK) {
                    // Missing extras default to 0. For example, a result without transitMinute
                    // selects minute 0 when matching records.
                    year = intent.getIntExtra("transitYear", 0);
                    month = intent.getIntExtra("transitMonth", 0);
                    day = intent.getIntExtra("transitDay", 0);
                    hour = intent.getIntExtra("transitHour", 0);
                    minute = intent.getIntExtra("transitMinute", 0);
                    notes = intent.getStringExtra("notes");
                    buySingleChartOnly = intent.getBooleanExtra("buySingleChartOnly", false);
                    // The moment and notes must be stored before refreshSelection, which builds
                    // the placeholder and does the matching from these fields.
                    refreshSelection();

                }
                break;
            case 119:
                // Applies the same purchase handling as onPurchaseMessage, but takes the order
                // details from the popup's intent extras.
                if ((resultCode == Activity.RESULT_OK) && (intent != null)) {
                    purchaseOrderSkuName = intent.getStringExtra("purchaseOrderSkuName");
                    purchaseOrderId = intent.getStringExtra("purchaseOrderId");
                    purchaseOrderToken = intent.getStringExtra("purchaseOrderToken");
                    purchaseOrderPackageName = intent.getStringExtra("purchaseOrderPackageName");
                    if (sharedData.persistence.hasActiveCloudSubscription) {
                        if ((currentChart.chartId == null) || (currentChart.placeHolder)) {
                            startChartRequest(); // There is not a chart to flag as purchased so send an add
                        } else {
                            if ((!currentChart.invalidated) && (!currentChart.settingsUpdated)) {
                                openChartDetails();
                            } else {
                                new TransitChartTask(context, "transit", false, currentChart, httpHandler, 33, true, currentChart.chartId, null, null, null, null).execute();
                            }
                        }
                    } else {
                        currentChart.purchased = true;
                        currentChart.purchaseJson = AppUtils.buildPurchaseJson(purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName).toString();
                        chartStore.replaceGeneralChart(currentChart);
                        if ((currentChart.chartId == null) || (currentChart.placeHolder)) {
                            startChartRequest(); // There is not a chart to flag as purchased so send an add
                        } else {
                            if ((!currentChart.invalidated) && (!currentChart.settingsUpdated)) {
                                new FlagChartPurchasedAsync(context, currentChart, purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName).start();
                                openChartDetails();
                            } else {
                                new TransitChartTask(context, "transit", false, currentChart, httpHandler, 33, true, currentChart.chartId, purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName).execute();
                            }
                        }
                    }
                }
                break;

            default:  // Not valid option
                // Any other request code is only logged.
                AppUtils.logError(context, "TransitChooser", "onActivityResult error", Integer.toString(requestCode), null);

        } // end switch statement
    }

    /**
     * Builds a placeholder for the chosen moment first, so currentChart is that placeholder when
     * nothing matches. An unmatched moment goes to a new request when subscribed, and to the
     * purchase flow otherwise. A matched record is reloaded from the store and opened, refetched
     * or sent to purchase.
     */
    private void refreshSelection() {
        createPlaceholderChart();
        int index = findMatchingChartIndex();
        if (index == -1) {
            if (sharedData.persistence.hasActiveCloudSubscription)
                startChartRequest();
            else
                startPurchaseFlow();
            return;
        }
        // Refresh from db to get the latest details
        currentChart = chartStore.getGeneralChart(((ChartStructure) chartRecords.get(index)).chartId);
        // A record that has vanished from the store shows an error toast and leaves the screen.
        if (currentChart == null) {
            String errorString = context.getResources().getString(R.string.ErrorUnableToLoadChartFromDB);
            AppUtils.showToast(errorString);
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
            return;
        }
        // If the chart does not need server sync and cloud not required for other cases
        if ((!currentChart.invalidated) && (!currentChart.settingsUpdated)) {
            // Purchased or premium with an existing chart, just open it
            if ((currentChart.purchased) || (sharedData.persistence.hasActiveCloudSubscription && !currentChart.placeHolder))
                openChartDetails();
            else
               startPurchaseFlow();
        } else {
            // Chart needs cloud download, try it immediately and drop down to open the details if there is no connectivity
            if (AppUtils.isNetworkConnected(context)) {
                // The refetch passes the existing chart id and the single-chart flag false, and
                // its reply goes through httpHandler.
                if (currentChart.purchased || sharedData.persistence.hasActiveCloudSubscription) {
                        new TransitChartTask(context, "transit", false, currentChart, httpHandler, 33, true, currentChart.chartId, null, null, null, null).execute();
                }
                else {
                    startPurchaseFlow();
                }
            } else {
                // Can't connect, show the unsynced chart
                if ((currentChart.settingsUpdated) && ((currentChart.purchased) || sharedData.persistence.hasActiveCloudSubscription)) {
                    openChartDetails();
                }
            }

        } // end if chart server sync not needed
    }


    /**
     * Refuses to add when the store already holds 1000 or more charts. Otherwise it prepares a
     * placeholder from the current moment fields and shows the transit dialog.
     */
    private void showAddChartDialog() {

        if (chartStore.numberOfCharts() >= 1000L) {
            AppUtils.showToast(context.getResources().getString(R.string.CannotAddMoreChartsMax));
            return;
        }

        // Create a placeholder chart with all the details
        createPlaceholderChart();

        FragmentManager fm = requireActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The help sheet and purchases popup use the same "dialog" tag, so any of them still
        // showing is removed first, in its own transaction.
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
            ft.commit();
        }

        TransitDialog transitDialog = new TransitDialog();
        // Request code 15 sends the dialog's result to onActivityResult.
        transitDialog.setTargetFragment(this, 15);
        Bundle extras = new Bundle();
        extras.putString("Title", getString(R.string.AddTransitChart));
        extras.putString("chartType", "transit");
        transitDialog.setArguments(extras);
        transitDialog.show(fm, "dialog");

    }

    /**
     * Offline, it only shows a toast and stays on the screen. Online, it adds 10 to the usage
     * count before sending the request.
     */
    private void startChartRequest() {
        // Request a new transit chart from the server
        if (AppUtils.isNetworkConnected(context)) {
            AppUtils.addUsageCount(10);
            // Subscribers send no purchase details. The single-chart flag changes only the first
            // argument after the chart type.
            if (sharedData.persistence.hasActiveCloudSubscription)
                if (singleChartOnly)
                    new TransitChartTask(context, "transit", true, currentChart, httpHandler, 33, false, null, null, null, null, null).execute();
                else
                    new TransitChartTask(context, "transit", false, currentChart, httpHandler, 33, false, null, null, null, null, null).execute();
            else // Not premium, so send the purchase details along with the call
                new TransitChartTask(context, "transit", false, currentChart, httpHandler, 33, false, null, purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName).execute();
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.CouldNotConnectToServer));
        }
    }

    /**
     * Shows the message, then tries to leave the screen. requireActivity throws when the fragment
     * is detached, and that failure is ignored.
     */
    private void showMessageAndPop(String message) {
        AppUtils.showToast(message);
        try {
            requireActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
        }
    }

    /**
     * Opens a cancelable bottom sheet that explains transit charts, under the shared "dialog" tag.
     */
    private void showHelpDialog() {
        InfoSheetFragment myBottomSheet;
        myBottomSheet = new InfoSheetFragment();

        Bundle args = new Bundle();
        args.putString("Title", context.getResources().getString(R.string.TransitChartTitle));
        args.putString("description", context.getResources().getString(R.string.TransitChartDesc));
        myBottomSheet.setArguments(args);

        myBottomSheet.setCancelable(true);
        myBottomSheet.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Refuses a chart without chart JSON. A failed sync only warns, and the chart still opens. The
     * host activity's layout must contain loadingLayout, which is hidden after the details
     * fragment is shown.
     */
    private void openChartDetails() {
        // A missing chart JSON, or the literal "null", shows an error toast and stops here.
        if ((currentChart.json == null) || (currentChart.json.equals("null"))) {
            AppUtils.showToast(context.getResources().getString(R.string.ErrorUnableToRetrieveChartFromServer));
            return;
        }

        if ((currentChart.settingsUpdated)) {
            AppUtils.showToast(context.getResources().getString(R.string.WarningChartSyncFailed));
        }

        // The details screen gets the chart id, bar text, caller id and the "transit" chart type.
        Fragment chartDetailsFragment = ChartDetailsFragment.newInstance();
        Bundle extras = new Bundle();
        extras.putString("chartId", currentChart.chartId);
        extras.putString("barText", barText);
        extras.putString("callerId", callerId);
        extras.putString("chartType", "transit");
        chartDetailsFragment.setArguments(extras);
        AppUtils.startFragment(context, "ChartDetailsTrans", chartDetailsFragment);
        RelativeLayout pb = requireActivity().findViewById(R.id.loadingLayout);
        pb.setVisibility(View.GONE);
    }

    /**
     * Subscribers skip purchasing and request the chart directly. Others can buy only once the
     * restore state reports ready, and a toast says billing is not ready otherwise. Offline, an
     * error toast is shown and the screen pops.
     */
    private void startPurchaseFlow() {
        if (AppUtils.isNetworkConnected(context)) {
            // Don't purchase if not available
            if (sharedData.persistence.hasActiveCloudSubscription) {
                startChartRequest();
            } else if (sharedData.chartRestoreState.isReady()) {
                // A single-chart purchase goes straight to PurchaseHandler and replies through
                // purchaseHandler. Otherwise a non-cancelable popup opens and returns through
                // request code 119.
                if (buySingleChartOnly)
                    new PurchaseHandler(context, "com.calranex.timepassages.transits_chart.1", purchaseHandler).startPurchase();
                else {
                    PurchasesPopup newFragment = new PurchasesPopup();
                    Bundle args = new Bundle();
                    args.putString("purchaseOrderSkuName", "com.calranex.timepassages.transits_chart.1");
                    newFragment.setCancelable(false);
                    newFragment.setArguments(args);
                    newFragment.setTargetFragment(this, 119);
                    newFragment.show(requireActivity().getSupportFragmentManager(), "dialog");
                }
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.BillingClientNotReady));
            }
        } else {
            String error = context.getResources().getString(R.string.TransitChartPurchaseFailed);
            showMessageAndPop(error);
        }
    }

    /**
     * Converts a stored transit into a display row and keeps its id, placeholder flag and
     * purchased flag for binding.
     */
    private ChartListItem toListItem(ChartStructure chartData) {
        ChartListItem chartListItem = new ChartListItem();
        chartListItem.id = chartData.chartId;
        chartListItem.placeholder = chartData.placeHolder;
        chartListItem.purchased = chartData.purchased;

        StringBuilder nameBuilder = new StringBuilder();

        // Notes name the row unless they are null, empty or the literal "null". In those cases the
        // row shows the medium transit date, a comma and a space, and the transit time.
        if ((chartData.notes != null) && (!chartData.notes.isEmpty()) && (!chartData.notes.equals("null")))
            nameBuilder.append(chartData.notes);
        else
            nameBuilder.append(AppUtils.formatMediumDate(chartData.transitYear, chartData.transitMonth, chartData.transitDay)).append(", ").append(AppUtils.formatTime(chartData.transitHour, chartData.transitMinute));

        chartListItem.name = nameBuilder.toString();
        return chartListItem;
    }

    /**
     * Positions outside the list leave the screen. A valid position reloads that record from the
     * store by id and copies its moment into the fields. A chart without JSON restarts the
     * purchase flow if it is a placeholder, and shows an error otherwise.
     */
    private void onChartSelected(int position) {
        if (position >= 0 && position < chartItems.size()) {
            // Refresh from db to get the latest details
            currentChart = chartStore.getGeneralChart(((ChartStructure) chartRecords.get(position)).chartId);
            if (currentChart == null) {
                String errorString = context.getResources().getString(R.string.ErrorUnableToLoadChartFromDB);
                AppUtils.showToast(errorString);
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
                return;
            }
            // These copies let a later placeholder or purchase carry this chart's moment. The
            // notes go into chartNotes and leave notes unchanged.
            year = currentChart.transitYear;
            month = currentChart.transitMonth;
            day = currentChart.transitDay;
            hour = currentChart.transitHour;
            minute = currentChart.transitMinute;
            chartNotes = currentChart.notes;

            if ((currentChart.json == null) || (currentChart.json.equals("null"))) {
                // Not yet retrieved, purchase again if flagged placeholder, otherwise report the error
                if (currentChart.placeHolder) {
                    startPurchaseFlow();
                } else {
                    AppUtils.showToast(context.getResources().getString(R.string.ErrorUnableToRetrieveChartFromServer));
                }
            } else {
                // If the chart does not need server sync and cloud not required for other cases
                if ((!currentChart.invalidated) && (!currentChart.settingsUpdated)) {
                    // Purchased or premium, just open it
                    if ((currentChart.purchased) || (sharedData.persistence.hasActiveCloudSubscription))
                        openChartDetails();
                    else
                        startPurchaseFlow();
                } else {
                    // Chart needs cloud download, try it immediately and drop down to open the details if there is no connectivity
                    if (AppUtils.isNetworkConnected(context)) {
                        if (currentChart.purchased || sharedData.persistence.hasActiveCloudSubscription) {
                            // Subscribers refetch with the single-chart flag true. A purchased
                            // chart without a subscription refetches with it false.
                            if (sharedData.persistence.hasActiveCloudSubscription)
                            new TransitChartTask(context, "transit", true, currentChart, httpHandler, 33, true, currentChart.chartId, null, null, null, null).execute();
                            else
                                new TransitChartTask(context, "transit", false, currentChart, httpHandler, 33, true, currentChart.chartId, null, null, null, null).execute();
                        }
                        else {
                            startPurchaseFlow();
                        }
                    } else {
                        // Can't connect, show the unsynced chart
                        if ((currentChart.settingsUpdated) && ((currentChart.purchased) || sharedData.persistence.hasActiveCloudSubscription)) {
                            openChartDetails();
                        }
                    }

                } // end if chart server sync not needed
            } // end if chart does not need initial download
        } else {
            // Invalid position, go back
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Returns the first record whose year, month, day, hour, minute and notes all equal the
     * selected ones, or -1 when none does. Null records are skipped.
     */
    private int findMatchingChartIndex() {
        for (int i = 0; i < chartRecords.size(); i++) {
            ChartStructure chartData = (ChartStructure) chartRecords.get(i);
            if (chartData != null) {
                if ((chartData.transitYear == year) && (chartData.transitMonth == month) && (chartData.transitDay == day)
                        && (chartData.transitHour == hour) && (chartData.transitMinute == minute) && (AppUtils.equalsNullSafe(chartData.notes,
                        notes)))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Each call replaces currentChart with a new chart under a freshly generated tagged id, linked
     * to the base chart through natalChartId1. Nothing is saved to the store here.
     */
    private void createPlaceholderChart() {
        // Build a placeholder chart from the selected transit details
        currentChart = new ChartStructure();
        currentChart.chartId = AppUtils.generateTaggedId("Placeholder");
        currentChart.chartType = "transit";
        currentChart.natalChartId1 = this.chart.chartId;
        currentChart.transitYear = year;
        currentChart.transitMonth = month;
        currentChart.transitDay = day;
        currentChart.transitHour = hour;
        currentChart.transitMinute = minute;
        currentChart.placeHolder = true;
            // Null notes become an empty string, so the placeholder never carries null notes.
            if (notes != null)
            currentChart.notes = notes;
            else
            currentChart.notes = "";
    }

    /**
     * Static and driven by the static lists, so it only works after onCreateView has filled them.
     * Out-of-range positions do nothing.
     */
    public static void deleteChartAt(Context context, int position) {
        if (position >= 0 && position < chartItems.size()) {
            ChartsDBHelper chartStore = ChartsDBHelper.getInstance(context);
            // A placeholder row is removed from the store through removeOrphanPlaceholders, then
            // from both lists, and only that row is animated out.
            if (((ChartStructure) chartRecords.get(position)).placeHolder) {
                chartStore.removeOrphanPlaceholders((ChartStructure) chartRecords.get(position));
                chartRecords.remove(position);
                chartItems.remove(position);
                recyclerView.getAdapter().notifyItemRemoved(position);
            } else {
                // If we can connect to server, call delete first which resets chart selected for summary to null if existing
                currentChart = null;
                ChartStructure deleteChart = (ChartStructure) chartRecords.get(position);
                // A chart with no JSON is never deleted here. The user only sees an error toast.
                if ((deleteChart.json == null) || (deleteChart.json.equals("null"))) {
                    String s = context.getResources().getString(R.string.ErrorUnableToRetrieveChartFromServer);
                    AppUtils.showToast(s);
                } else {
                    // Deletion needs a connection. The local copy, its info and both list entries
                    // go first, then the server delete runs in the background. Its reply goes to
                    // the static handler as request code 18.
                    if (AppUtils.isNetworkConnected(context)) {
                        // Delete local copy
                        chartStore.deleteChart(deleteChart);
                        AppUtils.deleteOneChartInfo(context, deleteChart, false);
                        chartRecords.remove(position);
                        chartItems.remove(position);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        // Update server asynchronously
                        boolean forwardDelete = false;
                        new DeleteChartTask(context, deleteChart.chartId, handler, 18, forwardDelete).execute();
                    } else {
                        // Offline, the row stays and a toast explains that it could not be
                        // deleted.
                        String msg = context.getResources().getString(R.string.CouldNotConnectToServerToDelete);
                        AppUtils.showToast(msg);
                        return;
                    }

                }
            }
        }
    }

    /**
     * The display row for one transit. possiblyDeleting is set by a swipe and switches the row
     * into delete-confirm mode until clearSelection resets it.
     */
    private static class ChartListItem {
        String id;
        String name;       // Display Name
        boolean possiblyDeleting = false;  // Swiped, waiting for delete confirmation
        boolean placeholder = false;
        boolean purchased = false;

        @Override
        public String toString() {
            return "id:" + id + ", Name: " + name + " placeholder:" + placeholder + " possiblyDeleting:" + possiblyDeleting + " purchased" + purchased;
        }
    }

    /**
     * The adapter receives the same chartItems list object, so removals made by deleteChartAt show
     * up once the adapter is notified. Swipe support is attached only if the device is online when
     * the list is set up.
     */
    private void setupRecyclerView() {
        recyclerView.setVisibility(View.VISIBLE);
        ChartListAdapter adapter = new ChartListAdapter();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new ChartListAdapter.AdapterListener() {
            @Override
            public void onAddClicked() {
                showAddChartDialog();
            }

            @Override
            public void onItemSelected(int position) {
                onChartSelected(position);
            }
        });

        adapter.setItems(context, chartItems);
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);

        // Swipe to delete
        ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(
                    @NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder,
                    @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // A left swipe marks the row for deletion and a right swipe unmarks it. The add
                // row ignores swipes.
                int position = viewHolder.getAbsoluteAdapterPosition();
                if (adapter.getItemViewType(position) != chartViewType) {
                    return;
                }

                adapter.setItemSelected(position, direction == ItemTouchHelper.LEFT);
            }

            @Override
            public void onChildDraw(
                    @NonNull Canvas c,
                    @NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder,
                    float dX,
                    float dY,
                    int actionState,
                    boolean isCurrentlyActive) {

                // The coloured swipe background and the delete icon are painted under the row, never
                // for the add row.
                int position = viewHolder.getAbsoluteAdapterPosition();
                if (adapter.getItemViewType(position) != chartViewType) {
                    return;
                }

                Drawable colorSwipe = new ColorDrawable(Color.GREEN);
                Drawable deleteIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_delete);
                View itemView = viewHolder.itemView;
                int marginSide = 0, marginVer = 0;
                int fromTop = 0, fromRight = 0, fromLeft = 0, fromBottom = 0;

                try {
                    // Both margins equal half of the row height minus the icon height. For a 120
                    // px row and a 48 px icon that is 36, so the icon sits 36 px in from the edge
                    // and spans top+36 to top+84.
                    marginSide = (int) (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
                    marginVer = (int) (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;

                    fromTop = (int) (itemView.getTop() + marginVer);
                    fromBottom = (int) (fromTop + deleteIcon.getIntrinsicHeight());
                } catch (Exception e) {
                    AppUtils.logError(context, "TransitChooser", "Exception calculating swipe dimensions", AppUtils.stackTraceToString(e), null);
                    return;
                }

                // Swiping right fills green from the left edge out to dX, with the icon at the
                // left. Swiping left fills translucent red from right+dX to the right edge, with
                // the icon at the right.
                if (dX > 0) {
                    colorSwipe = new ColorDrawable(Color.GREEN);
                    fromRight = itemView.getLeft() + marginSide + deleteIcon.getIntrinsicWidth();
                    fromLeft = itemView.getLeft() + marginSide;
                    deleteIcon.setBounds(fromLeft, fromTop, fromRight, fromBottom);
                    colorSwipe.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX), itemView.getBottom());
                } else if (dX < 0) {
                    colorSwipe = new ColorDrawable(ContextCompat.getColor(context, R.color.RedTranslucent));
                    fromRight = itemView.getRight() - marginSide;
                    fromLeft = itemView.getRight() - marginSide - deleteIcon.getIntrinsicWidth();
                    deleteIcon.setBounds(fromLeft, fromTop, fromRight, fromBottom);
                    colorSwipe.setBounds(itemView.getRight() + ((int) dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                } else { // view is unSwiped
                    // With no swipe offset the background gets empty bounds, so it draws nothing.
                    colorSwipe.setBounds(0, 0, 0, 0);
                }
                colorSwipe.draw(c);
                deleteIcon.draw(c);
                // The default drawing moves the row by dX after the background and icon are
                // painted.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };
        // attaching the touch helper to recycler view
        if (AppUtils.isNetworkConnected(context))
            new ItemTouchHelper(itemTouchCallback).attachToRecyclerView(recyclerView);
    }

    /**
     * Lists one row per item plus a trailing add row. For example, 3 items give a count of 4, and
     * position 3 is the add row.
     */
    private static class ChartListAdapter extends RecyclerView.Adapter {

        private List items = new ArrayList<>();
        private AdapterListener listener;
        private final SharedData sharedData = SharedData.getInstance();
        private Context context;

        interface AdapterListener {
            void onAddClicked();

            void onItemSelected(int position);
        }

        private void onItemClicked(int position, View view) {
            if (listener != null) {
                listener.onItemSelected(position);
            }
        }

        public void setListener(AdapterListener listener) {
            this.listener = listener;
        }

        public void setItems(Context context, ArrayList list) {
            items = list;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // A null list reports 0 rows, so not even the add row appears.
            return (items == null) ? 0 : items.size() + 1;
        }

        /**
         * Only the last position, equal to the item count, is the add row. Every other position is
         * a chart row.
         */
        public int getItemViewType(int position) {
            if (position == items.size()) {
                return TransitChooserFragment.addViewType;
            }
            return TransitChooserFragment.chartViewType;
        }

        /**
         * Unmarks every row still awaiting delete confirmation, and rebinds only the rows that
         * changed.
         */
        public void clearSelection() {
            for (int pos = 0; pos < items.size(); pos++) {
                if (((ChartListItem) items.get(pos)).possiblyDeleting) {
                    ((ChartListItem) items.get(pos)).possiblyDeleting = false;
                    notifyItemChanged(pos);
                }
            }
        }

        /**
         * Marks or unmarks a row and rebinds it, so bind shows or hides the red delete mark.
         */
        public void setItemSelected(int position, boolean selected) {
            ((ChartListItem) items.get(position)).possiblyDeleting = selected;
            notifyItemChanged(position);
        }

        /**
         * Deletion goes through the fragment's static deleteChartAt, using the context set in
         * setItems.
         */
        public void onDeleteItem(int position) {
            deleteChartAt(context, position);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int viewPosition) {
            if (holder.getItemViewType() == TransitChooserFragment.addViewType) {
                // Header view needs no binding
            } else {
                // Binding uses the holder's current position, and the click listener reads the
                // position at click time, as a removed row above moves this one without a rebind.
                int position = holder.getAbsoluteAdapterPosition();
                ChartViewHolder viewHolder = (ChartViewHolder) holder;
                viewHolder.bind(position);

                holder.itemView.setOnClickListener(v -> onItemClicked(holder.getAbsoluteAdapterPosition(), v));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The add header and the chart rows use separate layouts and holder classes, chosen by
            // view type.
            if (viewType == TransitChooserFragment.addViewType) {
                View headerView = inflater.inflate(R.layout.aspect_addchartheader, parent, false);
                return new AddViewHolder(headerView);
            } else {
                View personView = inflater.inflate(R.layout.chartslist_itemview, parent, false);
                return new ChartViewHolder(personView);
            }
        }

        /**
         * The header text and premium banner are set once, when the holder is created. A change in
         * subscription shows only in a newly created header.
         */
        class AddViewHolder extends RecyclerView.ViewHolder {
            AddViewHolder(View view) {
                super(view);

                // A tap on the header asks the listener to open the add dialog.
                RelativeLayout addButton = view.findViewById(R.id.addchartheaderbutton);
                addButton.setOnClickListener(v -> onAddButtonClick(v));

                TextView newHeader = itemView.findViewById(R.id.addchartheadertext);
                newHeader.setText(R.string.AddTransitChart);

                // Hide premium banner for premium users
                ImageView premBanner = (ImageView) itemView.findViewById(R.id.addchartheaderpremium);
                if (SharedData.getInstance().persistence.hasActiveCloudSubscription)
                    premBanner.setVisibility(View.GONE);
                else
                    premBanner.setVisibility(View.VISIBLE);

            }

            private void onAddButtonClick(View view) {
                listener.onAddClicked();
            }
        }

        /**
         * statusIcon shows the red confirm-delete mark while a row is marked for deletion.
         * Otherwise it shows the star for charts that are neither purchased nor covered by a
         * subscription.
         */
        class ChartViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final ImageButton deleteButton;
            private final ImageView statusIcon;

            ChartViewHolder(View view) {
                super(view);
                titleView = itemView.findViewById(R.id.textView_chartchooser_chartdescription);
                deleteButton = itemView.findViewById(R.id.imageButton_chartchooser_delete);
                statusIcon = itemView.findViewById(R.id.imageButton_chartchooser_deleteconfirm);
            }

            /**
             * Tapping the arrow cancels any pending delete marks, then opens the chart at that
             * row.
             */
            private void onDeleteSelected(int position, View view) {
                clearSelection();
                listener.onItemSelected(position);
            }

            private void onStatusClicked(int position, View view) {
                clearSelection();
                listener.onItemSelected(position);
            }

            /**
             * Deletes first, while the holder's position still names the tapped row, then clears
             * the marks on the remaining rows.
             */
            private void onDeleteClicked(View view) {
                onDeleteItem(getAbsoluteAdapterPosition());
                clearSelection();
            }

            public void bind(int position) {
                ChartListItem item = (ChartListItem) items.get(position);
                // Placeholder names are drawn in the italic-text colour across the whole name.
                if (!item.placeholder)
                    titleView.setText(item.name);
                else {
                    // Color the text for placeholder charts
                    SpannableStringBuilder str = new SpannableStringBuilder(item.name);
                    str.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.ItalicText)), 0, str.length(), 0);
                    titleView.setText(str);
                }

                // In delete-confirm mode the red mark confirms the deletion, and the arrow button
                // cancels it and opens the chart.
                if (item.possiblyDeleting) {
                    deleteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.chrome_border));
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.drawable.red_x);
                    statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.RedTranslucent), PorterDuff.Mode.MULTIPLY);
                    statusIcon.setOnClickListener(v -> onDeleteClicked(v));
                    deleteButton.setOnClickListener(v -> onDeleteSelected(getAbsoluteAdapterPosition(), v));
                } else {
                    // The star appears only for charts that are neither purchased nor covered by a
                    // subscription. Otherwise the icon is hidden but still takes up its space.
                    if (sharedData.persistence.hasActiveCloudSubscription || item.purchased) {
                        statusIcon.setVisibility(View.INVISIBLE);
                    } else {
                        statusIcon.setImageResource(R.drawable.orangestar);
                        statusIcon.setColorFilter(ContextCompat.getColor(context, R.color.Star), PorterDuff.Mode.MULTIPLY);
                        statusIcon.setVisibility(View.VISIBLE);
                    }
                    deleteButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_baseline_keyboard_arrow_right_24));
                    deleteButton.setBackgroundColor(ContextCompat.getColor(context, R.color.chrome_border));
                    // Removing the click listener leaves the star non-interactive, so a red mark
                    // from an earlier bind cannot delete this row.
                    statusIcon.setOnClickListener(null);
                    statusIcon.setClickable(false);
                    deleteButton.setOnClickListener(v -> onStatusClicked(getAbsoluteAdapterPosition(), v));
                }
            }
        }
    }

}
