/*
 * Fetches one chart from the server's getChart endpoint on a pool thread and stores it in the
 * local chart database. run() builds the request, posts it and passes the raw reply to
 * handleChartResponse, which reads the status, saves a successful chart and then loads its
 * interpretations. The shared chartRestoreQueueSize counter is raised once at the start of run()
 * and lowered once per task, either in handleChartResponse or in run()'s catch when the request
 * fails before a reply arrives.
 */
package app.onboarding;

import android.content.Context;

import com.calranex.timepassages.Datastructures.SharedData;

import app.model.ChartStructure;
import app.model.ServerUrls;

import app.chart2.ChartsDBHelper;
import app.chart2.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

/***************************************************************************************************
 *
 * Download a chart and save it in the database
 *
 */

public class ChartDownloadTask implements Runnable {

    /**
     * Built fresh in each run() and also quoted in handleChartResponse's error logs, so it must be
     * set before that method is called.
     */
    private HashMap requestParams;
    private final ChartsDBHelper database;
    private final Context context;
    private final String chartId;

    private final SharedData sharedData =  SharedData.getInstance();


    /**
     * Only resolves the database helper here; no network work happens until run().
     */
    public ChartDownloadTask(Context context, String chartId) {
        super();
        this.context = context;
        this.database = ChartsDBHelper.getInstance(context);
        this.chartId = chartId;
    }

    /**
     * Lowers the counter first, so empty, failed or unparseable replies still balance the
     * increment made in run().
     */
    private void handleChartResponse(String getChartResult) {


        sharedData.chartRestoreQueueSize.decrementAndGet();

        //Parse results from the getChart API call
        JSONObject inChart;
        int result;
        // A null or empty reply ends here silently, with nothing logged or saved.
        if (getChartResult == null || getChartResult.equals("")) {
            return;
        }

        try {
            inChart = new JSONObject(getChartResult);
            result = inChart.getInt("status");
            switch (result) {

                case 0:    //Success!

                    // Create a chartStructure object and fill it with the parsed results
                    ChartStructure chartStructure = new ChartStructure();
                    chartStructure.fromChartResult(context, inChart);
                    // Such a chart is neither stored nor given interpretations.
                    if (chartStructure.chartId.equals("-1")) {   // Error creating the chart structure
                        break;
                    }

                    // Handle transit/progression/solar arc charts
                    String chartType = chartStructure.chartType;
                    if (chartType != null && (chartType.equals("transit") || chartType.equals("progression") || chartType.equals("solar arc"))) {
                        // For these three types the matching placeholder row is removed before the
                        // downloaded chart is written by replaceGeneralChart.
                        database.deleteTransitPlaceholder(chartType, chartStructure);
                    }

                    // Insert / update the chart in the local DB
                    database.replaceGeneralChart(chartStructure);

                    // If the chart has data and is valid, load its interpretations
                    if (chartStructure.json != null && !chartStructure.invalidated) {
                        InterpretationLoader loader = new InterpretationLoader(context, chartStructure.chartType, chartStructure);
                        loader.loadInterpretations();
                    }
                    break;

                case 23:
                    // Status 23 only shows a confirmation dialog; the chart is not saved.
                    AppUtils.showConfirmDialog (context);
                    break;

                default:                    //Unhandled result error
                    AppUtils.logError(context, "ChartDownLoadTask", "status error occured with getChart results", "\nResult: " + getChartResult + "\nParameters: " + requestParams.toString(), null);
                    break;
            }

        } catch (Exception ex) {
            AppUtils.logError(context, "ChartDownLoadTask", "JSON error parsing getChart response", "\nResult: " + getChartResult + "\nParameters: " + requestParams + "\nError:" + AppUtils.stackTraceToString(ex), null);
        }
    }

    @Override
    public void run() {

        // Format the getChart request / parse results calls
        try {
            sharedData.chartRestoreQueueSize.incrementAndGet();

            // Build the getChart request
            this.requestParams = new HashMap();
            JSONObject jChartRequest = AppUtils.buildRequestJson("getChart");
            jChartRequest.put("image_type_is_base64", true);
            jChartRequest.put("chart_id", chartId);
            requestParams.put("request_json", jChartRequest.toString());

            // Issue the getChart request and handle the result
            String getChartResult = AppUtils.postForm(requestParams, ServerUrls.getChartUrl);
            handleChartResponse(getChartResult);

        } catch (Exception ex) {
            AppUtils.logError(context, "ChartDownLoadTask", "Error building getChart request", AppUtils.stackTraceToString(ex), null);
            // Matches the increment at the top of run(), since a request that fails to build or
            // send never reaches handleChartResponse.
            sharedData.chartRestoreQueueSize.decrementAndGet();
        }
    }
}
