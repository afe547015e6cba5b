/*
 * Requests the current sky chart from the server as an AsyncTask and hands the raw response to a
 * Handler. onPreExecute runs first on the UI thread: it reads the current chart from
 * ChartsDBHelper and session values from SharedData, builds one request_json form field into
 * params, and shows a spinner if asked. doInBackground then posts that params map. onPostExecute
 * dismisses the spinner and sends the response, tagged 34, to the handler. The params field is the
 * state these phases share, and the AsyncTask call order fills it before the post reads it.
 */
package app.chart2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.model.ChartStructure;
import app.model.ServerUrls;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class CurrentChartTask extends AsyncTask {
    private final boolean useGps;
    private final boolean showProgress;

    /**
     * Held weakly so the pending task does not keep the Context alive; onPreExecute reads it back
     * for the database helper and the dialog.
     */
    private final WeakReference contextRef;

    public CurrentChartTask(Context contextIn, boolean useGpsIn, Handler handlerIn, boolean isShowProgress) {
        handler = handlerIn;
        contextRef = new WeakReference<>(contextIn);
        useGps = useGpsIn;
        showProgress = isShowProgress;
    }

    private HashMap params;
    private final Handler handler;
    private ProgressDialog progressDialog;

    /**
     * The varargs are ignored; the form posted is the params map built in onPreExecute, and
     * whatever postForm returns becomes the task result.
     */
    protected String sendRequest(String... params) {
        return AppUtils.postForm(this.params, ServerUrls.currentWithMoonUrl);
    }

    protected void deliverResult(String result) {
        // The dialog exists only when showProgress was set; dismiss errors are swallowed so the
        // handler still gets the response.
        if (showProgress) {
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {}
            }
        }

        if (handler != null) {
            Bundle bundle = new Bundle();
            // The receiving handler tells responses apart by the httpRequest int, which is 34 for
            // this task; TPParams carries the form that was sent.
            bundle.putInt("httpRequest", 34);
            bundle.putString("httpResponse", result);
            bundle.putString("TPParams", params.toString());
            Message message = Message.obtain();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Arrays.copyOf into String[] needs every execute argument to be a String, or it throws
        // ArrayStoreException; with no arguments it copies an empty array.
        return sendRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String)result);
    }

    @Override
    protected void onPreExecute() {
        params = new HashMap(); // We will fill this with all the params, then post them

        // Read session parameters
        SharedData sharedData = SharedData.getInstance();
        // WeakReference.get returns null once the Context has been collected, and the database
        // helper and dialog below both use this value.
        Context context = (Context) contextRef.get();
        ChartsDBHelper chartDB = ChartsDBHelper.getInstance(context);
        ChartStructure activeChart = chartDB.getCurrentChart();

        try {
            JSONObject os = new JSONObject();
            // With GPS, coordinates, timezone and DST come from persistence; otherwise place names
            // are sent and the server has only these to locate the chart.
            if (useGps) {
                os.put("gps_lat", sharedData.persistence.currentLatitude);
                os.put("gps_long", sharedData.persistence.currentLongitude);
                os.put("timezone", sharedData.persistence.currentTimezone);
                os.put("dst", sharedData.persistence.gpsDst);
            } else {
                if (activeChart != null) {
                    // City, state and country each fall back to their default on their own, so a
                    // chart with a city but an empty state sends its own city with the default
                    // state.
                    if (activeChart.currentCity != null && !activeChart.currentCity.isEmpty()) {
                        os.put("current_city", activeChart.currentCity);
                    } else {
                        os.put("current_city", sharedData.persistence.chartDefaultCity);
                    }
                    if (activeChart.currentState != null && !activeChart.currentState.isEmpty()) {
                        os.put("current_state", activeChart.currentState);
                    } else {
                        os.put("current_state", sharedData.persistence.chartDefaultState);
                    }
                    if (activeChart.currentCountry != null && !activeChart.currentCountry.isEmpty()) {
                        os.put("current_country", activeChart.currentCountry);
                    } else {
                        os.put("current_country", sharedData.persistence.chartDefaultCountry);
                    }
                } else {
                    os.put("current_city", sharedData.persistence.chartDefaultCity);
                    os.put("current_state", sharedData.persistence.chartDefaultState);
                    os.put("current_country", sharedData.persistence.chartDefaultCountry);
                }
            }

            JSONObject op = new JSONObject();
            op.put("location", os);

            // Without an active chart, settings come from a fresh ChartStructure and the house
            // system from the stored default.
            if (activeChart != null) {
                op.put("chart_settings", AppUtils.buildChartSettingsJson(activeChart));
                // The chart keeps a localized house system label; the map turns it into the key
                // the server expects.
                op.put("house_calc", sharedData.localizedToKeyHouseCalc.get(activeChart.houseCalc));
            } else {
                op.put("chart_settings", AppUtils.buildChartSettingsJson(new ChartStructure()));
                op.put("house_calc", sharedData.localizedToKeyHouseCalc.get(sharedData.persistence.defaultHousecalc));
            }

            JSONObject ot = new JSONObject();
            Calendar calendar = Calendar.getInstance();
            ot.put("target_day", calendar.get(Calendar.DAY_OF_MONTH));
            // Calendar.MONTH counts from zero, so March reads as 2 and is sent as 3; the hour is
            // on the 24-hour clock.
            ot.put("target_month", calendar.get(Calendar.MONTH) + 1);
            ot.put("target_year", calendar.get(Calendar.YEAR));
            ot.put("target_hour", calendar.get(Calendar.HOUR_OF_DAY));
            ot.put("target_minute", calendar.get(Calendar.MINUTE));
            op.put("target_date", ot);

            JSONObject ox = AppUtils.buildRequestJson("getCurrentWithMoon");
            ox.put("chart_request", op);
            // Tells the server which of the two location forms in the request applies.
            ox.put("use_gps_location", useGps);
            this.params.put("request_json", ox.toString());

        } catch (Exception e) {
            // request_json is put into params last, so any failure above leaves params without it,
            // and the task still posts that map.
            AppUtils.logError(SharedData.getInstance().persistence.context, "LoadCurrent", "Exception building request", AppUtils.stackTraceToString(e), null);
        }

        // Dialog errors are swallowed so a failed dialog never stops the request.
        if (showProgress) {
            try {
                progressDialog = new ProgressDialog(context, R.style.NewDialog);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(context.getResources().getString(R.string.wait_computation_msg));
                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);
                Objects.requireNonNull(progressDialog.getWindow()).setGravity(Gravity.CENTER);
                progressDialog.show();
            } catch (Exception ignored) {}
        }
    }
}
