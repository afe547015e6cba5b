/*
 * Sends one request to the server that sets or clears the purchased state of a chart, then updates
 * the local copy from the reply. Each constructor copies the chart and chooses the payload: the
 * purchase details, a free-purchase record, or, with flagOnly, an explicit "purchased_flag" of
 * false. start() calls sendRequest, which builds the request JSON and hands it to HttpRequestTask
 * with request id 19. The reply reaches onResponse through handler. On status 0 it applies the
 * server's subscription level and timestamp and writes the copy back to ChartsDBHelper. Transport
 * or parse failures are logged and shown as a toast.
 */
package app.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calranex.timepassages.R;

import app.model.ChartStructure;
import app.model.ServerUrls;

import app.chart2.ChartsDBHelper;
import app.chart2.AppUtils;
import app.chart2.HttpRequestTask;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class makes an asynchronous call to the server to flag a local chart as being purchased
 */

public class FlagChartPurchasedAsync {

    private Context context;

    private ChartStructure chart;

    /**
     * Defaults to false and is set only by the third constructor. When true, sendRequest sends
     * "purchased_flag" false and never uses purchaseJson.
     */
    private boolean flagOnly;// does not imply new record added to database request is only setting the purchased flag for the chart

    /**
     * Starts as an empty object so it is never null. The third constructor leaves it empty.
     */
    private JSONObject purchaseJson = new JSONObject();

    /**
     * A raw map created only when sendRequest finds a network. onResponse also includes it in its
     * error logs.
     */
    private HashMap requestParams;

    /**
     * uses this constructor flag a chart as having been purchased NOT THE SAME as a CloudChart in the database, only the purchase state.
     */
    public FlagChartPurchasedAsync(Context context, ChartStructure chart, String orderId,String purchaseToken,String packageName,String skuName ) {
        this.context = context;

        // The copy lets onResponse change purchased, purchaseJson and chartTimeStamp without
        // touching the caller's object.
        this.chart = new ChartStructure(chart); // make sure we get a copy and not shared memory

        purchaseJson = AppUtils.buildPurchaseJson( orderId, purchaseToken,packageName,skuName);

    }
    /**
     * uses this constructor to flag a chart as having been from a free purchase
     */
    public FlagChartPurchasedAsync(Context context, ChartStructure chart ) {
        this.context = context;

        this.chart = new ChartStructure(chart); // make sure we get a copy and not shared memory

        // Builds a purchase record for a chart obtained without payment, so it goes through the
        // same "purchase_json" path as a paid chart.
        purchaseJson = AppUtils.buildFreeChartPurchaseJson();// build free purchase json info

    }

    /**
     * uses this constructor to just flip the purchase status of a chart
     * This constructor is used to unpurchase a chart on the server when it is removed from the database
     */
    public FlagChartPurchasedAsync(Context context, ChartStructure chart, boolean flagOnly ) {
        this.context = context;

        this.chart = new ChartStructure(chart); // make sure we get a copy and not shared memory

        // If false is passed here, sendRequest takes the purchase branch and sends the still-empty
        // purchaseJson.
        this.flagOnly = flagOnly;// only use to flip purchase/unpurchased state

    }

    // handler for HTTP triggerUpdate
    private final Handler handler = new Handler(this::onResponse);

