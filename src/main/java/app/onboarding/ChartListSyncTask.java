package app.onboarding;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calranex.timepassages.Datastructures.SharedData;

import app.model.AstroConstants;
import app.model.ChartStructure;
import app.model.ServerUrls;

import app.chart2.ChartsDBHelper;
import app.chart2.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raw AsyncTask: doInBackground returns the String from listCharts as an Object, and onPostExecute
 * casts it back. A null or empty result means there is nothing to download, and the task still
 * reports success, unless the list request itself failed.
 */
public class ChartListSyncTask extends AsyncTask{

    private final String taskName = "SynchronizeUserData";
    private HashMap requestParams;
    private final WeakReference<Context> contextRef;
    private final Handler resultHandler;
    private final int requestId;
    private SharedData sharedData;
    private boolean hasChanged = false;
    private boolean listFailed = false;


    /***************************************************************************************************
     *
     *  ChartListSyncTask (AsyncTask) is responsible for synching chart data between the server and
     * the local sqlite DB. It consists of
     *      1. Execute the listCharts Astro Engine API call
     *      2. Parse the results, checking for changes in the chart list or chart misc data
     *          and creating a comma-delimited string of chart Ids needing updating. If there
     *          aren't any it returns a success result to the calling Activity
     *      3. If there are changed charts, it starts a thread pool to update them via the
     *          getChart Astro Engine API call
     *      4. After completing all chart updates, returns a success result to the calling
     *          Activity
     */
    public ChartListSyncTask(Context context, int requestId, Handler resultHandler) {
        this.requestId = requestId;
        this.resultHandler = resultHandler;
        this.contextRef = new WeakReference<>(context);
        sharedData = SharedData.getInstance();
     }

    /* downloadCharts - executes getChart services calls to download updated chart data
     *
     * Input:
     *      Context ct - Application context
     *      String toLoad - Comma-delimited list of chart Ids that need updating
     *
     * Process:
     *      Create a threadpool with a max number of threads equal to the number of cores
     *      in the host device minus 1 (but at least one), so we don't completely saturate the CPUs
     *      For each chart to update, create a ChartDownloadTask and add it as a thread in
     *      the threadpool.
     *      Wait for thread completions then post a message to the calling activity's UI to
     *      let it know we've completed.
     */
    private void downloadCharts (Context ct, String toLoad){


        if (!AppUtils.isNetworkConnected(ct)) {
            returnResults(false);
            return;
        }

        // Zero the counter before any ChartDownloadTask starts. Each task increments it once and
        // decrements it once, so it returns to zero when all tasks end.
        sharedData.chartRestoreQueueSize.set(0);
        sharedData.chartsDirty = true;
        hasChanged = true;

        int cores = Runtime.getRuntime().availableProcessors();
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // Core size equals max size, so the pool runs one thread fewer than the core count, but
        // never fewer than one. Example: 8 cores gives 7 threads, and 1 core gives 1 thread. The
        // queue is unbounded, so extra charts wait their turn and are never rejected.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(Math.max(1, cores -1), Math.max(1, cores -1), 5L, AstroConstants.timeUnit, queue);

        // Submit eacn chart to be updated
        ArrayList<String> chartStringData = new ArrayList<String>(Arrays.asList(toLoad.split(",")));
        for (int j = 0; j < chartStringData.size(); j++) {
            // Ids such as "a,,b" produce an empty entry, which is logged and skipped. split drops
            // trailing empties, so "a,b," yields only two ids.
            if (chartStringData.get(j) == null || chartStringData.get(j).equals("")) {
                AppUtils.logError(ct, taskName, "Trying to load chart with no id", "Incoming toLoad():" + chartStringData, null);
                continue;
            }

            // Add the download task to the execution queue
            ChartDownloadTask cdt = new ChartDownloadTask(ct, chartStringData.get(j));
            threadPool.execute(cdt);
        }
        // shutdown lets the queued downloads finish but accepts no new ones. Without it,
        // awaitTermination would only return at the timeout.
        threadPool.shutdown();

        // Wait for the chart download threads to complete then process the results
        try {
            // The boolean result is not checked. The steps below run whether every download
            // finished or the 8-minute wait ran out.
            threadPool.awaitTermination(8, TimeUnit.MINUTES);

            // This runs after the wait so that related charts are built from the full set of
            // downloaded charts.
            AppUtils.addAllRelatedCharts(ct);

            // Reset the queue counter and light the refresh flag
            sharedData.chartRestoreQueueSize.set(0);
            sharedData.chartsDirty = true;
            hasChanged = true;

            // Post the result to the calling handler
            returnResults(true);

        } catch (Exception ex) {
            // Reached if the wait is interrupted or addAllRelatedCharts throws. Callers are still
            // told that data changed.
            AppUtils.logError(ct, taskName, "Error waiting for awaitTermination to terminate", AppUtils.stackTraceToString(ex), null);
            sharedData.chartRestoreQueueSize.set(0);
            sharedData.chartsDirty = true;
            hasChanged = true;

            // Post the result to the calling handler
            returnResults(false);
        }
    }



