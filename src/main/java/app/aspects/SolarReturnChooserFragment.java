/*
 * Shows the solar return charts tied to one stored chart, lets the user add one for a chosen year
 * and place, open it, or swipe a row and tap to delete it, and requires a single-chart purchase or
 * an active cloud subscription before a chart opens. onCreateView loads the base chart named by
 * the "chartId" argument, fills the static lists charts and chartItems in the same order, and
 * hands chartItems to ChartAdapter. A year picked in YearPickerDialog comes back to
 * onActivityResult (102), then refreshChart either reuses a listed chart or fetches a new one,
 * going through promptPurchase when there is no subscription. Purchase outcomes arrive through
 * purchaseHandler (onPurchaseResult) or request 119. SolarReturnChartTask replies with request
 * code 103 to handleChartResponse, which stores the chart and opens ChartDetailsFragment. The
 * static selectedChart is the chart every one of these steps acts on.
 */
package app.aspects;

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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.FlagChartPurchasedAsync;
import app.billing.PurchaseHandler;
import app.billing.PurchasesPopup;
import app.chart.ChartDetailsFragment;
import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.DeleteChartTask;
import app.chart2.InterpretationLoader;
import app.chart2.ResultListener;
import app.chart2.SolarReturnChartTask;
import app.model.ChartStructure;
import app.onboarding.ChartDownloadTask;
import app.onboarding.UserDataResetter;

import com.calranex.timepassages.R;
import com.calranex.timepassages.Datastructures.SharedData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

public class SolarReturnChooserFragment  extends Fragment {
    /**
     * Receives the replies of every SolarReturnChartTask started here and passes them to
     * handleChartResponse. Each task is started with request code 103, which that method checks.
     */
    private final Handler fetchChartHandler = new Handler(this::handleChartResponse);

    /**
     * Static, so the static deleteChart can clear it. refreshChart, createChartFromInputs and
     * onChartSelected set it; the purchase paths, fetchChartFromCloud and handleChartResponse read
     * and update it.
     */
    public static ChartStructure selectedChart;
    /**
     * Defaults to 0 and viewTypeItem is 1. ChartAdapter uses these two values to tell the trailing
     * add row apart from chart rows.
     */
    public static int viewTypeFooter;
    public static int viewTypeItem = 1;

    // Buy only this chart instead of showing the purchase options
    private boolean buySingleChartOnly = false;

    /**
     * The base chart loaded in onCreateView from the "chartId" argument. createChartFromInputs
     * copies its chartId into natalChartId1, so this must be loaded before a new chart is built.
     */
    private ChartStructure chart;

    /**
     * Holds ChartStructure entries from getAssociatedPremiumCharts. Index i here, index i of
     * chartItems and adapter position i all refer to the same chart, so every removal has to
     * happen in both lists at the same index.
     */
    private static ArrayList charts;

    /**
     * The SharedData singleton. Its subscription flag and its restore state decide most of the
     * branches below.
     */
    private SharedData sharedData;

    // Useful Android handles
    private Context context;
    /**
     * Receives the result of a direct single-chart purchase started in promptPurchase and passes
     * it to onPurchaseResult.
     */
    final private Handler purchaseHandler = new Handler(this::onPurchaseResult);

    /**
     * Label prefix that toChartItem uses for rows without notes. It is read from resources in
     * onCreateView before any rows are built.
     */
    private String defaultTitle;

    /**
     * These four order fields are filled by either purchase path. fetchChartFromCloud sends them
     * along when there is no subscription.
     */
    private String purchaseOrderSkuName;
    private String purchaseOrderId;
    private String purchaseOrderToken;
    private String purchaseOrderPackageName;
    /**
     * Id of the base chart, read from the arguments and written back in onPause.
     */
    private String chartId;
    /**
     * Decides which back-stack tag openChartDetail uses. "Me" selects one tag and any other value
     * selects the other. It is also passed to the host through callbacks.onResult.
     */
    private String callerId;
    private int year;  // The year of the solar return
    /**
     * Place and notes returned by the year picker. createChartFromInputs copies them into a new
     * chart, and findExistingChart compares them against listed charts.
     */
    private String country;
    private String state;
    private String city;
    private String notes;
    private String barText;
    /**
     * Display rows built from charts. The same list object goes to the adapter through setData, so
     * entries removed here also disappear from the adapter's items.
     */
    private static ArrayList chartItems;
    /**
     * Static so the static deleteChart can notify the adapter after it removes rows. It is
     * reassigned every time the view is created.
     */
    private static RecyclerView recyclerView;

    // The delete task returns its results to a static handler
    private static final Handler httpHandler = new Handler(SolarReturnChooserFragment::handleDeleteResponse);
    /**
     * The hosting activity, cast in onAttach. It is told "individualChart" and the callerId once
     * the base chart is found.
     */
    private ResultListener callbacks;
    /**
     * Assigned in onCreateView only when getActivity returns a context. Every method below uses it
     * without another check.
     */
    private ChartsDBHelper chartStore;
    public SolarReturnChooserFragment() {
    }

