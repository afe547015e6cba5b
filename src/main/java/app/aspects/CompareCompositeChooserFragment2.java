/*
 * Shows a bottom sheet where the user picks a second natal chart to pair with a first chart,
 * producing either a composite chart or a relationship comparison chart. onCreateView loads the
 * first chart from the "chartId" argument and clicks the relationship tab, which calls refreshView
 * to fill the wheel picker from buildChartItems. A button then leads through selectSecondChart to
 * startChartPurchase. That method either requests the chart at once for subscribers or starts a
 * purchase, whose result comes back through purchaseResponseHandler or onActivityResult.
 * requestChart runs a ComparisonLoadTask that answers into httpHandler, which stores the main and
 * reciprocal charts and opens the details screen. All of these share pendingChart, secondNatal,
 * chartType, chartCode, swapped and the purchase order fields.
 */
package app.aspects;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calranex.timepassages.ChartSupportViews.CustomPickers.CustomWheelPicker.CustomWheelPickerView;
import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.chart.ChartDetailsFragment;

import app.aspects2.ComparisonGraphFragment;

import app.model.ChartStructure;

import app.billing.PurchasesPopup;

import app.model.ChartSummary;

import app.chart2.AppUtils;
import app.chart2.ChartsDBHelper;
import app.chart2.ComparisonLoadTask;
import app.chart2.InterpretationLoader;

import app.billing.PurchaseHandler;

