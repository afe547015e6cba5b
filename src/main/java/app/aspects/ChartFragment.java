/*
 * Shows a start screen for one kind of chart derived from a stored chart: transit, progression or
 * solar arc, solar return, or composite and relationship. It collects input in a dialog, settles
 * payment or subscription, asks the cloud for the chart and opens the details screen. onCreateView
 * loads the stored chart named in the arguments and wires the bar to an input dialog. The dialog's
 * result reaches onActivityResult, which copies the input into fields, builds `chart` and calls
 * startChartPurchase. That method either fetches straight away or first takes a purchase whose
 * result reaches singleChartHandler or onActivityResult. fetchChart then starts a cloud task whose
 * reply arrives on chartHandler or purchaseHandler, which save the chart and call
 * showChartFragment.
 */
package app.aspects;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.chart.ChartDetailsFragment;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.InterpretationLoader;
import app.chart2.ResultListener;
import app.chart2.SolarReturnChartTask;
import app.chart2.TransitChartTask;

import app.billing.PurchaseHandler;
import app.billing.PurchasesPopup;

import app.model.ChartStructure;

import app.onboarding.UserDataResetter;

import org.json.JSONObject;

public class ChartFragment extends Fragment {
    /**
     * Tag passed to every AppUtils.logError call in this class.
     */
    private final String logTag = "NoChartsYet";
    /**
     * Shared singleton read for the subscription flag and the restore-state check; it is never
     * written here.
     */
    private final SharedData sharedData = SharedData.getInstance();

    /**
     * The chart being requested. It is null until an input dialog returns and a build method
     * creates it; the reply handlers and the purchase paths then fill in its server id, image,
     * JSON and purchase data.
     */
    private ChartStructure chart;
    /**
     * Stored chart loaded from the "chartId" argument; its id becomes natalChartId1 of the new
     * chart. It is null when there are no arguments or the id is not found, and then onCreateView
     * skips all type-specific setup.
     */
    private ChartStructure existingChart;
    /**
     * Chart kind from the arguments. The progression dialog result (request 17) can overwrite it.
     * It selects the SKU, the cloud task, the info text and the fragment tag.
     */
    private String chartType;
    private String chartId;
    private String callerId;
    /**
     * Set to the host activity in onCreateView; the handlers and dialogs use it afterwards, so
     * they depend on the view having been created.
     */
    private Context context;
    private ChartsDBHelper chartRepository;
    private RelativeLayout barLayout;
    private ResultListener listener;
    /**
     * Passed to the details fragment and shown in the bar title. onCreateView replaces the
     * argument value with a type-specific string when the type is recognised.
     */
    private String barText;

    /**
     * Starts empty, but getStringExtra can later set it to null; the build methods turn null back
     * into "".
     */
    private String notes = "";
    /**
     * Date and time fields filled from dialog results, each 0 when its extra is missing. The solar
     * return path uses only year.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private String productSku;
    /**
     * Order details from a completed purchase, null until one arrives; fetchChart sends them to
     * the task only for non-subscribers.
     */
    private String purchaseOrderId;
    private String purchaseOrderToken;
    private String purchaseOrderSkuName;
    private String purchaseOrderPackageName;
    /**
     * Read from the dialog extra "buySingleChartOnly". When true, startChartPurchase goes straight
     * to PurchaseHandler and skips the purchases popup.
     */
    private boolean singleChartOnly = false;
    /**
     * Location picked in the year dialog; each value is copied into the chart only when not null.
     */
    private String currentCountry;
    private String currentState;
    private String currentCity;

    /**
     * Replaces `chart` with a new solar return request linked to existingChart. Of the date fields
     * only year is set, and the location fields are copied when present. existingChart must be
     * non-null here.
     */
    private void buildSolarReturnChart(){
        chart = new ChartStructure();
        chart.chartType = "solar return";
        chart.natalChartId1 = existingChart.chartId;
        chart.transitYear = year;

        // The null checks leave ChartStructure's own default in place when the dialog did not
        // supply a value.
        if (currentCountry != null){
            chart.currentCountry = currentCountry;
        }
        if (currentState != null){
            chart.currentState = currentState;
        }
        if (currentCity != null){
            chart.currentCity = currentCity;
        }

        if (notes != null){
            chart.notes = notes;
        } else {
            chart.notes = "";
        }
    }


    /**
     * Replaces `chart` with a new request of the given type linked to existingChart, copying all
     * five date fields and the notes. No location is set on this path.
     */
    private void buildChart(String type){
        chart = new ChartStructure();
        chart.chartType = type;
        chart.natalChartId1 = existingChart.chartId;
        chart.transitYear = year;
        chart.transitMonth = month;
        chart.transitDay = day;
        chart.transitHour = hour;
        chart.transitMinute = minute;

        if (notes != null){
            chart.notes = notes;
        } else {
            chart.notes = "";
        }
    }

