/*
 * Posts a daily-chart request for one chart and target date on a background thread and hands the
 * raw response to a Handler. onPreExecute runs on the UI thread: it builds the single form
 * parameter "request_json" and shows a spinner dialog. doInBackground posts that parameter with
 * AppUtils.postForm. onPostExecute dismisses the dialog and sends a Message whose bundle carries
 * request code 35, the response and the parameters.
 */
package app.horoscope;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.chart2.AppUtils;
import app.model.ChartStructure;
import app.model.ServerUrls;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class LoadHoroscopeTask extends AsyncTask {

    /**
     * The context is held weakly; if it has been cleared by the time onPreExecute runs, the
     * request still goes out without a dialog.
     */
    private final WeakReference contextRef;
    private final Handler handler;
    private final ChartStructure chart;
    private final int targetYear;
    private final int targetHour;
    private final int targetMonth;
    private final int targetDay;
    private final int targetMinutes;
    private final boolean withTime;

    private ProgressDialog progressDialog;

    private HashMap<String, String> requestParams;

    public LoadHoroscopeTask(Context context, ChartStructure chart, boolean withTime, int targetYear, int targetMonth, int targetDay, int targetHour, int targetMinutes, Handler handler) {
        this.handler = handler;
        this.chart = new ChartStructure(chart);
        contextRef = new WeakReference<>(context);
        this.withTime = withTime;
        this.targetYear = targetYear;
        this.targetMonth = targetMonth;
        this.targetDay = targetDay;
        this.targetHour = targetHour;
        this.targetMinutes = targetMinutes;
    }

    /**
     * The URL arguments are ignored. requestParams is filled in onPreExecute, which AsyncTask runs
     * before doInBackground; if building the JSON failed, it may be sent empty.
     */
    protected String requestHoroscope(String... urls) {

        String tpUrl = ServerUrls.dailyChartUrl;

        return AppUtils.postForm(requestParams, tpUrl);
    }

    protected void deliverResponse(String result) {

        // The dialog is absent when no context was available, and dismissal errors are swallowed
        // so the response is still delivered.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }

        if (handler != null) {
            Bundle bundle = new Bundle();
            // The handler tells this response apart by the code 35, and also receives the response
            // string, which may be whatever postForm returned, and the parameters as text.
            bundle.putInt("httpRequest", 35);
            bundle.putString("httpResponse", result);
            bundle.putString("TPParams", requestParams.toString());

            Message msg = Message.obtain();
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The task is a raw AsyncTask, so the parameters arrive as Object[] and are copied into a
        // String[]; a non-String element would throw ArrayStoreException.
        return requestHoroscope(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverResponse((String) o);
    }

    @Override
    protected void onPreExecute() {
        requestParams = new HashMap<>();

        try {
            JSONObject targetDate = new JSONObject();

            targetDate.put("target_year", targetYear);
            // Sends the month plus one, so a zero-based month 0 goes out as 1.
            targetDate.put("target_month", (targetMonth + 1));
            targetDate.put("target_day", targetDay);

            // Hour and minutes are sent only when withTime is set, and the same flag adds
            // "add_transit_chart" to the request below.
            if (withTime) {
                targetDate.put("target_hour", targetHour);
                targetDate.put("target_minutes", targetMinutes);
            }

            JSONObject chartRequest = new JSONObject();
            chartRequest.put("target_date", targetDate);

            JSONObject requestJson = AppUtils.buildRequestJson("makeDailyChart");
            requestJson.put("source_id", chart.chartId);
            requestJson.put("chart_request", chartRequest);

            if (withTime)
                requestJson.put("add_transit_chart", true);

            requestParams.put("request_json", requestJson.toString());
        } catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "LoadHoroscope", "Exception building request",
                    AppUtils.stackTraceToString(e), null);
        }

        Context context = (Context) this.contextRef.get();

        // With no context there is no dialog, and deliverResponse checks for that.
        if (context == null) return;

        progressDialog = new ProgressDialog(context, R.style.ProgrammGlobalTheme);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getResources().getString(R.string.processing));
        progressDialog.setIndeterminate(true);

        // Outside touches cannot close the spinner; deliverResponse dismisses it when the response
        // arrives.
        progressDialog.setCanceledOnTouchOutside(false);

        Window window = progressDialog.getWindow();
        // Throws if the dialog has no window, before show is called.
        Objects.requireNonNull(window).setGravity(Gravity.CENTER);
        progressDialog.show();
    }
}
