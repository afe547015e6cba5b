package app.onboarding;

import android.content.Context;

import com.calranex.timepassages.Datastructures.SharedData;

import app.model.AstroConstants;

import app.chart2.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads every chart in a chart-list response: the default chart first, then natal charts, then
 * the other listed types. restore blocks the caller until all downloads finish or 8 minutes pass.
 */
public class ChartRestorer {
    /* queue chart restores with a thread pool here. */
    private static ThreadPoolExecutor executor;
    private final Context context;
    private final SharedData sharedData;

    public ChartRestorer(Context context) {
        super();
        this.context = context;
        sharedData = SharedData.getInstance();
    }

    /**
     * Expected shape: {"value": {"count": n, "value": {chartId: {...}, ...}}}. A missing key
     * throws, and the outer catch logs it.
     */
    private void restoreCharts2(JSONObject responseJSON) {
        try {
            // the chart list is nested in the response's value
            responseJSON = responseJSON.getJSONObject("value");
            // An empty list returns without waiting on the pool or running the related-chart step.
            if (responseJSON.getInt("count") <= 0) {
                return;
            }
            /* create list of chart ids. */
            JSONArray chartIdsJSONArray = responseJSON.getJSONObject("value").names();
            int numberOfCharts = 0;
            if (chartIdsJSONArray != null) {
                numberOfCharts = chartIdsJSONArray.length();
            }

            /* first time, restore the default chart */
            for (int i=0; i<numberOfCharts; i++) {
                String chartId = chartIdsJSONArray.getString(i);
                JSONObject chartJSON = responseJSON.getJSONObject("value").getJSONObject(chartId);
                // Only the first chart flagged is_default_user is queued; the break ends the
                // search.
                if (chartJSON.optBoolean("is_default_user", false)) {
                    ChartDownloadTask task = new ChartDownloadTask(context, chartId);

                    // queue this chart to download in the thread pool
                    executor.execute(task);
                    // Removing the default chart and re-reading the names keeps it out of the
                    // natal pass below.
                    responseJSON.getJSONObject("value").remove(chartId);
                    chartIdsJSONArray = responseJSON.getJSONObject("value").names();
                    numberOfCharts = numberOfCharts - 1;
                    break;
                }
            }

            /* then restore the natal charts */
            if (numberOfCharts > 0) {
                /* create list of chart ids to hold the remaining (not default) natal charts. */
                List<String> natalChartsList = new ArrayList<>();

                for (int i = 0; i < numberOfCharts; i++) {
                    String chartId = chartIdsJSONArray.getString(i);
                    JSONObject chartJSON = responseJSON.getJSONObject("value").getJSONObject(chartId);
                    // A chart without chart_type throws, which ends the whole restore in the outer
                    // catch before shutdown.
                    String chartType = chartJSON.getString("chart_type");
                    if (chartType.equals("natal")) {
                        ChartDownloadTask task = new ChartDownloadTask(context, chartId);
                        // queue this chart to download in the thread pool
                        executor.execute(task);
                        natalChartsList.add(chartId);
                    }
                }

                // remove natal chart ids from the chart list. The remaining charts are non-natal
                for (int i = 0; i < natalChartsList.size(); i++) {
                    responseJSON.getJSONObject("value").remove(natalChartsList.get(i));
                    numberOfCharts = numberOfCharts - 1;
                }

                // then restore the remaining (non natal) charts if they exist
                if (numberOfCharts > 0) {
                    chartIdsJSONArray = responseJSON.getJSONObject("value").names();
                    for (int i = 0; i < numberOfCharts; i++) {
                        String chartId = chartIdsJSONArray.getString(i);
                        JSONObject chartJSON = responseJSON.getJSONObject("value").getJSONObject(chartId);
                        String chartType = chartJSON.getString("chart_type");
                        // Chart types not listed here are never downloaded.
                        if (chartType.equals("transit") || chartType.equals("progression") || chartType.equals("solar arc")
                                || chartType.equals("relationship") || chartType.equals("composite")
                                || chartType.equals("solar return")) {
                            ChartDownloadTask task = new ChartDownloadTask(context, chartId);
                            // queue this chart to download in the thread pool
                            executor.execute(task);
                        }
                    }
                }
            }
            // Wait for all the charts to finish downloading with otherwise normal shut down behavior
            executor.shutdown();
            try {
                // The result of awaitTermination is not checked. After the 8-minute limit, related
                // charts are still added and the queue size reset while downloads may still be
                // running.
                executor.awaitTermination(8, TimeUnit.MINUTES);
                AppUtils.addAllRelatedCharts(context);
                sharedData.chartRestoreQueueSize.set(0);
            } catch (Exception e) {
                AppUtils.logError(context, "FullChartRestore", "Error waiting for awaitTermination to terminate", AppUtils.stackTraceToString(e),
                        null);
                sharedData.chartRestoreQueueSize.set(0);
            }

        } catch (Exception e) {
            AppUtils.logError(context, "FullChartRestore", "Exception in restoreCharts()", AppUtils.stackTraceToString(e), null);
        }

    }

    public void restore(JSONObject responseJSON) {
        // One thread per available processor. Core and max sizes are equal and the queue is
        // unbounded, so execute never rejects a task before shutdown.
        int threads = Runtime.getRuntime().availableProcessors();

        // A fresh pool is needed on each call because restoreCharts2 shuts down the one it used.
        executor = new ThreadPoolExecutor(threads, threads, 5L,
                AstroConstants.timeUnit, new LinkedBlockingQueue<>());

        // re-initialize the chartRestorerQueueSize
        sharedData.chartRestoreQueueSize.set(0);
        restoreCharts2(responseJSON);
    }

}