    /**
     * Receives replies from TransitChartTask. The message bundle carries the request code, the raw
     * response and the request params. Status 0 means success and leads to the chart being saved
     * and shown; any other status is handled by the branches below and ends processing. The
     * callback always returns true, marking the message as handled.
     */
    private final Handler chartHandler = new Handler(message -> {
        String httpResponse = "";
        int httpRequest = 0;
        String tpParams = "";

        // If reading the bundle throws, the screen is popped, and with httpResponse still "" the
        // check below then returns.
        try {
            httpRequest = message.getData().getInt("httpRequest");
            httpResponse = message.getData().getString("httpResponse");
            tpParams = message.getData().getString("TPParams");
        }
        catch (Exception e)
        {
            AppUtils.logError(context, logTag, "Exception parsing return http header", " Error:" +
                    AppUtils.stackTraceToString(e), null);
            showErrorAndGoBack(context.getResources().getString(R.string.error_msg));
        }

        // Missing or empty responses are dropped without any message.
        if ((httpResponse == null) || httpResponse.equals("")) { return true; }

        // Only replies tagged 33 are processed, which is the code fetchChart passes to
        // TransitChartTask.
        if (httpRequest == 33)
        {
            JSONObject httpResponseJSON;
            try {
                httpResponseJSON = new JSONObject(httpResponse);
                int serverStatusCode = httpResponseJSON.getInt("status");
                // a non-zero status is an error reported by the cloud
                if (serverStatusCode != 0){

                    // Statuses 1 and 7 log and show a toast but keep the user on this screen.
                    if ((serverStatusCode == 1) ||
                        (serverStatusCode == 7)){
                        AppUtils.logError(context, logTag, "Response error", serverStatusCode
                                + " from cloud for params: " + tpParams
                                + " Result: " + httpResponse, null);
                        AppUtils.showToast(context.getResources().getString(R.string.error_msg));
                    }
                    else if ((serverStatusCode == 8) ||
                        (serverStatusCode == 9) ||
                        (serverStatusCode == 12)){
                        // Statuses 8, 9 and 12 reset the user data with the flag true and stop
                        // here.
                        UserDataResetter userReset = new UserDataResetter(context);
                        userReset.resetUserData(true);
                        return true;
                    }
                    else if (serverStatusCode == 21){
                        // Status 21 for a subscriber resets sync state to 0, which ends the
                        // subscription, and runs startChartPurchase, which then asks for a purchase.
                        if (sharedData.persistence.hasActiveCloudSubscription){
                            AppUtils.updateSyncState(context, 0);
                            startChartPurchase();
                        }
                        else {
                            AppUtils.logError(context, logTag, "Response error", serverStatusCode
                                    + " from cloud for params: " + tpParams
                                    + " Result: " + httpResponse, null);
                            AppUtils.showToast(context.getResources().getString(R.string.error_msg));
                        }
                    }
                    else if (serverStatusCode == 23){
                        // Status 23 only opens the confirm dialog; nothing is logged.
                        AppUtils.showConfirmDialog(context);
                    }
                    else if (serverStatusCode == 27){
                        AppUtils.showToast(context.getResources().getString(R.string.client_cloud_chart_limit_reached_msg));
                    }
                    else {
                        // Any other non-zero status logs and pops back; an exception while doing
                        // so is swallowed.
                        try {
                            AppUtils.logError(context, logTag, "Error parsing cloud results",
                                    serverStatusCode + " from cloud for params: " + tpParams, null);
                            showErrorAndGoBack(context.getResources().getString(R.string.error_parsing_results));
                        }
                        catch (Exception ignored) {}
                    }

                    // Every non-zero status ends here, so `chart` is left untouched.
                    return true;
                }
            }
            catch (Exception e)
            {
                // Reached when the body is not valid JSON or has no integer "status"; the
                // exception message becomes the toast text.
                AppUtils.logError(context, logTag, "Exception parsing results", " for params:" +
                        tpParams  + " Error:" + AppUtils.stackTraceToString(e), null);
                showErrorAndGoBack(e.getMessage());
                return true;
            }

            try {
                // The subscription level (0 when absent) is written to the sync state before the
                // chart is parsed, so it is stored even if the parsing below fails.
                int subscriptionLevel = httpResponseJSON.optInt("subscription_level", 0);
                AppUtils.updateSyncState(context, subscriptionLevel);

                String chartImage = (httpResponseJSON.getJSONObject("value")).getString("chart_image");
                String chartJson = httpResponseJSON.getJSONObject("value").getString("chart_json");

                // Proceeds only with a non-blank image and a chart_json that is not the text
                // "null". For example, an image of " " takes the else branch, which logs and pops
                // back.
                if ((!chartImage.trim().equals("")) && (!chartJson.equals("null"))){
                    // The server's timestamp and new id replace the request values. The Base64
                    // image is then saved under that id, and the returned graph id is kept.
                    chart.chartTimeStamp = httpResponseJSON.getJSONObject("value").getLong("updated_seconds");
                    chart.chartId = httpResponseJSON.getJSONObject("value").getString("new_chart_id");
                    chart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), chartImage, chart.chartId);
                    chart.invalidated = false;
                    chart.settingsUpdated = false;
                    // Called with the id and graph id already set but before json is filled in and
                    // before the chart is stored.
                    AppUtils.addRelatedCharts(context, chart);

                    chart.placeHolder = false;
                    // Only the "base" object of chart_json is kept, as a string. If chart_json is
                    // not an object, getJSONObject throws and the catch below handles it.
                    chart.json = httpResponseJSON.getJSONObject("value").getJSONObject("chart_json").getJSONObject("base").toString();
                    // The chart is stored before the details fragment opens, because that fragment
                    // receives only chart.chartId.
                    chartRepository.replaceGeneralChart(chart);

                    if (chart.json != null){
                        // The interpretation loader runs on a plain background thread, asking for
                        // the texts of this chart's type.
                        new Thread(new InterpretationLoader(context, chartType, chart)).start();}

                    // Opens the details screen for the saved chart.
                    showChartFragment();
                }
                else {
                    AppUtils.logError(context, logTag, "Bad response received",
                            " for params:" + tpParams  + " Result: " + httpResponse, null);
                    showErrorAndGoBack(context.getResources().getString(R.string.error_msg));
                }
            }
            catch (Exception e)
            {
                // The first attempt logs the raw response as the extra argument. If logging or
                // popping back throws, it is logged again without the response.
                try {
                    AppUtils.logError(context, logTag, "Exception parsing results", " for params:" +
                            tpParams  + " Error:" + AppUtils.stackTraceToString(e), httpResponse);
                    showErrorAndGoBack(e.getMessage());
                }
                catch (Exception e2) {
                    AppUtils.logError(context, logTag, "Exception parsing results", " for params:" +
                            tpParams  + " Error:" + AppUtils.stackTraceToString(e2), null);
                    showErrorAndGoBack(e2.getMessage());
                }
            }
        }