    /*
     *    ReturnResults - Sends messages to Main Activity Handlers to complete actions post data load
     *
     * Process:
     *      If a handler was supplied, send it a message holding the request id, the result
     *      and whether any chart data changed.
     */
    private void returnResults(Boolean success){
        // If a handler is present, return the result via a message
        if ((resultHandler != null) && (success != null)) {
            // A null success sends no message, but syncPending below is still cleared. The Bundle
            // keys must match what the receiving handler reads.
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("httpRequest", requestId);
                bundle.putBoolean("httpResponse", success);
                bundle.putBoolean("hasChanged", hasChanged);

                // The message is delivered on the handler's own thread, whichever thread this runs
                // on.
                Message msg = Message.obtain();
                msg.setData(bundle);
                resultHandler.sendMessage(msg);

            } catch (Exception ex) {
                AppUtils.logError(contextRef.get(), taskName, "Error in returnResults", AppUtils.stackTraceToString(ex), null);
            }
        }

        // Reset the semaphore flag so another sync can begin
        sharedData.syncPending = false;
    }

    /* listCharts - issue the listCharts request and build the comma-delimited list of chart Ids to download
     */
    protected String listCharts(String... urls) {

        // Runs on the background thread from doInBackground. A null return reaches
        // startChartDownloads as "nothing to load", which reports success, except after a failed
        // request or an error status, which reports failure.
        String result;

        // Execute the request, wait for it to return and then pass the result to the onPostExecute method
        try {
            // This is a blocking network call and must stay off the main thread.
            result = AppUtils.postForm (this.requestParams, ServerUrls.listChartsUrl);

        } catch (Exception ex) {
            AppUtils.logError(this.contextRef.get(), taskName, "Error issuing listCharts http request", AppUtils.stackTraceToString(ex) + "For parameters: " + requestParams.toString(), null);
            listFailed = true;
            return null;
        }

        // Parse the JSON results
        boolean found = false;
        // The weak reference may already be cleared, in which case ct is null for every call
        // below.
        Context ct = this.contextRef.get();
        ChartsDBHelper dba = ChartsDBHelper.getInstance(ct);
        try {
            JSONObject jRoot = new JSONObject(result);
            JSONObject jChartList;
            int status = jRoot.getInt("status");
            // Status values are handled exactly as listed. Any other value falls to default and is
            // logged.
            switch (status) {
                case 1:
                case 7:
                    AppUtils.logError(ct, taskName, "listCharts - Chart engine returned error", result, null);
                    listFailed = true;
                    return null;

                case 8:
                case 12:
                case 9:

                    // Reset the local user data and restart the main activity
                    new UserDataResetter(ct).resetUserData(true);

                    return null;

                case 0:     // Successful call

                    // Pass on the subscription level from the response
                    int deviceApiVersion = jRoot.optInt("subscription_level", 0);
                    AppUtils.updateSyncState(ct, deviceApiVersion);
                    AppUtils.applyGlobalSettingsJson(ct, jRoot);

                    // If no charts on serer, delete all local chart data
                    jChartList = jRoot.getJSONObject("value");
                    // An empty server list deletes every local chart and its files, and nothing is
                    // downloaded.
                    if (jChartList.getInt("count") <= 0) {
                        AppUtils.deleteAllDataFiles(ct);
                        dba.deleteAllCharts();
                        return null;
                    }

                    //  For any charts that are new or were modified on the server, add them to the comma-delimited list
                    //  of chart Ids passed into the OnPostExecute callback
                    ArrayList<String> toLoad = new ArrayList<>();
                    ChartStructure chart;
                    JSONObject jDownLoadList = jRoot.getJSONObject("value").getJSONObject("value");
                    JSONArray jAllKeys = jRoot.getJSONObject("value").getJSONObject("value").names();
                    ArrayList<String> transitChartsToDelete = new ArrayList<>();

                    // If a local chart is not in the server chart list, delete it locally
                    ArrayList<String> localChartIds = dba.getAllChartIds();

                    // Compare each local chart against the server list, deleting, flagging or
                    // queueing it.
                    for (int i = 0; i < localChartIds.size(); i++) {
                        chart = dba.getGeneralChart(localChartIds.get(i));
                        if (chart == null) {
                            continue;
                        }
                        // These types and placeholders are local-only and never appear in the
                        // server list. Without this skip they would be deleted below as missing.
                        if (chart.chartType == null || chart.chartType.equals("current") || chart.chartType.equals("horoscope") || chart.chartType.equals("horoscopeTransitChartType") || chart.placeHolder) {
                            continue;
                        }
                        found = false;
                        // This is a linear scan of the server ids for each local chart, so the
                        // cost grows as local × server charts.
                        for (int stringIndex = 0; stringIndex < jAllKeys.length(); stringIndex++) {

                            // This chart is still on the server
                            if (jAllKeys.get(stringIndex).equals(chart.chartId)) {
                                found = true;
                                long chartTimeStamp = jRoot.getJSONObject("value").getJSONObject("value").getJSONObject(jAllKeys.getString(stringIndex)).getLong("updated_seconds");
                                long miscUpdateTime = jRoot.getJSONObject("value").getJSONObject("value").getJSONObject(jAllKeys.getString(stringIndex)).getLong("misc_updated_seconds");
                                boolean settingsUpdated = jRoot.getJSONObject("value").getJSONObject("value").getJSONObject(jAllKeys.getString(stringIndex)).getBoolean("settings_updated");

                                //Check whether the server has invalidated this chart
                                if (jRoot.getJSONObject("value").getJSONObject("value").getJSONObject(jAllKeys.getString(stringIndex)).getBoolean("invalid")) {

                                    // Server says the chart has been invalidated. If locally it hasn't, flag it as
                                    // invalid and save it locally.
                                    if (chart.invalidated == false) {
                                        sharedData.chartsDirty = true;
                                        hasChanged = true;
                                        chart.invalidated = true;
                                        dba.replaceGeneralChart(chart);
                                    }
                                } else {

                                    // Compare the local version to the server version of the chart
                                    if (settingsUpdated) {

                                        // This chart has had its settings changed on the server
                                        // Flag the chart as having changed and persist it locally
                                        if (chart.settingsUpdated == false) {
                                            sharedData.chartsDirty = true;
                                            hasChanged = true;
                                            chart.settingsUpdated = true;
                                            dba.replaceGeneralChart(chart);
                                        }
                                    } else {

                                        // Reload the chart if either update time differs from the local copy
                                        if ((miscUpdateTime != chart.miscUpdateTime) || (chartTimeStamp != chart.chartTimeStamp)) {
                                            toLoad.add(chart.chartId);
                                            sharedData.chartsDirty = true;
                                            hasChanged = true;
                                        }
                                    }
                                }
                                // Stop at the first match; found stays true.
                                break;
                            }
                        }
                        // chartType is non-null here because null types were skipped above.
                        if (!found) {
                            try {
                                // This chart has been deleted from the server. Delete the local chart data
                                sharedData.chartsDirty = true;
                                hasChanged = true;

                                // Transit, progression and solar arc charts also get their orphaned
                                // placeholders removed
                                if (chart.chartType.equals("transit") || chart.chartType.equals("progression") || chart.chartType.equals("solar arc")) {
                                    AppUtils.deleteOneChartInfo(ct, chart, false);
                                    dba.removeOrphanPlaceholders(chart);
                                } else {
                                    AppUtils.deleteAllChartInfo(ct, chart, true);
                                }
                            } catch (Exception ex) {
                                AppUtils.logError(ct, taskName, "Error checking for charts to delete", "Exception::" + AppUtils.stackTraceToString(ex), jRoot.toString());
                                // Aborting here keeps deletions already made and downloads
                                // nothing.
                                return null;
                            }
                        }
                    }

                    // Check all charts returned by the server to make sure they're present locally
                    try {
                        // Ids are read again after the deletions above. Charts queued by timestamp
                        // are local, so they match here and are never added to toLoad twice.
                        ArrayList<String> chartIds = dba.getAllChartIds();
                        for (int k = 0; k < jDownLoadList.length(); k++) {
                            // jDownLoadList and jAllKeys come from the same object, so the count
                            // and the key indexes line up.
                            String chartId = jAllKeys.getString(k);

                            String serverChartType = jRoot.getJSONObject("value").getJSONObject("value").getJSONObject(chartId).getString("chart_type");
                            // Only these seven types are fetched when missing locally. Other
                            // server types are ignored.
                            if (serverChartType == null || !(serverChartType.equals("natal") || serverChartType.equals("transit") || serverChartType.equals("progression") ||
                                            serverChartType.equals("solar arc") || serverChartType.equals("relationship") || serverChartType.equals("composite") ||
                                            serverChartType.equals("solar return"))) {
                                continue;
                            }
                            // Possibly add the natal/etc chart to the list
                            boolean match = false;
                            for (int chartNdx = 0; chartNdx < chartIds.size(); chartNdx++) {
                                if (chartId.equals(chartIds.get(chartNdx))) {
                                    match = true;
                                    break;
                                }
                            }
                            if (!match) {
                                sharedData.chartsDirty = true;
                                hasChanged = true;
                                toLoad.add(chartId);
                            }
                        }
                    } catch (Exception ex) {
                        AppUtils.logError(ct, taskName, "Error checking for new charts", "Exception::" + AppUtils.stackTraceToString(ex), jRoot.toString());
                        return null;
                    }

                    // Assemble the api search string for all the charts needing an update
                    try {
                        // Join the ids with commas. Example: [a, b, c] becomes "a,b,c", and an
                        // empty list becomes "", which means nothing to load.
                        StringBuilder buf = new StringBuilder();
                        int sz = toLoad.size();
                        for (int ndx = 0; ndx < sz; ndx++) {
                            buf.append(toLoad.get(ndx));
                            if (ndx < sz - 1) {
                                buf.append(",");
                            }
                        }
                        return buf.toString();
                    } catch (Exception ex) {
                        AppUtils.logError(ct, taskName, "Error building chart load String", "Exception::" + AppUtils.stackTraceToString(ex), jRoot.toString());
                        return null;
                    }

                default:    // Unhandled status
                    AppUtils.logError(ct, taskName, "Error received by listcharts", "error:" + status, jRoot.toString());
                    listFailed = true;
                    return null;
                }

        } catch (Exception ex) {
            AppUtils.logError(ct, taskName, "Exception processing listChart results", "Exception:" + AppUtils.stackTraceToString(ex) + " Result:" + result, null);
            return null;
        }
    }


    // onPostExecute - receives chart data and start the download
    protected void startChartDownloads(String chartIds) {

        // The list request failed, so report failure
        if (listFailed) {
            returnResults(false);
            return;
        }

        // Check if there are any charts to add / update
        if ((chartIds == null) || (chartIds.equals(""))) {
            // returnResults also clears syncPending.
            sharedData.syncPending = false;
            returnResults (true);
            return;
        }

        // Create a thread which will start a threadpool and execution the chart updates
        try {
            Context ct = contextRef.get();
            sharedData = SharedData.getInstance();
            // downloadCharts can block for up to 8 minutes in awaitTermination, so it runs on its
            // own thread instead of the main thread that calls onPostExecute.
            Runnable runnable =  ( () ->  downloadCharts(ct, chartIds) );
            Thread thread = new Thread(runnable);
            thread.start();

        } catch (Exception ex) {

            AppUtils.logError(this.contextRef.get(), taskName, "Error queing threadPool with new charts", AppUtils.stackTraceToString(ex), null);
            sharedData.chartRestoreQueueSize.set(0);
            sharedData.chartsDirty = true;
            hasChanged = true;
            returnResults(false);
        }

    }


    /* onPreExecute() - Construct the listCharts request
     */
    @Override
    protected void onPreExecute() {
        // Mark the semaphore
        sharedData.syncPending = true;
        // Reset per run, so each result reports only this sync's changes.
        hasChanged = false;
        listFailed = false;

        this.requestParams = new HashMap();
        JSONObject jsonRequest;

        // Format the listCharts call
        try {

            // Build one call for all charts on the server
            jsonRequest = AppUtils.buildRequestJson("listCharts");
            this.requestParams.put("request_json", jsonRequest.toString());

        } catch (Exception ex) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "GetChartListAsync", "Exception building request", AppUtils.stackTraceToString(ex), null);
            sharedData.syncPending = false;
            // After cancel, onPostExecute is not called and no result message is sent, which is
            // why syncPending is cleared just above.
            this.cancel(true);
        }
    }



    // calls the main method to do the actual http request
    // On completion this initiates thread pool for chart updates and initiates return of
    // status to receiving activity
    @Override
    protected Object doInBackground(Object[] objects) {
        // The raw execute(...) passes an Object[]; its entries are copied into a String[].
        return listCharts(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    // onPostExecute hands the list of chart Ids to startChartDownloads
    @Override
    protected void onPostExecute(Object chartIds) {
        // A null from listCharts casts to a null String and is treated as nothing to load.
        startChartDownloads ((String) chartIds);
    }
}