    /**
     * Handles the outcome of PurchaseHandler. Only RESULT_OK in "httpResponse" changes anything.
     * With a subscription, a listed chart is refetched if it is stale and opened otherwise, and a
     * new chart is fetched. Without one, the chart is first marked purchased with its order JSON.
     * A listed chart is then saved and either refetched with the order or flagged as bought on the
     * server and opened. Any exception is swallowed, and returning true marks the message as
     * handled.
     */
    private boolean onPurchaseResult(Message msg) {
        try{
            int response = msg.getData().getInt("httpResponse");
            if (response == AppCompatActivity.RESULT_OK) {
                purchaseOrderSkuName = msg.getData().getString("purchaseOrderSkuName");
                purchaseOrderId = msg.getData().getString("purchaseOrderId");
                purchaseOrderToken = msg.getData().getString("purchaseOrderToken");
                purchaseOrderPackageName = msg.getData().getString("purchaseOrderPackageName");

                if (sharedData.persistence.hasActiveCloudSubscription) {
                    if (selectedChart.chartId != null) {
                        if (selectedChart.invalidated || selectedChart.settingsUpdated) {
                            // Unlike fetchChartFromCloud, this passes true and the current
                            // chartId. No order fields are sent because the subscription covers
                            // the chart.
                            SolarReturnChartTask task = new SolarReturnChartTask(context, selectedChart, fetchChartHandler, 103, true, selectedChart.chartId, null,null,null,null);
                            task.execute();
                            // Else it is already downloaded, just needs to be displayed
                        } else {
                            openChartDetail();
                        }
                    } else {
                        fetchChartFromCloud();
                    }
                } else {
                    if (selectedChart.chartId != null) {
                        selectedChart.purchased = true;
                        // The order JSON is set before replaceGeneralChart so the stored record
                        // carries the purchase.
                        selectedChart.purchaseJson = AppUtils.buildPurchaseJson(purchaseOrderId,purchaseOrderToken,purchaseOrderPackageName,purchaseOrderSkuName).toString();
                        chartStore.replaceGeneralChart(selectedChart);
                        if (selectedChart.invalidated || selectedChart.settingsUpdated) {
                            SolarReturnChartTask task = new SolarReturnChartTask(context, selectedChart, fetchChartHandler, 103, true, selectedChart.chartId,purchaseOrderId,purchaseOrderToken,purchaseOrderPackageName,purchaseOrderSkuName);
                            task.execute();
                        }else {
                            // The chart's data is already current, so only the purchase is
                            // reported to the server, on its own thread. The chart opens without
                            // waiting for that call.
                            FlagChartPurchasedAsync apiCall = new FlagChartPurchasedAsync(context, selectedChart, purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName);
                            apiCall.start();
                            openChartDetail();
                        }
                    } else {
                        selectedChart.purchased = true;
                        selectedChart.purchaseJson = AppUtils.buildPurchaseJson(purchaseOrderId,purchaseOrderToken,purchaseOrderPackageName,purchaseOrderSkuName).toString();
                        // This new chart is not saved here. handleChartResponse saves it with
                        // replaceGeneralChart once the fetch succeeds.
                        fetchChartFromCloud();
                    }
                }
            }
        } catch (Exception ignored) {}
        return true;
    }