        return true;
    });

    /**
     * Receives replies from SolarReturnChartTask, tagged 103. The status handling matches
     * chartHandler. On success the chart sits one level deeper, in value.value, as an object keyed
     * by the new chart id.
     */
    private final Handler purchaseHandler = new Handler(message -> {
        String httpResponse = "";
        int httpRequest = 0;
        String tpParams = "";

        try {
            httpRequest = message.getData().getInt("httpRequest");
            httpResponse = message.getData().getString("httpResponse");
            tpParams = message.getData().getString("TPParams");
        }
        catch (Exception e)
        {
            AppUtils.logError(context, logTag, "Exception parsing return http header", " Error:" +
                    AppUtils.stackTraceToString(e), null);
            showErrorAndGoBack(context.getResources().getString(R.string.error_msg));
        }

        if ((httpResponse == null) || httpResponse.equals("")) { return true; }

        if (httpRequest == 103)
        {
            JSONObject httpResponseJSON;
            try {
                httpResponseJSON = new JSONObject(httpResponse);
                int serverStatusCode = httpResponseJSON.getInt("status");
                // a non-zero status is an error reported by the cloud
                if (serverStatusCode != 0){

                    if ((serverStatusCode == 1) ||
                            (serverStatusCode == 7)){
                        AppUtils.logError(context, logTag, "Response error", serverStatusCode
                                + " from cloud for params: " + tpParams
                                + " Result: " + httpResponse, null);
                        AppUtils.showToast(context.getResources().getString(R.string.error_msg));
                    }
                    else if ((serverStatusCode == 8) ||
                            (serverStatusCode == 9) ||
                            (serverStatusCode == 12)){

                        UserDataResetter userReset = new UserDataResetter(context);
                        userReset.resetUserData(true);
                        return true;
                    }
                    else if (serverStatusCode == 21){

                        if (sharedData.persistence.hasActiveCloudSubscription){
                            AppUtils.updateSyncState(context, 0);
                            startChartPurchase();
                        }
                        else {
                            AppUtils.logError(context, logTag, "Response error", serverStatusCode
                                    + " from cloud for params: " + tpParams
                                    + " Result: " + httpResponse, null);

                            AppUtils.showToast(context.getResources().getString(R.string.error_msg));
                        }
                    }
                    else if (serverStatusCode == 23){
                        AppUtils.showConfirmDialog(context);
                    }
                    else if (serverStatusCode == 27){
                        AppUtils.showToast(context.getResources().getString(R.string.client_cloud_chart_limit_reached_msg));
                    }
                    else {
                        try {
                            AppUtils.logError(context, logTag, "Error parsing cloud results",
                                    serverStatusCode + " from cloud for params: " + tpParams, null);
                            showErrorAndGoBack(context.getResources().getString(R.string.error_parsing_results));
                        }
                        catch (Exception ignored) {}
                    }

                    return true;
                }
            }
            catch (Exception e)
            {
                AppUtils.logError(context, logTag, "Exception parsing results", " for params:" +
                        tpParams  + " Error:" + AppUtils.stackTraceToString(e), null);
                showErrorAndGoBack(e.getMessage());
                return true;
            }

            try {
                int subscriptionLevel = httpResponseJSON.optInt("subscription_level", 0);
                AppUtils.updateSyncState(context, subscriptionLevel);

                JSONObject valueJSON = httpResponseJSON.getJSONObject("value").getJSONObject("value");
                // Takes the first key as the chart id. For {"value":{"value":{"abc":{...}}}} the
                // id is "abc". An empty object makes names() return null, and the resulting
                // exception is caught below.
                String chartId = String.valueOf(valueJSON.names().get(0));
                JSONObject chartJSON = valueJSON.getJSONObject(chartId);
                String chartJson = chartJSON.getString("chart_json");
                String chartImage = chartJSON.getString("chart_image");
                if ((!chartImage.trim().equals("")) && (!chartJson.equals("null"))) {
                    chart.chartTimeStamp = chartJSON.getLong("updated_seconds");
                    chart.chartId = chartId;
                    // The image is saved under the key taken from the reply, which is also the
                    // stored chart id.
                    chart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), chartImage,
                            chart.chartId);
                    chart.invalidated = false;
                    chart.settingsUpdated = false;

                    chart.json = chartJSON.getJSONObject("chart_json").getJSONObject("base").toString();
                    chartRepository.replaceGeneralChart(chart);

                    if (chart.json != null){
                        // The interpretation loader is always given the type "solar return" here,
                        // not chartType.
                        new Thread(new InterpretationLoader(context,
                                    "solar return", chart)).start();}

                    showChartFragment();
                }
                else {
                    AppUtils.logError(context, logTag, "Bad response received",
                            " for params:" + tpParams  + " Result: " + httpResponse, null);
                    showErrorAndGoBack(context.getResources().getString(R.string.error_msg));
                }
            }
            catch (Exception e)
            {
                try {
                    AppUtils.logError(context, logTag, "Exception parsing results", " for params:" +
                            tpParams  + " Error:" + AppUtils.stackTraceToString(e), httpResponse);
                    showErrorAndGoBack(e.getMessage());
                }
                catch (Exception e2) {
                    AppUtils.logError(context, logTag, "Exception parsing results", " for params:" +
                            tpParams  + " Error:" + AppUtils.stackTraceToString(e2), null);
                    showErrorAndGoBack(e2.getMessage());
                }
            }
        }

        return true;
    });

    /**
     * Receives the result of a single-chart purchase. The int "httpResponse" is compared with
     * RESULT_OK; any other value, and any exception (including one thrown inside fetchChart), is
     * dropped without a message.
     */
    private final Handler singleChartHandler = new Handler(message -> {
        try	{
            int httpResponse = message.getData().getInt("httpResponse");

            if (httpResponse == Activity.RESULT_OK){
                purchaseOrderSkuName = message.getData().getString("purchaseOrderSkuName");
                purchaseOrderId = message.getData().getString("purchaseOrderId");
                purchaseOrderToken = message.getData().getString("purchaseOrderToken");
                purchaseOrderPackageName = message.getData().getString("purchaseOrderPackageName");

                // For a subscriber the order fields are still stored, but the chart is not marked
                // purchased. fetchChart then sends nulls in their place.
                if (!sharedData.persistence.hasActiveCloudSubscription){
                    chart.purchased = true;
                    chart.purchaseJson =
                            AppUtils.buildPurchaseJson(purchaseOrderId, purchaseOrderToken,
                                    purchaseOrderPackageName, purchaseOrderSkuName).toString();
                }
                // Requests the chart whether or not the order fields were attached to it.
                fetchChart();
            }
        }
        catch (Exception ignored) {}

        return true;
    });

    /**
     * Public no-argument constructor, which Android needs to recreate the fragment; all input
     * arrives through arguments.
     */
    public ChartFragment() {}

    /**
     * The click handlers below are bound as method references in onCreateView. Each info and title
     * handler opens the same showChartInfoDialog, whose text depends on chartType rather than on
     * which view was tapped.
     */
    private void onTransitInfoClick(View view){
        showChartInfoDialog();
    }

    private void onTransitTitleClick(View view){
        showChartInfoDialog();
    }

    private void onSolarArcTitleClick(View view){
        showChartInfoDialog();
    }

    private void onCompareClick(View view){
        showFirstComparisonDialog();
    }

    /**
     * Back is forwarded only while the fragment is attached, because requireActivity throws
     * otherwise.
     */
    private void onBackClick(View view) {
        if (getActivity() != null) {
            requireActivity().getOnBackPressedDispatcher().onBackPressed();}
    }

    private void onCompositeInfoClick(View view){
        showChartInfoDialog();
    }

    /**
     * The info bar reuses whatever listener onCreateView put on barLayout, so it opens the same
     * input dialog as tapping the bar itself.
     */
    private void onChartBarClick(View view){
        barLayout.performClick();
    }

    private void onTransitBarClick(View view){
        // 15 is both the target request code and the flag that makes showChartInputDialog build a
        // transit dialog.
        showChartInputDialog(15);
    }

    private void onProgressionInfoClick(View view) {
        showChartInfoDialog();
    }

    private void onProgressionTitleClick(View view) {
        showChartInfoDialog();
    }

    private void onProgressionBarClick(View view) {
        // 17 makes showChartInputDialog build a progression dialog and matches the request 17
        // branch of onActivityResult.
        showChartInputDialog(17);
    }

    private void onSolarReturnInfoClick(View view) {
        showChartInfoDialog();
    }

    private void onSolarReturnTitleClick(View view) {
        showChartInfoDialog();
    }

    private void onSolarReturnBarClick(View view) {
        showSolarReturnInputDialog();
    }

    private void onCompositeTitleClick(View view) {
        showChartInfoDialog();
    }

    /**
     * Opens the chart chooser with callerId "firstComparison" and the stored chart id; this
     * fragment does not handle any result from it.
     */
    private void showFirstComparisonDialog(){
        CompareCompositeChooserFragment2 chooser = new CompareCompositeChooserFragment2();
        Bundle args = new Bundle();
        args.putString("callerId", "firstComparison");
        args.putString("chartId", chartId);
        chooser.setArguments(args);
        chooser.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Opens the date and time dialog for transits or progressions. At 1000 or more stored charts
     * it shows the limit message and pops back instead. resultCode 15 gives a transit dialog, and
     * any other value gives a progression dialog; the same code is used as the target request
     * code.
     */
    private void showChartInputDialog(int resultCode){
        if (chartRepository.numberOfCharts() >= 1000L){
            showErrorAndGoBack(requireContext().getResources().getString(R.string.client_cloud_chart_limit_reached_msg));
            return;
        }

        FragmentManager mgr = requireActivity().getSupportFragmentManager();
        FragmentTransaction trns = mgr.beginTransaction();

        // An existing fragment tagged "dialog" is removed in its own committed transaction before
        // the new one is shown under the same tag.
        Fragment prev = mgr.findFragmentByTag("dialog");

        if (prev != null) {
            trns.remove(prev);
            trns.commit();
        }

        TransitDialog transitDialog = new TransitDialog();
        // The dialog's result returns to onActivityResult with resultCode as the request code.
        transitDialog.setTargetFragment(this, resultCode);
        Bundle transitArgs = new Bundle();

        if (resultCode == 15){
            transitArgs.putString("Title", getString(R.string.transit_chart_title));
            transitArgs.putString("chartType", "transit");
        }
        else {
            transitArgs.putString("Title", getString(R.string.progression_chart_title));
            transitArgs.putString("chartType", "progression");
        }

        transitDialog.setArguments(transitArgs);
        transitDialog.show(mgr, "dialog");
    }

    /**
     * Opens the year picker, whose result arrives as request 102. At the chart limit it only shows
     * a toast and stays on this screen, unlike showChartInputDialog.
     */
    private void showSolarReturnInputDialog(){
        if (chartRepository.numberOfCharts() >= 1000L){
            AppUtils.showToast(context.getResources().getString(R.string.client_cloud_chart_limit_reached_msg));
            return;
        }

        YearPickerDialog dialog = new YearPickerDialog();
        dialog.setTargetFragment(this, 102);
        dialog.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Starts the cloud request for `chart` after checking the network. Subscribers send null order
     * fields; everyone else sends the fields stored from the purchase. Each request adds 10 to the
     * usage count.
     */
    private void fetchChart(){
        if (!AppUtils.isNetworkConnected(requireContext())) {
            AppUtils.showToast(context.getResources().getString(R.string.network_not_available_msg));
            return;
        }

        switch (chartType){
            // Solar return replies go to purchaseHandler with code 103.
            case "solar return":
                AppUtils.addUsageCount(10);

                if (sharedData.persistence.hasActiveCloudSubscription){
                    new SolarReturnChartTask(context, chart, purchaseHandler,
                            103, false, null, null, null, null, null).execute();
                }
                else {
                    new SolarReturnChartTask(context, chart, purchaseHandler,
                            103, false, null, purchaseOrderId, purchaseOrderToken,
                            purchaseOrderPackageName, purchaseOrderSkuName).execute();
                }
                break;

            // These three types share TransitChartTask, which is given chartType, and their
            // replies go to chartHandler with code 33.
            case "solar arc":
            case "transit":
            case "progression":
                AppUtils.addUsageCount(10);

                if (sharedData.persistence.hasActiveCloudSubscription){
                    new TransitChartTask(context, chartType,false, chart,
                            chartHandler, 33, false, null,
                            null, null, null, null).execute();
                }
                else {
                new TransitChartTask(context, chartType,false, chart, chartHandler,
                        33, false, null, purchaseOrderId,
                        purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName).execute();}

                break;
            // Composite, relationship and unknown types have no request here, so they show an
            // error and pop back.
            default:
                showErrorAndGoBack(requireContext().getResources().getString(R.string.app_error_msg));
                break;
        }
    }

    /**
     * Shows the message and pops this screen off the back stack. Any failure to pop, such as when
     * the fragment is no longer attached, is swallowed.
     */
    private void showErrorAndGoBack(String msg){
        AppUtils.showToast(msg);

        try {
            requireActivity().getSupportFragmentManager().popBackStack();
        }
        catch (Exception ignored) {}
    }

    /**
     * Fills the info sheet's title and description from chartType. An unlisted type leaves the
     * bundle empty, but the sheet is still shown.
     */
    private void showChartInfoDialog(){
        InfoSheetFragment infoFragment = new InfoSheetFragment();
        Bundle infoBundle = new Bundle();

        switch (chartType){
            case "transit":
                infoBundle.putString("Title", context.getResources().getString(R.string.active_parameters_info_title));
                infoBundle.putString("description", context.getResources().getString(R.string.active_parameters_info_desc));
                break;
            case "solar return":
                infoBundle.putString("Title", context.getResources().getString(R.string.solar_return_chart_info_title));
                infoBundle.putString("description", context.getResources().getString(R.string.solar_return_chart_info_desc));
                break;
            case "solar arc":
            case "progression":
                infoBundle.putString("Title", context.getResources().getString(R.string.simultaneous_natal_charts_info_title));
                infoBundle.putString("description", context.getResources().getString(R.string.simultaneous_natal_charts_info_desc));
                break;
            case "composite":
            case "relationship":
                infoBundle.putString("Title", context.getResources().getString(R.string.compare_charts_info_title));
                infoBundle.putString("description", context.getResources().getString(R.string.compare_charts_info_desc));
                break;
        }
        infoFragment.setArguments(infoBundle);
        infoFragment.setCancelable(true);
        infoFragment.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Opens the details fragment for the saved chart, passing its id, barText, callerId and
     * chartType. A json that is null or the text "null" only shows a toast and leaves this screen
     * in place.
     */
    private void showChartFragment(){
        Fragment chartFragment;

        if (chart.json == null || chart.json.equals("null")){
            AppUtils.showToast(context.getResources().getString(R.string.incomplete_cloud_chart_msg));
            return;
        }

        chartFragment = ChartDetailsFragment.newInstance();
        Bundle bundle = new Bundle();
        bundle.putString("chartId", chart.chartId);
        bundle.putString("barText", barText);
        bundle.putString("callerId", callerId);
        bundle.putString("chartType", chartType);
        chartFragment.setArguments(bundle);

        String tag;
        // The back-stack tag groups "solar arc" with "progression", matching the shared dialog and
        // task.
        switch(chartType){
            case "transit":
                tag = "transit";
                break;
            case "solar arc":
            case "progression":
                tag = "progression";
                break;
            case "solar return":
                tag = "solar return";
                break;
            default:
                showErrorAndGoBack(requireContext().getResources().getString(R.string.app_error_msg));
                tag = "";
                break;
        }

        // After the details fragment starts, the host activity's loading overlay is hidden.
        AppUtils.startFragment(context, tag, chartFragment);
        ((RelativeLayout) requireActivity().findViewById(R.id.loadingLayout)).setVisibility(View.GONE);
    }

    /**
     * The checks run in this order: network, then the subscription (which skips billing and fetches
     * directly), then the restore-state check, then SKU selection. The purchase result arrives on
     * singleChartHandler, or through onActivityResult with code 119.
     */
    private void startChartPurchase(){
        if (!AppUtils.isNetworkConnected(context)) {
            showErrorAndGoBack(context.getResources().getString(R.string.no_internet_connection_msg));
            return;
        }

        if (sharedData.persistence.hasActiveCloudSubscription){
            fetchChart();
            return;
        }

        if (!sharedData.chartRestoreState.isReady()){
            AppUtils.showToast(context.getResources().getString(R.string.new_user_setup_not_complete));
            return;
        }

        // The SKU is derived again from chartType here, replacing the value onActivityResult set.
        switch (chartType) {
            case "solar return":
                productSku = "com.calranex.timepassages.solar_return_chart.1";
                break;
            case "composite":
                productSku = "com.calranex.timepassages.composite_chart.1";
                break;
            case "relationship":
                productSku = "com.calranex.timepassages.comparison_chart.1";
                break;
            case "progression":
                productSku = "com.calranex.timepassages.secondary_progressions.1";
                break;
            case "transit":
                productSku = "com.calranex.timepassages.transits_chart.1";
                break;
            case "solar arc":
                productSku = "com.calranex.timepassages.solar_arc_chart.1";
                break;
            default:
                showErrorAndGoBack(requireContext().getResources().getString(R.string.app_error_msg));
                break;
        }


        // With single-chart-only chosen, the purchase result reaches singleChartHandler instead of
        // onActivityResult.
        if (singleChartOnly){
            new PurchaseHandler(context, productSku, singleChartHandler).startPurchase();
            return;
        }

        // The popup cannot be dismissed by tapping outside, and it reports back as request 119
        // with the SKU in its arguments.
        PurchasesPopup purchaseDialog = new PurchasesPopup();
        Bundle args = new Bundle();
        args.putString("purchaseOrderSkuName", productSku);
        purchaseDialog.setCancelable(false);
        purchaseDialog.setArguments(args);
        purchaseDialog.setTargetFragment(this, 119);
        purchaseDialog.show(requireActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Handles the input dialogs (15 transit, 17 progression or solar arc, 102 solar return) and
     * the purchases popup (119). Each input branch stores the fields before calling a build
     * method, because the build methods copy those fields into `chart`; it then calls
     * startChartPurchase.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 15) {
            if (resultCode == Activity.RESULT_OK) {
                year = data.getIntExtra("transitYear", 0);
                month = data.getIntExtra("transitMonth", 0);
                day = data.getIntExtra("transitDay", 0);
                hour = data.getIntExtra("transitHour", 0);
                minute = data.getIntExtra("transitMinute", 0);
                notes = data.getStringExtra("notes");
                // Read before startChartPurchase, which uses it to choose between the direct
                // purchase and the popup.
                singleChartOnly = data.getBooleanExtra("buySingleChartOnly", false);

                productSku = "com.calranex.timepassages.transits_chart.1";
                // The transit branch builds with the fixed type "transit" and leaves chartType as
                // it came from the arguments.
                buildChart("transit");
                startChartPurchase();
            }
        }
        else if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                year = data.getIntExtra("transitYear", 0);
                month = data.getIntExtra("transitMonth", 0);
                day = data.getIntExtra("transitDay", 0);
                hour = data.getIntExtra("transitHour", 0);
                minute = data.getIntExtra("transitMinute", 0);
                notes = data.getStringExtra("notes");
                // chartType is replaced by the dialog's value. "progression" picks the
                // progressions SKU, and any other value, for example "solar arc", picks the solar
                // arc SKU.
                chartType = data.getStringExtra("chartType");
                singleChartOnly = data.getBooleanExtra("buySingleChartOnly", false);

                if (chartType.equals("progression")){
                    productSku = "com.calranex.timepassages.secondary_progressions.1";
                }
                else {
                    productSku = "com.calranex.timepassages.solar_arc_chart.1";
                }

                buildChart(chartType);
                startChartPurchase();
            }
        }
        else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK){
                singleChartOnly = data.getBooleanExtra("buySingleChartOnly", false);
                year = data.getIntExtra("year", 0);
                currentCountry = data.getStringExtra("currentCountry");
                currentState = data.getStringExtra("currentState");
                currentCity = data.getStringExtra("currentCity");
                notes = data.getStringExtra("notes");

                // Built after the location and notes fields are set, since buildSolarReturnChart
                // reads them.
                buildSolarReturnChart();

                productSku = "com.calranex.timepassages.solar_return_chart.1";
                startChartPurchase();
            }
        }
        else if (requestCode == 119) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful result without data does nothing, so no chart is requested.
                if (data != null){
                    purchaseOrderSkuName = data.getStringExtra("purchaseOrderSkuName");
                    purchaseOrderId = data.getStringExtra("purchaseOrderId");
                    purchaseOrderToken = data.getStringExtra("purchaseOrderToken");
                    purchaseOrderPackageName = data.getStringExtra("purchaseOrderPackageName");

                    // As in singleChartHandler, only non-subscribers get the chart marked
                    // purchased with the order JSON attached.
                    if (!sharedData.persistence.hasActiveCloudSubscription){
                        chart.purchased = true;
                        chart.purchaseJson =
                                AppUtils.buildPurchaseJson(purchaseOrderId, purchaseOrderToken,
                                        purchaseOrderPackageName, purchaseOrderSkuName).toString();
                    }
                    fetchChart();
                }
            }
        }
        else {
            // Only unknown request codes are logged; known codes with a result other than
            // RESULT_OK are dropped without a message.
            AppUtils.logError(context, logTag, "onActivityResult error",
                    Integer.toString(requestCode), null);
        }
    }

    @Override
    public void onAttach(@NonNull Context activity){
        super.onAttach(activity);

        try {
            this.listener = (ResultListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement onFragmentReturn");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Resets the state fields, reads the arguments and loads the stored chart, notifies the host,
     * then sets the backdrop, texts and click handlers for the chart type.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.activity_start_chart, container, false);
        TextView chartTitle = root.findViewById(R.id.title);
        TextView detailsMessage = root.findViewById(R.id.detailsMessage);
        TextView detailsTitle = root.findViewById(R.id.detailsTitle);
        ImageView backdrop = root.findViewById(R.id.backdrop);
        barLayout = root.findViewById(R.id.bar);
        TextView sectionTitle = root.findViewById(R.id.sectionTitle);
        // The repository is first obtained here, so the dialog and fetch paths only work after the
        // view has been created.
        chartRepository = ChartsDBHelper.getInstance(requireContext());
        chartType = "";
        context = getActivity();
        callerId = "";
        chartId = "";
        barText = "";

        Bundle startChartArgs = getArguments();

        if (startChartArgs != null){
            chartType = startChartArgs.getString("chartType");
            callerId = startChartArgs.getString("callerId");
            chartId = startChartArgs.getString("chartId");
            // May return null for an unknown id, and then the type-specific setup below is
            // skipped.
            existingChart = chartRepository.getGeneralChart(chartId);
            barText = startChartArgs.getString("barText");
        }

        // The host is notified every time the view is created, with "individualChart" and the
        // caller id.
        listener.onResult("individualChart", callerId);

        // Without a stored chart no bar listener is set, so the bar and info bar open nothing.
        if (existingChart != null && existingChart.chartId != null){
            if (chartType != null){
                switch (chartType){
                    // default is listed first, but a Java switch still matches the named cases
                    // below before falling to it.
                    default:
                        AppUtils.logError(context, logTag, "Bad chart type received", chartType, null);
                        break;
                    case "transit":
                        backdrop.setImageResource(R.drawable.hero_transits);
                        barText = context.getResources().getString(R.string.transits_chart_for_menu);
                        chartTitle.setText(context.getResources().getString(R.string.transits_chart_for_menu));

                        detailsTitle.setText(context.getResources().getString(R.string.transits_tab_title));
                        detailsTitle.setOnClickListener(this::onTransitInfoClick);
                        backdrop.setImageResource(R.drawable.hero_transits);
                        chartTitle.setOnClickListener(this::onTransitTitleClick);
                        detailsMessage.setText(context.getResources().getString(R.string.transits_tab_description));
                        sectionTitle.setText(context.getResources().getString(R.string.transit_chart_title));
                        barLayout.setOnClickListener(this::onTransitBarClick);
                        break;
                    case "solar arc":
                    case "progression":
                        backdrop.setImageResource(R.drawable.hero_progressions);
                        barText = context.getResources().getString(R.string.progressions_chart_title);
                        chartTitle.setText(requireActivity().getResources().getString(R.string.progressions_chart_title));

                        detailsTitle.setText(context.getResources().getString(R.string.progressions_tab_title));
                        detailsTitle.setOnClickListener(this::onProgressionInfoClick);
                        chartTitle.setOnClickListener(this::onProgressionTitleClick);
                        detailsMessage.setText(requireActivity().getResources().getString(R.string.progressions_tab_description));
                        sectionTitle.setText(context.getResources().getString(R.string.progression_chart_title));
                        barLayout.setOnClickListener(this::onProgressionBarClick);
                        break;
                    case "solar return":
                        backdrop.setImageResource(R.drawable.hero_sr_gradient);
                        barText = context.getResources().getString(R.string.sr_chart_title_for_menu);
                        chartTitle.setText(context.getResources().getString(R.string.sr_chart_title_for_menu));

                        detailsTitle.setText(context.getResources().getString(R.string.sr_chart_details_title));
                        detailsTitle.setOnClickListener(this::onSolarReturnInfoClick);
                        chartTitle.setOnClickListener(this::onSolarReturnTitleClick);
                        detailsMessage.setText(context.getResources().getString(R.string.sr_chart_description));
                        sectionTitle.setText(context.getResources().getString(R.string.solar_return_tab_title));
                        barLayout.setOnClickListener(this::onSolarReturnBarClick);
                        break;
                    // For composite and relationship the bar opens the comparison chooser instead
                    // of an input dialog.
                    case "composite":
                    case "relationship":
                        backdrop.setImageResource(R.drawable.hero_comparison);
                        barText = context.getResources().getString(R.string.relationship_chart_title_for_menu);
                        chartTitle.setText(context.getResources().getString(R.string.relationship_chart_title).toUpperCase());

                        detailsTitle.setText(context.getResources().getString(R.string.relationship_tab_title));
                        detailsTitle.setOnClickListener(this::onCompositeTitleClick);
                        chartTitle.setOnClickListener(this::onSolarArcTitleClick);
                        detailsMessage.setText(context.getResources().getString(R.string.relationship_tab_description));
                        sectionTitle.setText(context.getResources().getString(R.string.compare_to));
                        barLayout.setOnClickListener(this::onCompareClick);
                        break;
                }}
        }

        // These three listeners are set for every chart type, including unrecognised ones.
        root.findViewById(R.id.backButton).setOnClickListener(this::onBackClick);
        root.findViewById(R.id.infoButton).setOnClickListener(this::onCompositeInfoClick);
        root.findViewById(R.id.infoBar).setOnClickListener(this::onChartBarClick);
        final TextView barTitle = root.findViewById(R.id.barTitle);
        // Set after the switch so that the type-specific text replaces the argument value.
        barTitle.setText(barText);

        LinearLayoutCompat.LayoutParams params;
        // The top margin equals the status bar height, which keeps the content below it; the cast
        // requires the container's parent to be a LinearLayoutCompat.
        params = (LinearLayoutCompat.LayoutParams) root.findViewById(R.id.innerContainer).getLayoutParams();
        params.topMargin = AppUtils.getStatusBarHeight(requireActivity());

        return root;
    }
}