    // handles responses for http requests
    private boolean onResponse(Message message) {
        // HttpRequestTask tags its reply with the id given in sendRequest. Anything other than 19,
        // or an empty response, is treated as an HTTP error.
        int request = message.getData().getInt("httpRequest");
        String response = message.getData().getString("httpResponse");

        // The store is fetched here because the chart copy may need to be written back once the
        // reply is parsed.
        ChartsDBHelper chartStore = ChartsDBHelper.getInstance(context);

        if (response == null || response.isEmpty() || request != 19) {
            AppUtils.logError(context, "FlagChartPurchasedAsync", "http error", "Result: " +response+ "\n"+ "Parameters:" + requestParams.toString(),null);
            showError();
        } else {
            try {

                // OK first, get results into object
                JSONObject resultJson = new JSONObject(response);

                // Get status the request
                int status = resultJson.getInt("status");

                if (status == 0) {// No error

                    // The local purchased state is cleared only after the server confirms status
                    // 0. The cleared state reaches storage with the replaceGeneralChart call
                    // below.
                    if(flagOnly){// resetting purchase state, purchase was for a purchser cloud subscription
                        chart.purchased = false;
                        chart.purchaseJson = "";
                    }
                    // If the reply has no subscription level, it counts as 0 and is still passed
                    // to updateSyncState.
                    int cloudMode = resultJson.optInt("subscription_level",0);
                    AppUtils.updateSyncState(context,cloudMode);
                    // get time stamp from server
                    JSONObject valueObject = resultJson.getJSONObject("value");
                    // getJSONObject and getLong throw if "value" or "updated_seconds" is missing.
                    // The catch then logs the error and the chart is not written back.
                    chart.chartTimeStamp = valueObject.getLong("updated_seconds");
                    // update local copy of chart
                    chartStore.replaceGeneralChart(chart);
                } else if(status == 23){// show confirmation dialog
                    // Status 23 shows a confirmation dialog and leaves the local chart unchanged.
                    AppUtils.showConfirmDialog(context);
                } else if (status == 29) {// duplicate request so do nothing
                } else {// unknown error
                    // Any other status is only logged, with no toast, and the local chart is left
                    // unchanged.
                    AppUtils.logError(context, "FlagChartPurchasedAsync", "SetChartPurchase Duplicate request", "Result: " + response + "\n" + "Parameters:" + requestParams.toString(), null);
                }

            } catch (Exception e) {

                AppUtils.logError(context, "FlagChartPurchasedAsync", "JSonError", "Result: " + response + "\n" + "Parameters:" + requestParams.toString() + "\n" + "Error: " + AppUtils.stackTraceToString(e), null);
                showError();// to indicate opening Json object was not possible due to bad format
            }
        }


        // Returning true tells the Handler that the message was handled.
        return true;
    }

    // indicates error on request
    private void showError() {
        // Failures while reading the resource or showing the toast are ignored, because this is
        // only a notice to the user.
        try {

            String errorMessage = context.getResources().getString(R.string.cloud_error_message);
            AppUtils.showToast( errorMessage);

        } catch (Exception e) {
            // don't do anything
        }
    }


    public void start() {
        // start simply calls sendRequest, which does the work and returns before the reply
        // arrives.
        sendRequest();
    }

    /**
     * Method to send asynchronous update request
     * This sends a request along with the purchase info to flag or unflag based on the purchase_json param
     * @requires the chart struct must have the chart_id and all other params
     */
    public void sendRequest() {

        // With no network, nothing is sent and there is no toast, log or callback.
        if(AppUtils.isNetworkConnected(context)) {

            // requestParams is replaced on every send, so the error logs in onResponse show the
            // parameters of the latest request.
            requestParams = new HashMap<String, String>();

            try {
                // build request json to start with

                JSONObject requestObject = AppUtils.buildRequestJson("flagChartPurchase"); // gets user info, code and key to build request json, sets the action value

                // The server identifies the chart by chartId, so the copied chart must already
                // have its id set.
                requestObject.put("chart_id_to_flag",chart.chartId);

                if(flagOnly){// resetting purchase state, purchase was for a purchser cloud subscription
                    // The purchase JSON is left out here on purpose. The explicit false is what
                    // marks the chart as unpurchased.
                    requestObject.put("purchased_flag",false);// no purchase json, set this explicitly to mark chart as unpurchased
                } else {// purchasing this chart
                    requestObject.put("purchase_json",purchaseJson);// user has purchased this chart
                }

                // add parameters and values to params map
                requestParams.put("request_json", requestObject.toString());

                // send Request to the server
                HttpRequestTask httpRequest = new HttpRequestTask(this.context, requestParams, 19, this.handler, false, null);
                // The request runs asynchronously, and its reply is posted to handler, which
                // delivers it to onResponse.
                httpRequest.execute(ServerUrls.flagChartPurchaseUrl);

            } catch (Exception e) {
                // Exceptions while building or sending the request are only logged. The user sees
                // nothing and no reply will arrive.
                AppUtils.logError(this.context, "FlagChartPurchasedAsync", "Exception building request",AppUtils.stackTraceToString(e),  null);

            }
        }
    }

}