    private void onBackClicked(View view) {
        // requireActivity would throw once the fragment is detached, so the back press is skipped
        // in that case.
        if (getActivity() != null) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    private void onHelpClicked(View view) {
        showHelpDialog();
    }

    private void onAddClicked(View view) {
        showNewChartDialog();
    }

    /**
     * Static because DeleteChartTask reports to the static httpHandler, so no fragment instance or
     * view is available. It uses the application context from SharedData instead. The "status"
     * field of the JSON reply chooses the action. 0 stores the returned subscription_level,
     * defaulting to 0. Unknown statuses and parse failures are logged with the parameters and the
     * raw reply, and a generic server error is shown.
     */
    private static boolean handleDeleteResponse(Message msg) {
        int requestCode = msg.getData().getInt("httpRequest");
        String response = msg.getData().getString("httpResponse");
        String TPParams = msg.getData().getString("TPParams");
        // 18 is the request code deleteChart gives to DeleteChartTask. Messages with any other
        // code are ignored but still count as handled.
        if (requestCode == 18) {  // chart delete
            Context appContext = SharedData.getInstance().getApplicationContext();
            // (this happens in the background) - no UI to update !
            try {
                JSONObject json = new JSONObject(response);
                int responseCode = json.getInt("status");
                if (responseCode == 0) {
                    int level = json.optInt("subscription_level",0);
                    AppUtils.updateSyncState(appContext, level);
                } else if ((responseCode == 1) || (responseCode == 7) ) {   // Problem from cloud (log exception)
                    AppUtils.logError(appContext, "SolarReturnChooser", "Error:" + responseCode + " from delete", "for params: " + TPParams + " Results: " + response, null);
                    AppUtils.showToast(appContext.getResources().getString (R.string.generic_server_error));
                    AppUtils.showConfirmDialog(appContext);
                } else if ((responseCode == 8) || (responseCode == 9) || (responseCode==12)) {
                    UserDataResetter resetter = new UserDataResetter(appContext);
                    resetter.resetUserData(true);
                } else if (responseCode == 23) {   // prompt to confirm
                    AppUtils.showConfirmDialog(appContext);
                } else {   // Any other error from the cloud
                    AppUtils.logError(appContext, "SolarReturnChooser", "Error:" + responseCode + " from delete", "for params: " + TPParams + " Results: " + response, null);
                    AppUtils.showToast(appContext.getResources().getString(R.string.generic_server_error));
                }
            } catch (Exception e) {
                AppUtils.logError(appContext, "SolarReturnChooser", "Exception parsing delete results", " for params:" + TPParams + " Error:" + AppUtils.stackTraceToString(e), response);
                AppUtils.showToast(appContext.getResources().getString(R.string.generic_server_error));
            }
        }
        return true;
    }

    /**
     * Sets only "barText", as a single space. onCreateView also reads "chartId" and "callerId"
     * from this bundle, so the caller adds those before the fragment is shown.
     */
    public static SolarReturnChooserFragment newInstance() {
        SolarReturnChooserFragment fragment = new SolarReturnChooserFragment();
        Bundle args = new Bundle();
        args.putString("barText", " ");
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs after the year picker returns. It builds selectedChart from the inputs and looks for an
     * identical chart already listed. For a new chart it fetches directly with a subscription and
     * goes through promptPurchase without one. For a listed chart it uses the stored record
     * instead of the new one. For example, if index 2 matches and that record is purchased and
     * neither invalidated nor settingsUpdated, the chart opens without any network call.
     */
    private void refreshChart() {
        createChartFromInputs();
        int foundIndex = findExistingChart();   // found in the charts list already loaded
        if (foundIndex == -1) {
            // Same chart isn't on the display already
            if (sharedData.persistence.hasActiveCloudSubscription) {
                fetchChartFromCloud();
            } else {
                // Run a purchase flow, and then via onPurchaseResult, we retry this fetch - making sure to flag an upgrade properly.
                promptPurchase();
            }
        } else {  // Chart already in the list
            // Replaces the freshly built chart with the full stored record, which carries its id,
            // json and purchase flags.
            selectedChart = chartStore.getGeneralChart(((ChartStructure)charts.get(foundIndex)).chartId);
            if (selectedChart == null) {
                AppUtils.showToast(context.getResources().getString(R.string.solar_return_chart_problem));
                requireActivity().getOnBackPressedDispatcher().onBackPressed();   // We have no chart - lots in here depends on this chart being valid
                return;
            }
            // A stale chart is refetched only when online and bought or subscribed. Offline, only
            // a settingsUpdated chart with access opens, so an invalidated chart does not open
            // while offline.
            if (selectedChart.invalidated || selectedChart.settingsUpdated) {
                if (AppUtils.isNetworkConnected(context)) {
                    if (selectedChart.purchased || sharedData.persistence.hasActiveCloudSubscription) {
                        SolarReturnChartTask task = new SolarReturnChartTask(context, selectedChart, fetchChartHandler, 103, true, selectedChart.chartId,null,null,null,null);
                        task.execute();
                    } else {
                        // Without access, the purchase prompt appears only for a chart whose json
                        // is present and is not the literal text "null"; otherwise nothing
                        // happens.
                        if (selectedChart.json != null && !selectedChart.json.equals("null")) {
                            // Run a purchase flow, and then via onPurchaseResult, we retry this fetch - making sure to flag an upgrade properly.
                            promptPurchase();
                        }
                    }
                } else {
                    if (selectedChart.settingsUpdated && (selectedChart.purchased || sharedData.persistence.hasActiveCloudSubscription)) {
                        openChartDetail();
                    }
                }
            } else {
                if (selectedChart.purchased || sharedData.persistence.hasActiveCloudSubscription) {
                    openChartDetail();
                } else {
                    // An unbought chart without json gets neither a prompt nor a message on this
                    // path.
                    if (selectedChart.json != null && !selectedChart.json.equals("null")) {
                        promptPurchase();
                    }
                }
            }
        }
    }

    /**
     * Refuses a new chart once chartStore.numberOfCharts reaches 1000. Otherwise it shows
     * YearPickerDialog with this fragment as target and request code 102, so the picked values
     * arrive in onActivityResult.
     */
    private void showNewChartDialog() {
        long savedCharts = chartStore.numberOfCharts();
        if (savedCharts >= 1000L) {
            AppUtils.showToast(context.getResources().getString(R.string.chart_limit_exceeded));
        } else {
            YearPickerDialog dialog = new YearPickerDialog();
            dialog.setTargetFragment(SolarReturnChooserFragment.this,102);
            dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
        }
    }

    private void fetchChartFromCloud() {
        if (AppUtils.isNetworkConnected(context)) {
            // Counts this fetch as 10 usage units before the task starts.
            AppUtils.addUsageCount(10);
            SolarReturnChartTask task;
            // New-chart fetches pass false and a null chart id, unlike the refreshes of listed
            // charts. The reply comes back to handleChartResponse under code 103.
            if (sharedData.persistence.hasActiveCloudSubscription) {   // Subscribed, no purchase required
                task = new SolarReturnChartTask(context, selectedChart, fetchChartHandler, 103, false, null,null,null,null,null);
            } else {  // Pass the purchase details along
                task = new SolarReturnChartTask(context, selectedChart, fetchChartHandler, 103, false, null,purchaseOrderId,purchaseOrderToken,purchaseOrderPackageName,purchaseOrderSkuName);
            }
            task.execute();
        } else {
            // Offline, nothing is fetched and selectedChart stays as built.
            AppUtils.showToast(context.getResources().getString(R.string.cannot_save_chart_off_line));
        }
    }

    /**
     * Shows the message, then leaves this screen. requireActivity throws when the fragment is
     * detached, and that case is caught so the toast still appears.
     */
    private void showErrorAndPop(String error) {
        AppUtils.showToast(error);
        try {
            requireActivity().getSupportFragmentManager().popBackStack();
        } catch(Exception ignored) {}
    }

    private void showHelpDialog() {
        String title = context.getResources().getString(R.string.solar_return_help_title);
        String description = context.getResources().getString(R.string.solar_return_explanation);
        // The sheet reads its text from the "Title" and "description" keys, so their spelling and
        // case have to match.
        InfoSheetFragment sheet = new InfoSheetFragment();
        Bundle args = new Bundle();
        args.putString("Title",title);
        args.putString("description",description);
        sheet.setArguments(args);
        sheet.setCancelable(true);
        sheet.show(requireActivity().getSupportFragmentManager(), "dialog");

    }

    /**
     * Opens ChartDetailsFragment only when selectedChart.json is present and is not the literal
     * "null". It passes chartId, barText, callerId and the type "solar return". When the settings
     * changed, a notice is shown first. Otherwise it shows tp_answer_missing and stays on this
     * list.
     */
    private void openChartDetail() {
        if (selectedChart.json != null &&  !selectedChart.json.equals("null")) {
            if (selectedChart.settingsUpdated) {
                AppUtils.showToast(context.getResources().getString(R.string.chart_settings_updated));
            }
            Fragment detailsFragment = ChartDetailsFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("chartId",selectedChart.chartId);
            args.putString("barText",barText);
            args.putString("callerId", callerId);
            args.putString("chartType","solar return");
            detailsFragment.setArguments(args);
            // The two tags keep the details screens opened for "Me" and for any other caller apart
            // in the back stack.
            if (callerId.equals("Me")){
                AppUtils.startFragment(context,"solarReturDetailsMe",detailsFragment);
            } else {
                AppUtils.startFragment(context,"solarReturnDetailsOther",detailsFragment);
            }
            // The loading overlay may be absent or the fragment detached; hiding it is best effort.
            try {
                RelativeLayout progressBar = getActivity().findViewById(R.id.loadingLayout);
                progressBar.setVisibility(View.GONE);
            } catch (Exception ignored) {}
        } else {
            AppUtils.showToast(getString(R.string.tp_answer_missing));
        }
    }

    /**
     * Returns the index of the first chart in charts that matches year, country, state and city
     * exactly and notes through AppUtils.equalsNullSafe, or -1. An entry with a null place field
     * throws inside the loop; it is logged and skipped, and the search goes on.
     */
    private int findExistingChart() {
        for (int i = 0; i < charts.size(); i++) {
            try {
                ChartStructure existing = (ChartStructure) charts.get(i);
                if (existing.transitYear == year && existing.currentCountry.equals(country)
                        && existing.currentState.equals(state) && existing.currentCity.equals(city)
                        && AppUtils.equalsNullSafe(existing.notes, notes)) {
                    // The lowest matching index wins when several entries match.
                    return i;
                }
            } catch (Exception e) {
                AppUtils.logError(context, "SolarReturnChooser", "Exception checking for existing SR chart", " Error:" + AppUtils.stackTraceToString(e), null);
            }
        }
        return -1;
    }

    /**
     * Handles SolarReturnChartTask replies. Only code 103 with a non-empty reply is processed.
     * Status 0 carries the chart. The id is the first key of value.value, and that entry holds
     * chart_json, chart_image and updated_seconds. For example,
     * {"status":0,"value":{"value":{"k1":{...}}}} gives the id "k1". Other statuses lead to a
     * prompt, a reset, a dialog or an error. On most errors a new chart is deleted locally, while
     * a stale listed chart is kept.
     */
    private boolean handleChartResponse(Message msg) {
        int requestCode = 0;
        String response = "";
        String params;
        try {
            // If reading the bundle fails, requestCode stays 0 and response stays "", so the
            // parsing block below is skipped after the error has been shown.
            requestCode = msg.getData().getInt("httpRequest");
            response = msg.getData().getString("httpResponse");
            params = msg.getData().getString("TPParams");
        } catch (Exception e) {
            AppUtils.logError(context, "SolarReturnChooser", "Exception parsing return http header", " Error:" + AppUtils.stackTraceToString(e), null);
            showErrorAndPop(context.getResources().getString(R.string.chart_response_error));
            params = "";
        }
        if (response != null && !response.equals("") && requestCode == 103) {
            try {
                JSONObject json = new JSONObject(response);
                int status = json.getInt("status");
                if (status == 0) {
                    try {
                        AppUtils.updateSyncState(context, json.optInt("subscription_level", 0));
                        JSONObject values = json.getJSONObject("value").getJSONObject("value");
                        // Only the first key is used. With several keys in the object, the rest
                        // are ignored.
                        String newChartId = String.valueOf(values.names().get(0));
                        JSONObject chartData = values.getJSONObject(newChartId);
                        String chartJson = chartData.getString("chart_json");
                        String chartImage = chartData.getString("chart_image");
                        // chart_json is read here as text, so a JSON null shows up as the string
                        // "null". The image has to be non-blank.
                        if (!chartImage.trim().equals("") && !chartJson.equals("null")) {
                            selectedChart.chartTimeStamp = chartData.getLong("updated_seconds");
                            // Runs while selectedChart still has its previous id, so the local
                            // data removed belongs to the old record. The id is replaced on the
                            // next line.
                            AppUtils.deleteOneChartInfo(context, selectedChart, true);
                            selectedChart.chartId = newChartId;
                            // The image is stored under the new id, and the value returned is kept
                            // as chartGraphId.
                            selectedChart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), chartImage, selectedChart.chartId);
                            selectedChart.invalidated = false;
                            selectedChart.settingsUpdated = false;
                            // Only the "base" object of chart_json is stored as the chart's json,
                            // and clearing both flags marks the chart current.
                            selectedChart.json = chartData.getJSONObject("chart_json").getJSONObject("base").toString();
                            chartStore.replaceGeneralChart(selectedChart);
                            if (selectedChart.json != null) {
                                // Interpretations load on a separate thread, so openChartDetail
                                // runs without waiting for them.
                                new Thread(new InterpretationLoader(context, "solar return", selectedChart)).start();
                            }
                            openChartDetail();
                            return true;
                        }
                        // Reached when chart_image is blank or chart_json is null.
                        AppUtils.logError(context, "SolarReturnChooser", "Bad response received", " for params:" + params + " Result: " + response, null);
                        showErrorAndPop(context.getResources().getString(R.string.chart_response_error));
                        return true;
                    } catch (Exception e) {
                        AppUtils.logError(context, "SolarReturnChooser", "Exception parsing results", " for params:" + params + " Error:" + AppUtils.stackTraceToString(e), response);
                        showErrorAndPop(e.getMessage());
                        // Only a chart that was not being refreshed is deleted. A new chart that
                        // failed is dropped, while an existing invalidated or settingsUpdated
                        // chart stays in the store.
                        if (!selectedChart.invalidated && !selectedChart.settingsUpdated) {
                            chartStore.deleteChart(selectedChart);
                        }
                        return true;
                    }
                }
                // Status 21 while unlocked sets the sync state to level 0 before promptPurchase
                // runs, because promptPurchase branches on the subscription flag. Status 21 while
                // locked falls through to the error branch below.
                if (status == 21 && sharedData.persistence.hasActiveCloudSubscription) {
                    AppUtils.updateSyncState(context, 0);
                    promptPurchase();
                    return true;
                }
                // Status 21 reaches this branch only without a subscription, because the
                // subscribed case returned above.
                if (status == 1 || status == 7 || status == 21) {
                    AppUtils.logError(context, "SolarReturnChooser", "Response error", status + " from cloud for params: " + params + " Result: " + response, null);
                    AppUtils.showToast(context.getResources().getString(R.string.chart_response_error));
                    if (!selectedChart.invalidated && !selectedChart.settingsUpdated) {
                        chartStore.deleteChart(selectedChart);
                    }
                    return true;
                }
                if (status == 8 || status == 9 || status == 12) {
                    UserDataResetter resetter = new UserDataResetter(context);
                    resetter.resetUserData(true);
                    return true;
                }
                if (status == 23) {
                    AppUtils.showConfirmDialog(context);
                    return true;
                }
                // The chart limit only produces a toast. The screen stays open and nothing is
                // deleted.
                if (status == 27) {
                    AppUtils.showToast(context.getResources().getString(R.string.chart_limit_exceeded));
                    return true;
                }
                try {
                    // Catches every remaining status: the error is logged, the screen closes, and
                    // a new chart is removed.
                    AppUtils.logError(context, "SolarReturnChooser", "Error parsing cloud results", status + " from cloud for params: " + params, null);
                    showErrorAndPop(context.getResources().getString(R.string.cloud_status_error));
                    if (!selectedChart.invalidated && !selectedChart.settingsUpdated) {
                        chartStore.deleteChart(selectedChart);
                    }
                    return true;
                } catch (Exception ignored) {
                    return true;
                }
            } catch (Exception e) {
                AppUtils.logError(context, "SolarReturnChooser", "Exception parsing results", " for params:" + params + " Error:" + AppUtils.stackTraceToString(e), null);
                showErrorAndPop(e.getMessage());
                // selectedChart is checked for null because the static field can be cleared by
                // deleteChart while a fetch is still running.
                if (selectedChart != null && !selectedChart.invalidated && !selectedChart.settingsUpdated) {
                    chartStore.deleteChart(selectedChart);
                }
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 102 comes from YearPickerDialog with the chart inputs; a missing year becomes 0. 119
        // comes from PurchasesPopup and follows the same steps as onPurchaseResult.
        if (requestCode == 102) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                // Decides in promptPurchase between buying this chart directly and showing
                // PurchasesPopup.
                buySingleChartOnly = data.getBooleanExtra("buySingleChartOnly", false);
                year = data.getIntExtra("year", 0);
                country = data.getStringExtra("currentCountry");
                state = data.getStringExtra("currentState");
                city = data.getStringExtra("currentCity");
                notes = data.getStringExtra("notes");
                refreshChart();
            }
        } else if (requestCode == 119) {
            if (resultCode == AppCompatActivity.RESULT_OK && data != null) {
                // The order fields come from the popup's Intent extras instead of a Message
                // bundle. The branches that follow match onPurchaseResult line for line.
                purchaseOrderSkuName = data.getStringExtra("purchaseOrderSkuName");
                purchaseOrderId = data.getStringExtra("purchaseOrderId");
                purchaseOrderToken = data.getStringExtra("purchaseOrderToken");
                purchaseOrderPackageName = data.getStringExtra("purchaseOrderPackageName");

                if (sharedData.persistence.hasActiveCloudSubscription) {
                    if (selectedChart.chartId != null) {
                        if (selectedChart.invalidated || selectedChart.settingsUpdated) {
                            SolarReturnChartTask task = new SolarReturnChartTask(context, selectedChart, fetchChartHandler, 103, true, selectedChart.chartId, null,null,null,null);
                            task.execute();
                        } else {
                            openChartDetail();
                        }
                    } else {
                        fetchChartFromCloud();
                    }
                } else {
                    if (selectedChart.chartId != null) {
                        selectedChart.purchased = true;
                        selectedChart.purchaseJson = AppUtils.buildPurchaseJson(purchaseOrderId,purchaseOrderToken,purchaseOrderPackageName,purchaseOrderSkuName).toString();
                        chartStore.replaceGeneralChart(selectedChart);
                        if (selectedChart.invalidated || selectedChart.settingsUpdated) {
                            SolarReturnChartTask task = new SolarReturnChartTask(context, selectedChart, fetchChartHandler, 103, true, selectedChart.chartId,purchaseOrderId,purchaseOrderToken,purchaseOrderPackageName,purchaseOrderSkuName);
                            task.execute();
                        } else {
                            FlagChartPurchasedAsync apiCall = new FlagChartPurchasedAsync(context, selectedChart, purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName);
                            apiCall.start();
                            openChartDetail();
                        }
                    } else {
                        // A new chart is only marked purchased in memory here. handleChartResponse
                        // stores it after a successful fetch.
                        selectedChart.purchased = true;
                        selectedChart.purchaseJson = AppUtils.buildPurchaseJson(purchaseOrderId,purchaseOrderToken,purchaseOrderPackageName,purchaseOrderSkuName).toString();
                        fetchChartFromCloud();
                    }
                }
            }
        } else {
            // Any other request code is only logged.
            AppUtils.logError(context, "SolarReturnChooser", "onActivityResult error", Integer.toString(requestCode), null);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The host has to implement ResultListener. Otherwise attaching fails with a
        // ClassCastException that names the context.
        super.onAttach(context);

            try {
                callbacks = (ResultListener) context;
            } catch (ClassCastException e) {
                throw new ClassCastException(context + " must implement onFragmentReturn");
            }

    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {

        // Sets up the chart list screen. The base chart comes from the "chartId" argument, and the
        // static lists are rebuilt from the store. If there are no solar return charts yet, the
        // year picker opens right away.
        View rootView = inflater.inflate(R.layout.list_manager, container, false);
        context = getActivity();
        sharedData = SharedData.getInstance();
        if (context != null) {
            chartStore = ChartsDBHelper.getInstance(context);
        }
        // The status bar gets the theme colour and the layout extends under it. The toolbar and
        // list therefore get a top margin equal to the status bar height further down.
        requireActivity().getWindow().setStatusBarColor(ContextCompat.getColor(requireContext(),R.color.tp_midnight_blue));
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(
                requireActivity().getWindow().getDecorView().getWindowSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // popBackStack is asynchronous, so the code below still runs with a null chartId after
        // this pop.
        if (getArguments() == null) {   // Should not happen
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ignored) {}
        } else {
            //noinspection ConstantConditions
            chartId = getArguments().getString("chartId");
            callerId = getArguments().getString("callerId");  // This determines what should be displayed as the heading
            barText = getArguments().getString("barText");
        }

        // When no stored chart matches, the screen pops and the static lists are not rebuilt.
        chart = chartStore.getGeneralChart(chartId);
        if (chart == null) {
            try {
                requireActivity().getSupportFragmentManager().popBackStack();
            } catch (Exception ignored) {}

        } else {
            callbacks.onResult("individualChart",callerId);
            // Rebuilt on every view creation, so this list reflects the store at that moment.
            charts = chartStore.getAssociatedPremiumCharts(chart,"solar return");
            if (charts.isEmpty()) {   // No solar return charts yet - ask for a new one
                showNewChartDialog();
            }

            defaultTitle = requireContext().getResources().getString(R.string.solar_return_title);
            // Filled in the same order as charts, which keeps the row index equal to the chart
            // index.
            chartItems = new ArrayList();
            for (int i= 0; i<charts.size(); i++) {
                ChartStructure convert = (ChartStructure)charts.get(i);
                // Download missing chart details unless a restore is in progress
                if (!(convert.json!=null && !convert.json.equals("null"))  &&
                      ((sharedData.chartRestoreQueueSize.get()) <= 0) &&
                        AppUtils.isNetworkConnected(context)) {
                    Thread loadDetailThread = new Thread(new ChartDownloadTask(context, convert.chartId));
                    loadDetailThread.start();
                }
                chartItems.add(toChartItem(convert));
            }
        }

        recyclerView = rootView.findViewById(R.id.list_manager_recycler_view);
        setupRecyclerView();
        // These click handlers go through named methods, so each button has a single entry point.
        rootView.findViewById(R.id.back_button).setOnClickListener(v -> SolarReturnChooserFragment.this.onBackClicked(v));
        rootView.findViewById(R.id.info_button).setOnClickListener(v -> SolarReturnChooserFragment.this.onHelpClicked(v));
        rootView.findViewById(R.id.add_chart_button).setOnClickListener(v -> SolarReturnChooserFragment.this.onAddClicked(v));
        // Pushes the toolbar and the list below the status bar, because the window layout flags
        // above let content draw underneath it.
        int statusBarHeight = AppUtils.getStatusBarHeight(requireActivity());
        RelativeLayout.LayoutParams topToolbarParams = (RelativeLayout.LayoutParams) rootView.findViewById(R.id.top_toolbar).getLayoutParams();
        topToolbarParams.topMargin = statusBarHeight;
        LinearLayoutCompat.LayoutParams recyclerViewLayoutParams = (LinearLayoutCompat.LayoutParams) recyclerView.getLayoutParams();
        recyclerViewLayoutParams.topMargin = statusBarHeight;

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the current values back into the arguments bundle, so a recreated view reads the
        // same chart, caller and title.
        try {
            if (getArguments()!= null) {
                getArguments().putString("callerId", callerId);
                getArguments().putString("barText", barText);
                getArguments().putString("chartId", chartId);
                getArguments().putInt("year", year);
            }
        } catch(Exception ignored) {}
    }

    /**
     * Builds a row label from the notes, or from defaultTitle followed directly by the year with
     * no separator. For example, a title T with year 2024 gives "T2024".
     */
    private ChartItem toChartItem(ChartStructure chartModel) {
        ChartItem out = new ChartItem();
        out.id = chartModel.chartId;
        if (chartModel.notes !=null && !chartModel.notes.isEmpty()) {
            out.name = chartModel.notes;
        } else {
            out.name = defaultTitle + chartModel.transitYear;
        }
        out.possiblyDeleting = false;
        out.purchased = chartModel.purchased;
        return out;
    }

    private void onChartSelected(int position) {
        // The range is checked against chartItems but charts is indexed. Both lists have the same
        // length because every removal is done in both.
        if (position >= 0 && position < chartItems.size()) {
            // Uses the stored record rather than the list entry, so the flags are as the store
            // holds them now.
            selectedChart = chartStore.getGeneralChart(((ChartStructure) charts.get(position)).chartId);
            if (selectedChart == null) {
                AppUtils.showToast(context.getResources().getString(R.string.solar_return_chart_problem));
                try {
                    requireActivity().getSupportFragmentManager().popBackStackImmediate();
                } catch (Exception ignored) {
                }
            } else {
                // Keeps year in step with the opened chart so onPause stores it.
                year = selectedChart.transitYear;
                // Unlike refreshChart, a chart with no usable json gets a tp_answer_missing
                // message here instead of no response.
                if (selectedChart.json != null && !selectedChart.json.equals("null")) {
                    if (selectedChart.invalidated || selectedChart.settingsUpdated) {
                        if (AppUtils.isNetworkConnected(context)) {
                            if (selectedChart.purchased || sharedData.persistence.hasActiveCloudSubscription) {
                                SolarReturnChartTask task = new SolarReturnChartTask(context, selectedChart, fetchChartHandler, 103, true, selectedChart.chartId,null,null,null,null);
                                task.execute();
                            } else {
                                if (selectedChart.json != null && !selectedChart.json.equals("null")) {
                                    // Run a purchase flow, and then via onPurchaseResult, we retry this fetch - making sure to flag an upgrade properly.
                                    promptPurchase();
                                }
                            }
                        } else {
                            if (selectedChart.settingsUpdated && (selectedChart.purchased || sharedData.persistence.hasActiveCloudSubscription)) {
                                openChartDetail();
                            }
                        }
                    } else {
                        if (selectedChart.purchased || sharedData.persistence.hasActiveCloudSubscription) {
                            openChartDetail();
                        } else {
                            // An unbought, current chart with json always leads to the purchase
                            // flow.
                            promptPurchase();
                        }
                    }
                } else {
                    AppUtils.showToast(context.getResources().getString(R.string.tp_answer_missing));
                }
            }

        } else {
            // Position out of range - go back
            requireActivity().getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Offline, it shows an error and leaves the screen. With a subscription it fetches directly. A
     * purchase can only start once chartRestoreState is ready. The direct route reports to
     * purchaseHandler and from there to onPurchaseResult. The popup is not cancellable and reports
     * to onActivityResult with code 119.
     */
    private void promptPurchase() {
        if (AppUtils.isNetworkConnected(context)) {
            if (sharedData.persistence.hasActiveCloudSubscription) {
                fetchChartFromCloud();
            } else {
                if (sharedData.chartRestoreState.isReady()) {
                    if (buySingleChartOnly) {
                        // The local variable shares the field's name. this.purchaseHandler is the
                        // Message handler that receives the outcome.
                        PurchaseHandler purchaseHandler = new PurchaseHandler(context, "com.calranex.timepassages.solar_return_chart.1", this.purchaseHandler);
                        purchaseHandler.startPurchase();
                    } else {
                        PurchasesPopup popup = new PurchasesPopup();
                        Bundle popupArgs = new Bundle();
                        popupArgs.putString("purchaseOrderSkuName", "com.calranex.timepassages.solar_return_chart.1");
                        popup.setCancelable(false);
                        popup.setArguments(popupArgs);
                        popup.setTargetFragment(SolarReturnChooserFragment.this, 119);
                        popup.show(requireActivity().getSupportFragmentManager(), "dialog");
                    }
                } else {   // Can't purchase until the queue is cleared
                    AppUtils.showToast(context.getResources().getString(R.string.queue_has_items));
                }
            }
        } else {
            showErrorAndPop(context.getResources().getString(R.string.cannot_sync_chart_off_line));
        }
    }

    /**
     * Starts a new, unsaved chart from the picker values and the base chart. Null place inputs
     * leave those fields at ChartStructure's defaults, and null notes become "". This requires
     * chart to be loaded, since its chartId is copied.
     */
    private void createChartFromInputs() {
        selectedChart = new ChartStructure();
        selectedChart.chartType = "solar return";
        selectedChart.natalChartId1 = chart.chartId;  // The chart we are acting on behalf of
        selectedChart.transitYear = year;
        if (country != null) {
            selectedChart.currentCountry = country;
        }
        if (state != null) {
            selectedChart.currentState = state;
        }
        if (city != null) {
            selectedChart.currentCity = city;
        }
        if (notes != null) {
            selectedChart.notes = notes;
        }  else {
            selectedChart.notes = "";
        }
    }

    /**
     * Static so the adapter can call it without the fragment. A placeholder is removed only from
     * the store and both lists. A real chart needs usable json and a network connection. It loses
     * its orphan placeholders and local data, leaves both lists, and is then deleted on the server
     * with request code 18. The row is gone before the server replies, and handleDeleteResponse
     * never puts it back.
     */
    public static void deleteChart(Context context, int indexInList) {
        // Positions outside the range, including the footer row at chartItems.size(), are ignored.
        if (indexInList >= 0 && indexInList < chartItems.size()) {
            ChartsDBHelper chartStore = ChartsDBHelper.getInstance(context);
            if (((ChartStructure)charts.get(indexInList)).placeHolder) {
                // Placeholder chart - only deleted locally
                chartStore.deleteChart((ChartStructure)charts.get(indexInList));
                // Both lists lose the same index, so rows and charts stay aligned.
                charts.remove(indexInList);
                chartItems.remove(indexInList);
                //noinspection DataFlowIssue
                recyclerView.getAdapter().notifyItemRemoved(indexInList);
            } else {
                // Clearing the shared selection here prevents a later reply from acting on a chart
                // that may be the one being deleted.
                SolarReturnChooserFragment.selectedChart = null;
                ChartStructure selectedChart = (ChartStructure)charts.get(indexInList);
                if (selectedChart.json != null && !selectedChart.json.equals("null")) {
                    if (AppUtils.isNetworkConnected(context)) {
                        chartStore.removeOrphanPlaceholders(selectedChart);
                        AppUtils.deleteOneChartInfo(context, selectedChart, false);
                        charts.remove(indexInList);
                        chartItems.remove(indexInList);
                        //noinspection DataFlowIssue
                        recyclerView.getAdapter().notifyItemRemoved(indexInList);
                        DeleteChartTask httpTask = new DeleteChartTask(context,selectedChart.chartId,httpHandler,18,false);
                        httpTask.execute();
                    } else {
                        // Not possible offline
                        AppUtils.showToast(context.getResources().getString(R.string.cannot_delete_chart_off_line));
                    }
                } else {
                    AppUtils.showToast(context.getResources().getString(R.string.tp_answer_missing));
                }
            }
        }
    }
    /**
     * Display model for one row. possiblyDeleting is set by a left swipe and makes bind show the
     * delete icon.
     */
    private static class ChartItem {
        String id;
        String name;
        boolean possiblyDeleting = false;
        boolean purchased = false;

        @NonNull
        @Override
        public String toString() {
            return "id:" + id + ", Name: " + name + " possiblyDeleting:" + possiblyDeleting + " purchased:" + purchased;
        }
    }

    /**
     * Connects the adapter to chartItems and routes its events back to this fragment. It also sets
     * up swipe handling, which only toggles a row's delete mode. Swipes are attached only if the
     * device is online when this runs.
     */
    private void setupRecyclerView() {
        recyclerView.setVisibility(View.VISIBLE);
        ChartAdapter adapter = new ChartAdapter();
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // Keeps up to 20 off-screen row views without rebinding.
        recyclerView.setItemViewCacheSize(20);

        recyclerView.setAdapter(adapter);

        adapter.setListener(new ChartAdapter.OnItemListener() {
            @Override
            public void onAddRequested() {
                showNewChartDialog();
            }

            @Override
            public void onItemSelected(int position) {
                SolarReturnChooserFragment.this.onChartSelected(position);
            }
        });

        adapter.setData(context, chartItems);
        OverScrollDecoratorHelper.setUpOverScroll(recyclerView, 0);

        // Swipe flags allow left and right, and drag flags are 0, so rows can't be moved.
        ItemTouchHelper.SimpleCallback helper = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) { // added for swipedeletes
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false; // no reordering
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int position = viewHolder.getAbsoluteAdapterPosition();
                // A left swipe sets delete mode and a right swipe clears it. Nothing is removed
                // until the delete icon is tapped, and the footer row ignores swipes.
                if (adapter.getItemViewType(position) == viewTypeItem) {
                    adapter.setItemSelected(position, direction == ItemTouchHelper.LEFT);
                }
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Paints under the swiped row. Swiping right shows green from the left edge, and
                // swiping left shows ruby from the right edge. The delete icon is centred
                // vertically.
                int position = viewHolder.getAbsoluteAdapterPosition();
                if (adapter.getItemViewType(position) != viewTypeItem) return;

                ColorDrawable background = new ColorDrawable(Color.GREEN);
                Drawable deleteIcon = ContextCompat.getDrawable(context, android.R.drawable.ic_delete);
                View itemView = viewHolder.itemView;
                try {
                    // Centres the icon vertically. For example, a row 100 high with a 24-high icon
                    // gives a margin of 38, so the icon spans top+38 to top+62.
                    int iconMargin = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
                    int iconTop = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
                    int iconBottom = iconTop + deleteIcon.getIntrinsicHeight();

                    if (dX > 0) {
                        background = new ColorDrawable(Color.GREEN);
                        int iconLeft = itemView.getLeft() + iconMargin;
                        deleteIcon.setBounds(iconLeft, iconTop, iconLeft + deleteIcon.getIntrinsicWidth(), iconBottom);
                        background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX, itemView.getBottom());
                    } else if (dX < 0) {
                        background = new ColorDrawable(ContextCompat.getColor(context, R.color.tp_ruby));
                        int iconRight = itemView.getRight() - iconMargin;
                        deleteIcon.setBounds(iconRight - deleteIcon.getIntrinsicWidth(), iconTop, iconRight, iconBottom);
                        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    } else {
                        // With no horizontal offset the background has empty bounds, so it paints
                        // nothing.
                        background.setBounds(0, 0, 0, 0);
                    }
                } catch (Exception e) {
                    AppUtils.logError(context, "SolarReturnChooser", "Exception calculating swipe dimensions", AppUtils.stackTraceToString(e), null);
                    // Returning here also skips super.onChildDraw, so the row is not moved for
                    // this frame.
                    return;
                }
                background.draw(c);
                deleteIcon.draw(c);
                // The superclass moves the row by dX after the background and icon are drawn
                // beneath it.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        // Whether the device is online is checked only once, at setup. Later changes in connection
        // don't add or remove swipe support.
        if (AppUtils.isNetworkConnected(context)) {
            new ItemTouchHelper(helper).attachToRecyclerView(recyclerView);
        }
    }

    /**
     * Shows every item of items plus one trailing add row, which sits at position items.size().
     * Chart rows open their chart when tapped. In delete mode the icon removes the row through the
     * static deleteChart.
     */
    private static class ChartAdapter extends RecyclerView.Adapter {
        private Context context;
        private SharedData sharedData;
        interface OnItemListener {
            void onAddRequested();
            void onItemSelected(int position);
        }

        private OnItemListener listener;

        /**
         * Clicks are dropped until a listener has been set.
         */
        private void onItemClicked(int position,View v) {
            if (listener != null) {
                listener.onItemSelected(position);
            }
        }

        class ChartViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final ImageButton menuButton;
            private final ImageView iconView;
            ChartViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.item_title);
                menuButton = itemView.findViewById(R.id.item_context_menu_button);
                iconView = itemView.findViewById(R.id.item_icon);
            }

            /**
             * Deletes at the holder's current position, then clears every delete flag. deleteChart
             * already notifies the removal.
             */
            private void onIconClick(View view) {
                ChartAdapter.this.deleteAt(getAbsoluteAdapterPosition());
                ChartAdapter.this.clearSelection();
            }
            /**
             * Taps clear any delete mode before the chart is opened.
             */
            private void onSelectClick(int position, View view) {
                ChartAdapter.this.clearSelection();
                listener.onItemSelected(position);
            }
            private void onMenuClick(int position, View view) {
                ChartAdapter.this.clearSelection();
                listener.onItemSelected(position);
            }

            /**
             * Holders are recycled, so both branches set every icon, colour and listener. This
             * stops a row from keeping another row's state. In delete mode the tinted delete icon
             * is clickable. Otherwise a lock icon appears only when the user has neither a
             * subscription nor a purchase of this chart.
             */
            public void bind(int position) {

                ChartItem item = ChartAdapter.this.items.get(position);
                titleView.setText(item.name);
                if (item.possiblyDeleting) {
                    menuButton.setBackgroundColor(ContextCompat.getColor(ChartAdapter.this.context, R.color.tp_midnight_blue));
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.ic_delete_24);
                    iconView.setColorFilter(ContextCompat.getColor(context, R.color.tp_ruby), android.graphics.PorterDuff.Mode.MULTIPLY);
                    iconView.setOnClickListener(this::onIconClick);
                    menuButton.setOnClickListener(v -> onSelectClick(getAbsoluteAdapterPosition(), v));
                } else {
                    if (sharedData.persistence.hasActiveCloudSubscription || ChartAdapter.this.items.get(position).purchased) {
                        iconView.setVisibility(View.INVISIBLE);
                    } else {
                        iconView.setImageResource(R.drawable.ic_baseline_lock_24);
                        iconView.setColorFilter(ContextCompat.getColor(context, R.color.tp_midnight_cyan), android.graphics.PorterDuff.Mode.MULTIPLY);
                        iconView.setVisibility(View.VISIBLE);
                    }
                    menuButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_arrow_forward_white_24dp));
                    menuButton.setBackgroundColor(ContextCompat.getColor(context, R.color.tp_midnight_blue));
                    // Removes the delete action a recycled holder may still have from delete mode.
                    iconView.setOnClickListener(null);
                    iconView.setClickable(false);
                    menuButton.setOnClickListener(v -> onMenuClick(getAbsoluteAdapterPosition(), v));
                }
            }
        }
        private List<ChartItem> items = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            // For example, with 3 items positions 0 to 2 are charts and position 3 is the add row.
            if (position == items.size()) return viewTypeFooter;
            return viewTypeItem;
        }

        @Override
        public int getItemCount() {
            // A null list gives an empty adapter, with no add row.
            if (items == null) return 0;
            // The extra count is the add row.
            return items.size() + 1;
        }

        public void clearSelection() {
            // Only flagged rows are reset and rebound, so unchanged rows are not redrawn.
            for (int i=0; i < items.size(); i++) {
                if (items.get(i).possiblyDeleting) {
                    items.get(i).possiblyDeleting = false;
                    notifyItemChanged(i);
                }
            }
        }

        public void deleteAt(int position) {
            // Goes through the static deleteChart, which updates the shared lists and notifies
            // this adapter.
            deleteChart(context, position);
        }

        public void setListener(OnItemListener listener) {
            this.listener = listener;
        }

        /**
         * Keeps the caller's list itself, not a copy, so the fragment's removals from chartItems
         * apply to these rows.
         */
        public void setData(Context context, ArrayList list) {
            this.items = list;
            this.context = context;
            this.sharedData = SharedData.getInstance();
        }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The add row binds itself in AddViewHolder, so it needs nothing here.
            if (holder.getItemViewType() == viewTypeFooter) return;

            final int pos = holder.getAbsoluteAdapterPosition();
            ChartViewHolder vh = (ChartViewHolder) holder;

            vh.bind(pos);

            // The position is read when the tap happens, so it stays correct after rows above have
            // been removed.
            vh.itemView.setOnClickListener(v -> ChartAdapter.this.onItemClicked(vh.getAbsoluteAdapterPosition(), v));
        }

        @NonNull
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == viewTypeFooter) {
                return new ChartAdapter.AddViewHolder(inflater.inflate(R.layout.item_add_old, parent, false));
            } else {
                return new ChartAdapter.ChartViewHolder(inflater.inflate(R.layout.item_chart_new, parent, false));
            }
        }


        /**
         * longPress carries the swipe direction: true for left sets delete mode and false clears
         * it.
         */
        public void setItemSelected(int adapterPosition, boolean longPress) {
            items.get(adapterPosition).possiblyDeleting = longPress;
            notifyItemChanged(adapterPosition);
        }
        /**
         * The trailing add row. It shows the add instruction and a lock badge when there is no
         * subscription, and its tap reaches onAddRequested.
         */
        class AddViewHolder extends RecyclerView.ViewHolder {
            AddViewHolder(View addItemView) {
                super(addItemView);

                RelativeLayout addButton = addItemView.findViewById(R.id.menu_item);
                TextView addButtonView = addItemView.findViewById(R.id.menu_item_button_text);
                addButtonView.setText(R.string.transit_chart_add_instructions);
                addButton.setOnClickListener(this::onAddClick);
                ImageView lockImage = addItemView.findViewById(R.id.menuBadge);
                // The lock badge follows the subscription at the time the footer row is created.
                if (SharedData.getInstance().persistence.hasActiveCloudSubscription) {
                    lockImage.setVisibility(View.GONE);
                } else {
                    lockImage.setVisibility(View.VISIBLE);
                }
            }

            private void onAddClick(View view) {
                // The listener is set in setupRecyclerView before this row can be bound, so no
                // null check is made.
                ChartAdapter.this.listener.onAddRequested();
            }
        }
    }
}