import app.onboarding.UserDataResetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class CompareCompositeChooserFragment2 extends BottomSheetDialogFragment {

    private Context context;
    private ChartsDBHelper database;
    SharedData sharedData = SharedData.getInstance();
    /**
     * The chart loaded from the "chartId" argument; it is the first natal in every comparison
     * built here and is null only when the lookup failed.
     */
    private ChartStructure firstChart;
    /**
     * Decides which fragment tag openChartDetails uses. It must be non-null by then, because it is
     * compared with equals.
     */
    private String callerId;
    private String chartId;

    /**
     * Purchase order details copied from a purchase result. requestChart forwards them to the
     * server only when there is no active cloud subscription.
     */
    private String purchaseOrderId;
    private String purchaseOrderToken;
    private String purchaseOrderPackageName;
    private String purchaseOrderSkuName;
    /**
     * The chart under construction. startChartPurchase first sets it from the database lookup, and
     * createPendingChart replaces it. httpHandler and createReciprocalChart then fill it and read
     * it.
     */
    private ChartStructure pendingChart;
    /**
     * Reverses the order of the pair. It is passed to ComparisonLoadTask and chooses the notes
     * context of a relationship chart.
     */
    private boolean swapped;
    /**
     * Either "composite" or "relationship". It decides which existing charts are hidden from the
     * list, what kind of chart is requested and which details fragment opens.
     */
    private String chartType;
    /**
     * Product code matching chartType. It is handed to PurchaseHandler or PurchasesPopup as the
     * item to buy.
     */
    private String chartCode;
    /**
     * Chooses the purchase route in startChartPurchase: true goes straight to PurchaseHandler,
     * false shows PurchasesPopup.
     */
    private boolean openDirectly = false;
    /**
     * The natal chart chosen in the picker. createPendingChart, requestChart and openChartDetails
     * all read its chartId, so it must be set first.
     */
    private ChartSummary secondNatal;

    /**
     * One row of the wheel picker. buildListItem fills it from a ChartSummary; refreshView reads
     * name and imageId, and the choose handlers read chartId.
     */
    private static class ChartListItem {
        int type;
        String chartId;
        String name;
        String birthInfo;
        String imageId;

        @Override
        public String toString() {
            return "chartId:" + chartId + " type:" + type + " imageId:" + imageId + ", Name: " + name + " birthInfo:" + birthInfo;
        }
    }

    /**
     * Shows chartItems in the same order, so a selected index in the picker maps straight to an
     * index in chartItems.
     */
    private CustomWheelPickerView wheelPicker;
    /**
     * Raw list of ChartListItem rows, rebuilt on every refreshView and cast back to ChartListItem
     * on each read.
     */
    private ArrayList chartItems;
    private LinearLayoutCompat toggleLayout;
    private AppCompatImageView toggleImage;
    private View rootView;

    /**
     * Clears the background of the sheet's parent view, so only the sheet itself shows over the
     * screen below.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //makes the view outside the popup invisible
        ((View) requireView().getParent()).setBackgroundColor(
                Color.TRANSPARENT);

    }

    /**
     * Receives the result of the PurchasesPopup that startChartPurchase opened with request code
     * 119. Only a RESULT_OK reply with data goes on to request the chart; any other result for 119
     * is ignored. Any other request code is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 119) {

            if(resultCode == Activity.RESULT_OK && data != null) {

                // Stored in fields because requestChart reads them from there rather than taking
                // them as arguments.
                purchaseOrderSkuName =  data.getStringExtra("purchaseOrderSkuName");
                purchaseOrderId =  data.getStringExtra("purchaseOrderId");
                purchaseOrderToken =  data.getStringExtra("purchaseOrderToken");
                purchaseOrderPackageName =  data.getStringExtra("purchaseOrderPackageName");

                if (sharedData.persistence.hasActiveCloudSubscription) {
                    createPendingChart();
                    requestChart();
                } else {
                    // createPendingChart must run before the purchase flags are set, since it
                    // replaces pendingChart with a new object.
                    createPendingChart();
                    pendingChart.purchased = true;
                    pendingChart.purchaseJson = AppUtils.buildPurchaseJson(purchaseOrderId,
                            purchaseOrderToken,
                            purchaseOrderPackageName,
                            purchaseOrderSkuName).toString();
                    requestChart();
                }
            }
        }
        else{
            AppUtils.logError(context,"AddCompareCompositePopupChooser",
                    "onActivityResult error",
                    Integer.toString(requestCode), null);
        }
    }

    /**
     * Receives the reply of the ComparisonLoadTask started in requestChart. On status 0 it saves
     * the chart, starts its interpretation, builds the reciprocal chart and opens the details
     * screen. Other status values give a toast, a retry, a dialog or a user data reset. Each path
     * returns true to mark the message as handled.
     */
    private final Handler httpHandler = new Handler((Message msg) -> {
        //handler for the result of the comparison chart request

        int httpRequest = 0;
        String TPParams = "";
        String httpResult = "";

        try {
            httpRequest = msg.getData().getInt("httpRequest");
            httpResult  = msg.getData().getString("httpResponse");
            TPParams = msg.getData().getString("TPParams");

            // 40 is the request code requestChart passes to ComparisonLoadTask. A reply with
            // another code, or with a null or empty body, is treated as a network error.
            if (httpResult == null || (httpResult.equals(""))|| (!(httpRequest == 40))){
                //http error
                AppUtils.logError(context,"AddCompareCompositePopupChooser",
                        "http error", " Request: "+httpRequest+" Result: "+httpResult, null);

                AppUtils.showToast(context.getResources().getString(R.string.network_trouble));
                return true;
            }

            // A body that isn't valid JSON, or lacks "status", throws here and ends in the catch
            // block below.
            JSONObject map = new JSONObject(httpResult);
            int status =  map.getInt("status");

            switch (status) {
                case 0: // success
                    //update sync status
                    AppUtils.updateSyncState(context, map.optInt("subscription_level", 0));

                    JSONObject jsonChart = map.getJSONObject("value");
                    String chartImage = jsonChart.getString("chart_image");
                    String chartJson = jsonChart.getString("chart_json");

                    // Both checks must pass: the image must be non-blank, and the chart json must
                    // not be the text "null".
                    if (!chartImage.trim().equals("") && !chartJson.equals("null")) {
                        // The server's new_chart_id replaces the placeholder id set in
                        // createPendingChart, and the image file is saved under that id.
                        pendingChart.chartTimeStamp = jsonChart.getLong("updated_seconds");
                        pendingChart.chartId  = jsonChart.getString("new_chart_id");
                        pendingChart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), chartImage, pendingChart.chartId);
                        pendingChart.invalidated = false;
                        pendingChart.settingsUpdated = false;

                        //keep only the base part of the chart json
                        JSONObject jsonObj = jsonChart.getJSONObject("chart_json");
                        pendingChart.json = jsonObj.getJSONObject("base").toString();

                        // The chart is stored before the interpretation thread starts, because the
                        // loader works on this same object.
                        database.replaceGeneralChart(pendingChart);

                        if (pendingChart.json != null) {
                            // The interpretation loads on its own thread, so this handler returns
                            // without waiting for it.
                            InterpretationLoader task = new
                                    InterpretationLoader(context, chartType, pendingChart);
                            new Thread(task).start();
                        }

                    } else {
                        //chart image or json missing
                        AppUtils.showToast(context.getResources().getString(R.string.network_trouble));
                    }

                    // These two calls run whether or not the image and json check passed;
                    // openChartDetails makes its own check of pendingChart.json before opening
                    // anything.
                    createReciprocalChart(jsonChart, pendingChart.chartType);
                    openChartDetails();
                    break;

                case 21: // subscription problem
                    if (sharedData.persistence.hasActiveCloudSubscription) {
                        // reset the sync state and start the chart purchase again
                        AppUtils.updateSyncState(context, 0);
                        // startChartPurchase reads the subscription flag again, so it takes the purchase
                        // path only if updateSyncState has cleared that flag.
                        startChartPurchase();

                    } else {
                        AppUtils.showToast(context.getResources().getString(R.string.network_trouble));
                    }
                    break;

                // Shows the confirm dialog and builds nothing.
                case 23:
                    AppUtils.showConfirmDialog(context);
                    break;

                case 27: // reached limit of records
                    AppUtils.showToast(context.getResources().getString(R.string.maxUserRecords));
                    break;

                // Status 8, 9 and 12 all lead to a full reset of the user data.
                case 8:
                case 9:
                case 12: // reset the user data
                    UserDataResetter resetter = new UserDataResetter(context);
                    resetter.resetUserData(true);
                    break;

                default:
                    AppUtils.showToast(context.getResources().getString(R.string.network_trouble));
                    break;
            }
        } catch (Exception e) {
            //exception processing results
            AppUtils.logError(context,"AddCompareCompositePopupChooser",
                    "JSonError parsing results", " for params:"+TPParams+" error:"+e.getMessage(), httpResult);

            // Any exception here, including a JSON field missing from a status 0 reply, is logged
            // with the request params and raw response, then shown as a network error.
            AppUtils.showToast(context.getResources().getString(R.string.network_trouble));

        }
        return true;
    });

    /**
     * Receives PurchaseHandler events. Only a response value of -1 copies the order details and
     * requests the chart; any other value is ignored. Exceptions are swallowed, so a failure here
     * leaves no pending request.
     */
    private final Handler purchaseResponseHandler = new Handler((Message msg) -> {
        //handler to catch purchase Events
        //checks if the purchase went through and submit to server
        try {
            int purchaseResponse = msg.getData().getInt("httpResponse");
            if (purchaseResponse == -1) {
                purchaseOrderSkuName =  msg.getData().getString("purchaseOrderSkuName");
                purchaseOrderId =  msg.getData().getString("purchaseOrderId");
                purchaseOrderToken =  msg.getData().getString("purchaseOrderToken");
                purchaseOrderPackageName =  msg.getData().getString("purchaseOrderPackageName");

                if (sharedData.persistence.hasActiveCloudSubscription) {
                    createPendingChart();
                    requestChart();
                } else {
                    createPendingChart();
                    pendingChart.purchased = true;
                    pendingChart.purchaseJson = AppUtils.buildPurchaseJson(purchaseOrderId,
                            purchaseOrderToken,
                            purchaseOrderPackageName,
                            purchaseOrderSkuName).toString();
                    requestChart();
                }
            }
        }
        catch (Exception ignored) {
        }
        return true;
    });

    /**
     * Builds one picker row with type 2, the full name, a "date, time" line and a sign image key.
     * If any step throws, the error is logged and the partly filled item is still returned.
     */
    private ChartListItem buildListItem (ChartSummary chart) {

        ChartListItem item = new ChartListItem();

        try {
            String name = chart.firstName + " " + chart.lastName;
            item.type = 2;
            item.chartId = chart.chartId;

            item.name = name;

            String date = AppUtils.formatMediumDate(chart.birthYear, chart.birthMonth, chart.birthDay);

            String time;
            // When the listed chart has no json or is invalidated, the time shown is the first
            // chart's birth hour and minute, not a time from the listed chart.
            if (chart.json == null || chart.invalidated) {
                time = AppUtils.formatTime(firstChart.birthHour, firstChart.birthMinute);
            } else {
                time = AppUtils.formatTimeFromJson (context, chart.json, "compChooser");
            }

            item.birthInfo = date + ", " + time;

            //get sign:
            item.imageId = AppUtils.getSignKey(AppUtils.getSignForDegree(chart.birthMonth, chart.birthDay));

        }
        catch (Exception e) {

            AppUtils.logError(context,"AddCompareCompositePopupChooser", "Exception building list cell:",
                    AppUtils.stackTraceToString(e), null);
        }
        return item;

    }

    /**
     * Starts a new comparison object that requestChart and httpHandler will fill. It reads
     * firstChart and secondNatal, so both must be set before the call.
     */
    private void createPendingChart () {
        //create a new chart object
        pendingChart = new ChartStructure();
        // A tagged placeholder id; httpHandler swaps it for the server's new_chart_id once the
        // chart arrives.
        pendingChart.chartId = AppUtils.generateTaggedId("Placeholder");
        pendingChart.chartType = chartType;

        pendingChart.natalChartId1 = firstChart.chartId;
        pendingChart.natalChartId2 = secondNatal.chartId;

        //set context of comparison
        if (pendingChart.chartType.equals("relationship")) {
            if (swapped) {
                pendingChart.notes = "romantic_context";
            } else {
                pendingChart.notes = "harmony_context";
            }
        } else  {
            pendingChart.notes = " ";
        }
    }

    /**
     * Fills chartItems with every natal chart except the first one, leaving out partners that
     * already have a comparison of the current chartType. The rest are grouped by category. For
     * example, with tags A to E and charts whose categories are C, null and A, the order is A, C,
     * then the null one.
     */
    private void buildChartItems() {

        ArrayList<ChartSummary> chartList = new ArrayList<>(database.getListAllNatalsExcept(chartId));
        ArrayList<ChartSummary> group1 = new ArrayList<>();
        ArrayList<ChartSummary> group2 = new ArrayList<>();
        ArrayList<ChartSummary> group3 = new ArrayList<>();
        ArrayList<ChartSummary> group4 = new ArrayList<>();
        ArrayList<ChartSummary> group5 = new ArrayList<>();
        ArrayList<ChartSummary> group6 = new ArrayList<>();

        ChartSummary chart;
        // The first five entries of this array define groups one to five, so it must hold at least
        // five entries.
        String []categoryGroups = context.getResources().getStringArray(R.array.default_tags);


        //sort chartList in groups
        for (int i= 0; i< chartList.size(); i++) {

            chart = new ChartSummary(chartList.get(i));
            //first check if comparison chart exists
            ChartStructure existing = database.getComparisonChart(firstChart.chartId, chart.chartId, chartType);

            if (existing == null) {
                String category = chart.category;
                // A null category becomes "", so it never matches a tag and falls into the last
                // group.
                if (category == null) {
                    category = "";
                }
                if (category.equals (categoryGroups[0])) {
                    group1.add(chart);

                } else if (category.equals (categoryGroups[1])) {
                    group2.add(chart);

                } else if (category.equals (categoryGroups[2])) {
                    group3.add(chart);

                } else if (category.equals (categoryGroups[3])) {
                    group4.add(chart);

                } else if (category.equals (categoryGroups[4])) {
                    group5.add(chart);

                } else{
                    group6.add(chart);
                }
            }
        }

        // Groups are added in order one to six, and each group keeps the order the database
        // returned.
        chartItems = new ArrayList<>();

        if (!group1.isEmpty()) {
            for (int i= 0; i< group1.size(); i++) {
                chart = new ChartSummary(group1.get(i));
                chartItems.add (buildListItem(chart));
            }
        }

        if (!group2.isEmpty()) {
            for (int i= 0; i< group2.size(); i++) {
                chart = new ChartSummary(group2.get(i));
                chartItems.add (buildListItem(chart));
            }
        }
        if (!group3.isEmpty()) {
            for (int i= 0; i< group3.size(); i++) {
                chart = new ChartSummary(group3.get(i));
                chartItems.add (buildListItem(chart));
            }
        }
        if (!group4.isEmpty()) {
            for (int i= 0; i< group4.size(); i++) {
                chart = new ChartSummary(group4.get(i));
                chartItems.add (buildListItem(chart));
            }
        }
        if (!group5.isEmpty()) {
            for (int i= 0; i< group5.size(); i++) {
                chart = new ChartSummary(group5.get(i));
                chartItems.add (buildListItem(chart));
            }
        }

        if (!group6.isEmpty()) {
            for (int i= 0; i< group6.size(); i++) {
                chart = new ChartSummary(group6.get(i));
                chartItems.add (buildListItem(chart));
            }
        }


    }

    /**
     * Saves the second chart that comes in the same reply under "second_chart". It takes its
     * purchase state and notes from pendingChart, so it must run after pendingChart is filled. A
     * non-zero status or a missing image or json only logs; nothing is saved then.
     */
    private void createReciprocalChart (JSONObject jsonChart, String objectType) {
        try {
            JSONObject chartObject = jsonChart.getJSONObject("second_chart");
            int chartStatus = chartObject.getInt("status");

            if (chartStatus != 0) {
                AppUtils.logError(context,"AddCompareCompositePopupChooser", "Error reported creating reciprocal comparison chart", jsonChart.toString(), null);

            } else{
                ChartStructure aChart = new ChartStructure();
                aChart.chartType = objectType;
                aChart.firstName = chartObject.getString("source1_first_name");
                aChart.lastName = chartObject.getString("source1_last_name");

                aChart.natalChartId1 = chartObject.getString("source1_chart_id");
                aChart.natalChartId2 = chartObject.getString("source2_chart_id");
                String chartImage = chartObject.getString("chart_image");
                String chartJson = chartObject.getString("chart_json");

                if (!chartImage.trim().equals("") && !chartJson.equals("null")) {
                    // The reciprocal chart shares the main chart's purchase, so both records carry
                    // the same purchase flag and purchase json.
                    aChart.purchased = pendingChart.purchased;
                    aChart.purchaseJson = pendingChart.purchaseJson;

                    aChart.chartTimeStamp = chartObject.getLong("updated_seconds");
                    aChart.chartId = chartObject.getString("new_chart_id");
                    aChart.chartGraphId = AppUtils.saveBase64Image(requireActivity(), chartImage, aChart.chartId );

                    aChart.invalidated = false;
                    aChart.settingsUpdated = false;
                    //keep only the base part of the chart json
                    JSONObject jsonObj = chartObject.getJSONObject("chart_json");
                    aChart.json = jsonObj.getJSONObject("base").toString();
                    //set context of comparison
                    aChart.notes = this.pendingChart.notes;


                    database.replaceGeneralChart(aChart);

                    if (aChart.json != null) {
                        InterpretationLoader task = new
                                InterpretationLoader(context, chartType, aChart);
                        new Thread(task).start();
                    }

                } else {
                    //something wrong with the reciprocal chart
                    AppUtils.showToast(context.getResources().getString(R.string.network_trouble));
                    AppUtils.logError(context,"AddCompareCompositePopupChooser", "cloud eror creating reciprocal comparison chart", chartObject.toString(), null);

                }
            }
        } catch (Exception e) {
            //exception processing results
            AppUtils.logError(context,"AddCompareCompositePopupChooser",
                    "Exception creating reciprocal comparison chart", AppUtils.stackTraceToString(e)+
                            "with object:"+jsonChart.toString(), null);
        }
    }

    /**
     * Hides the keyboard first, then loads the chosen natal into secondNatal and starts the
     * purchase or request flow. A null id does nothing after hiding the keyboard.
     */
    private void selectSecondChart (String _chartId) {

        //hides the keyboard.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }

        if (_chartId != null) {

            secondNatal = new ChartSummary(database.getChartSummary(_chartId));
            startChartPurchase();
        }
    }

    private void onCloseClicked(View view) {
        //return to parent
        dismiss();
    }

    /**
     * Highlights the relationship tab. The list is rebuilt only when the type really changes, so a
     * second tap on the active tab keeps the current list.
     */
    private void selectRelationship(TextView relTab, TextView compTab, View view) {
        relTab.setBackgroundResource(R.drawable.rounded_corners);

        relTab.setTextColor(ContextCompat.getColor(context, R.color.btnText));

        compTab.setBackgroundResource(R.color.rounded_corner_right);
        compTab.setTextColor(ContextCompat.getColor(context, R.color.white));

        if (chartType.equals("composite")) {
            chartType = "relationship";
            // Switching the type also switches the product code used by the purchase flow.
            chartCode = "com.calranex.timepassages.comparison_chart.1";
            refreshView();
        }
    }

    /**
     * Mirror of selectRelationship; it rebuilds the list only when moving from relationship to
     * composite.
     */
    private void selectComposite(TextView relTab, TextView compTab, View view) {
        relTab.setBackgroundResource(R.color.rounded_corner_right);

        relTab.setTextColor(ContextCompat.getColor(context, R.color.white));

        compTab.setBackgroundResource(R.drawable.rounded_corners);
        compTab.setTextColor(ContextCompat.getColor(context, R.color.btnText));

        if (chartType.equals("relationship")) {
            chartType = "composite";
            chartCode = "com.calranex.timepassages.composite_chart.1";
            refreshView();
        }
    }

    /**
     * Flips the pair order and shows the matching toggle image. The new value is read later by
     * createPendingChart and requestChart.
     */
    private void onSwapToggled(View view) {
        //set swap butt
        swapped = !swapped;
        if (swapped) {
            toggleImage.setImageResource(R.drawable.swap_big_active);
        } else {
            toggleImage.setImageResource(R.drawable.swap_big);
        }
    }

    /**
     * Handler of the single select button that subscribers see. It ignores an empty list and any
     * selected index outside chartItems.
     */
    private void onItemChosen (View view) {
        openDirectly = false;
        wheelPicker.clearFocus();

        if (chartItems == null || chartItems.isEmpty()) {
            return;
        }

        int selectedIndex = wheelPicker.getSelectedIndex();
        if (selectedIndex >= 0 && selectedIndex < chartItems.size()) {
            ChartListItem item = (ChartListItem) chartItems.get(selectedIndex);
            selectSecondChart(item.chartId);
        }
    }

    /**
     * Sets openDirectly so startChartPurchase goes straight to PurchaseHandler instead of showing
     * the purchase popup.
     */
    private void onPurchaseClicked(View view) {
        openDirectly = true;
        wheelPicker.clearFocus();

        if (chartItems == null || chartItems.size() == 0){
            return;
        }

        ChartListItem item = (ChartListItem) chartItems.get(wheelPicker.getSelectedIndex());
        selectSecondChart(item.chartId);
    }

    /**
     * Same as onPurchaseClicked, except that openDirectly is false, so startChartPurchase shows
     * PurchasesPopup.
     */
    private void onConfirmClicked(View view) {
        openDirectly = false;
        wheelPicker.clearFocus();

        if (chartItems == null || chartItems.size() == 0){
            return;
        }

        ChartListItem item = (ChartListItem) chartItems.get(wheelPicker.getSelectedIndex());
        selectSecondChart(item.chartId);
    }

    /**
     * Runs as the dialog's show listener, when the sheet already has a measured height. Setting
     * the peek height to that height makes even the collapsed state show the whole sheet.
     */
    private static void expandBottomSheet(@NonNull DialogInterface dialogInterface) {

        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;

        FrameLayout bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);

        if (bottomSheet != null) {

            CoordinatorLayout coordinatorLayout  = (CoordinatorLayout) bottomSheet.getParent();
            BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setPeekHeight(bottomSheet.getHeight());
            coordinatorLayout.getParent().requestLayout();

            //expand toShow the full height:
            ((BottomSheetBehavior) BottomSheetBehavior.from(bottomSheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        }

    }

    /**
     * Decides what happens once a second natal is chosen. An existing comparison, or a lack of
     * network, pops the back stack. At 1000 or more stored charts it only shows a toast.
     * Subscribers request the chart at once, while others go through a purchase if the restore
     * state is ready.
     */
    private void startChartPurchase() {

        //check whether the comparison chart already exists
        pendingChart = database.getComparisonChart(firstChart.chartId, secondNatal.chartId, chartType);

        // The lookup above returns null when no chart exists for this pair and type; only then is
        // a new chart built.
        if (pendingChart == null) {
            if (AppUtils.isNetworkConnected(context)) {

                //only allow 1000 charts
                if (database.numberOfCharts() >= 1000) {
                    AppUtils.showToast (context.getResources().getString(R.string.maxUserRecords));

                } else {
                    if (sharedData.persistence.hasActiveCloudSubscription) {
                        //go get chart from cloud
                        createPendingChart ();
                        requestChart();

                    } else if (sharedData.chartRestoreState.isReady()) {
                        //process purchase
                        if (openDirectly) {
                            PurchaseHandler handler = new PurchaseHandler(context, chartCode, purchaseResponseHandler);
                            handler.startPurchase();

                        } else {
                            PurchasesPopup purchases = new PurchasesPopup();
                            Bundle viewArgs = new Bundle();
                            viewArgs.putString("purchaseOrderSkuName", chartCode) ;
                            purchases.setCancelable(false);
                            purchases.setArguments(viewArgs);
                            purchases.setTargetFragment(this, 119);
                            purchases.show(requireActivity().getSupportFragmentManager(), "dialog");
                        }
                    } else {
                        //can't restore
                        AppUtils.showToast(context.getResources().getString(R.string.restore_uerprofile_error));
                    }
                }
            } else{
                 AppUtils.showToast(context.getResources().getString(R.string.network_is_down));
                 try {
                     // Any exception from popping the back stack is ignored, so this toast path
                     // never fails.
                     requireActivity().getSupportFragmentManager().popBackStackImmediate();
                 } catch (Exception ignored) {
                 }
            }

        } else {
            //chart exists, pop back to this chooser
            AppUtils.showToast (requireContext().getResources().getString(R.string.compareExists));

            try {
                requireActivity().getSupportFragmentManager().popBackStackImmediate();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Adds 10 to the usage count for either chart type. It then starts ComparisonLoadTask, whose
     * reply reaches httpHandler with request code 40.
     */
    private void requestChart() {

        if (chartType.equals ("composite")) {
            AppUtils.addUsageCount(10);
        } else {
            AppUtils.addUsageCount(10);
        }

        ComparisonLoadTask task ;

        // Subscribers send no purchase details; all others send the order fields stored by the
        // purchase result handlers.
        if (sharedData.persistence.hasActiveCloudSubscription) {
            task = new ComparisonLoadTask(context, chartType,
                    swapped,
                    false,
                    firstChart.chartId,
                    secondNatal.chartId,
                    httpHandler, 40,
                    null, null, null, null);
        }
        else{

            task = new ComparisonLoadTask(context, chartType,
                    swapped,
                    false,
                    firstChart.chartId,
                    secondNatal.chartId,
                    httpHandler, 40,
                    purchaseOrderId, purchaseOrderToken, purchaseOrderPackageName, purchaseOrderSkuName);

        }

        task.execute();
    }

    /**
     * Rebuilds the list for the current chartType and loads it into the wheel picker. For
     * relationship charts it also shows the swap toggle and resets swapped to true, so any earlier
     * toggle is dropped on each refresh.
     */
    private void refreshView() {
        List<CustomWheelPickerView.PickerItem> items = new ArrayList<>();

        //check if the restore queue is not empty
        if (sharedData.chartRestoreQueueSize.get() > 0) {
            AppUtils.showToast(context.getResources().getString(R.string.compareExists));
        }

        //rebuild items
        buildChartItems();

        if (chartType.equals ("composite")) {
            toggleLayout.setVisibility(View.GONE);
        } else{
            toggleLayout.setVisibility(View.VISIBLE);
            swapped = true;
            toggleImage.setImageResource(R.drawable.swap_big_active);

        }

        if (!chartItems.isEmpty()){

            // Each picker item's id is its index as text, which keeps picker positions aligned
            // with chartItems indexes.
            for (int i= 0; i< chartItems.size(); i++) {
                ChartListItem item = (ChartListItem) chartItems.get(i);
                // The sign image is found by its drawable name at runtime, using the imageId built
                // in buildListItem.
                int resId = getResources().getIdentifier( item.imageId, "drawable", context.getPackageName());
                items.add(new CustomWheelPickerView.PickerItem(
                        i + "",
                        ContextCompat.getDrawable(requireContext(), resId),
                        item.name
                ));
            }
            wheelPicker.setVisibility(View.VISIBLE);
            wheelPicker.adapter.setValues(items);

        } else {
            // An empty list clears the picker and shows a toast. Visibility is only ever set to
            // visible, so a picker first shown empty stays invisible.
            wheelPicker.adapter.setValues(items);
            AppUtils.showToast (requireContext().getResources().getString(R.string.chartgroupisempty));
        }

    }

    /**
     * Opens the finished chart and then always dismisses the sheet, even when the chart failed to
     * load. Relationship charts open in ComparisonGraphFragment with both natal ids, and
     * composites open in ChartDetailsFragment.
     */
    private void openChartDetails() {
        //check if pending chart is not empty
        if (pendingChart.json == null ||  pendingChart.json.equals ("null")) {
            AppUtils.showToast(context.getResources().getString(R.string.chartload_failure));
        } else {

            if (chartType.equals("relationship")) {
                // A chart marked as settings-updated or invalidated still opens, with a
                // recalculation toast first.
                if (pendingChart.settingsUpdated || pendingChart.invalidated ) {
                    AppUtils.showToast(context.getResources().getString(R.string. recalculationAlert));
                }

                Fragment comparison = ComparisonGraphFragment.newInstance();

                Bundle viewArgs = new Bundle();
                viewArgs.putString("chartId", pendingChart.chartId );
                viewArgs.putString("natalChartId1", firstChart.chartId );
                viewArgs.putString("natalChartId2", secondNatal.chartId );
                viewArgs.putString("callerId", callerId );
                comparison.setArguments(viewArgs);


                // callerId picks the fragment tag: "firstComparison" keeps its own tag, "Me" gets
                // the Me tag, and any other value gets the Other tag.
                if (callerId.equals("firstComparison")) {
                    AppUtils.startFragment(context, "firstComparison", comparison);
                } else if (callerId.equals("Me")){
                    AppUtils.startFragment(context,"ComparisonDetailsMe", comparison);
                } else {
                    AppUtils.startFragment(context,"ComparisonDetailsOther", comparison);
                }

            } else {
                if (pendingChart.settingsUpdated || pendingChart.invalidated ) {
                    AppUtils.showToast(context.getResources().getString(R.string.recalculationAlert));
                }
                Fragment composite = ChartDetailsFragment.newInstance();
                Bundle viewArgs = new Bundle();
                viewArgs.putString("chartId", pendingChart.chartId );
                viewArgs.putString("callerId", callerId );

                viewArgs.putString("chartType", "composite");
                viewArgs.putString("firstName", firstChart.firstName);

                composite.setArguments(viewArgs);


                if (callerId.equals("firstComparison")) {
                    AppUtils.startFragment(context, "firstComparison", composite);
                } else if (callerId.equals("Me")){
                    AppUtils.startFragment(context,"CompositeDetailsMe", composite);
                } else {
                    AppUtils.startFragment(context,"CompositeDetailsOther", composite);
                }


            }

            // Hides the main background layout of the activity once a details fragment has been
            // started.
            RelativeLayout mLayout = requireActivity().findViewById(R.id.main_bg_layout);
            mLayout.setVisibility(View.GONE);
        }

        //return to parent
        dismiss();
    }

    //========= Override stuff===============================================================
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Also sets up context and database, which every other method here uses, so nothing else
        // may run before this.
        rootView = inflater.inflate(R.layout.add_compare_composite_chooser_popup, container, false);

        context = getActivity();
        database = ChartsDBHelper.getInstance(requireActivity());

        Bundle arguments = getArguments();

        // Without arguments the sheet dismisses itself, but the inflated view is still returned.
        if (arguments == null) {
            dismiss();
        } else {
            callerId = arguments.getString("callerId");
            chartId = arguments.getString("chartId");

            ImageView closeButton = rootView.findViewById(R.id.close_button);
            closeButton.setBackgroundResource(android.R.color.transparent);

            closeButton.setOnClickListener(this::onCloseClicked);

            TextView relButton = rootView.findViewById(R.id.tab_rel);
            TextView compButton = rootView.findViewById(R.id.tab_comp);

            //set default setting
            chartType = "composite";
            chartCode = "com.calranex.timepassages.composite_chart.1";
            relButton.setClickable(true);
            relButton.setOnClickListener((v) -> selectRelationship(relButton, compButton, v));
            compButton.setClickable(true);
            compButton.setOnClickListener((v) -> selectComposite(relButton, compButton, v));

            toggleLayout = rootView.findViewById(R.id.toggole_layout);
            toggleImage = rootView.findViewById(R.id.toggole_image);

            toggleLayout.setOnClickListener(this::onSwapToggled);


            //initialize CustomWeelPickerView
            wheelPicker = rootView.findViewById(R.id.wheel_picker);
            wheelPicker.setVisibility(View.INVISIBLE);

            //initialize button sets
            Button button = rootView.findViewById(R.id.selectButton);
            Button purchaseButton = rootView.findViewById(R.id.deviceButton);
            Button confirmButton = rootView.findViewById(R.id.openButton);

            //check if user needs a purchase:
            if (SharedData.getInstance().persistence.hasActiveCloudSubscription) {

                button.setVisibility(View.VISIBLE);
                purchaseButton.setVisibility(View.GONE);
                confirmButton.setVisibility(View.GONE);

                button.setOnClickListener(this::onItemChosen);
            }else{
                button.setVisibility(View.GONE);
                purchaseButton.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);

                String costTemplate;
                costTemplate = requireActivity().getResources().getString(R.string.subscribeText);

                // The language code fills the "xxx" slot of the button text. When it is null, a
                // toast shows and neither purchase button gets a listener.
                String costString= sharedData.languageCode;
                if (costString == null) {
                    AppUtils.showToast(requireActivity().getResources().getString(R.string.restore_uerprofile_error));
                } else {
                    costString = costTemplate.replace("xxx", costString);
                    purchaseButton.setText(costString);

                    purchaseButton.setOnClickListener(this::onPurchaseClicked);
                    confirmButton.setOnClickListener(this::onConfirmClicked);
                }
            }

            //switch if chart exist
            firstChart = database.getGeneralChart (chartId);
            // A missing first chart is logged and the sheet dismisses. The tab click is skipped,
            // so no list is built.
            if (firstChart == null) {
                AppUtils.logError(context,"AddCompareCompositePopupChooser","Chart not found in database","Chart not found in database", null);

                dismiss();
            } else {
                //first toggle
                relButton.performClick();
            }

            //expand the bottom sheet to full height when shown
            Dialog dialog =  getDialog();

            Objects.requireNonNull(dialog).setOnShowListener(
                    CompareCompositeChooserFragment2::expandBottomSheet);

        }
        return rootView;
    }

    /**
     * Turns on FLAG_DIM_BEHIND with a dim amount of zero, so the screen behind the sheet is not
     * darkened.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Objects.requireNonNull(dialog);
        Window window = dialog.getWindow();
        if (window != null) {
            // setting flags after dialog has been built
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.0F;
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
        }
    }
}
