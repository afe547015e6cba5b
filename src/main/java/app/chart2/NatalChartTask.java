/*
 * Asks the server to create or update a natal chart from a ChartStructure and passes the raw
 * response to a Handler. onPreExecute, on the UI thread, turns the chart's birth date, places,
 * names and settings into one request_json form field in params, then shows a spinner.
 * doInBackground posts params to natalChartUrl, and onPostExecute dismisses the spinner and sends
 * the response, tagged 10, to the handler. The constructor flags decide which update and settings
 * fields join the request.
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
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class NatalChartTask extends AsyncTask {
    private final boolean isUpdate;
    private final boolean isSettingsUpdate;
    private final boolean useDstOverride;
    /**
     * A ChartStructure built from the caller's chart; onPreExecute reads all request fields from
     * it.
     */
    private final ChartStructure chartData;
    private final String requestId;
    private final String chartId;

    /**
     * Held weakly so the pending task does not keep the Context alive; it is needed only for the
     * dialog.
     */
    private final WeakReference contextRef;

    public NatalChartTask(Context contextIn, boolean updateFlag, boolean settingsFlag, boolean dstFlag, String chartIdIn, ChartStructure structIn, String requestIdIn, Handler handlerIn) {
        handler = handlerIn;
        chartData = new ChartStructure(structIn);
        contextRef = new WeakReference<>(contextIn);
        isUpdate = updateFlag;
        isSettingsUpdate = settingsFlag;
        useDstOverride = dstFlag;
        chartId = chartIdIn;
        requestId = requestIdIn;
    }

    private HashMap params;
    private final Handler handler;
    private ProgressDialog progressDialog;

    /**
     * The varargs are ignored; the form posted is the params map built in onPreExecute.
     */
    protected String sendRequest(String... params) {
        return AppUtils.postForm(this.params, ServerUrls.natalChartUrl);
    }

    protected void deliverResult(String result) {
        // Dismiss errors are swallowed so the response is still delivered.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {}
        }

        if (handler != null) {
            Bundle bundle = new Bundle();
            // The receiving handler tells responses apart by the httpRequest int, which is 10 for
            // this task.
            bundle.putInt("httpRequest", 10);
            bundle.putString("httpResponse", result);
            bundle.putString("TPParams", params.toString());
            Message message = Message.obtain();
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Every execute argument must be a String, or Arrays.copyOf throws ArrayStoreException.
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

        try {
            JSONObject os = new JSONObject();
            os.put("birth_year", chartData.birthYear);
            // The server gets birthMonth plus one, so a stored 11 is sent as 12.
            os.put("birth_month", chartData.birthMonth + 1);
            os.put("birth_day", chartData.birthDay);
            os.put("birth_hour_24", chartData.birthHour);
            os.put("birth_minutes", chartData.birthMinute);

            JSONObject op = new JSONObject();

            op.put("birth_date", os);

            os = new JSONObject();
            os.put("country", chartData.birthCountry);
            os.put("city", chartData.birthCity);
            // A state that is null or the literal text "null" is sent as an empty string;
            // current_state below follows the same rule.
            if ((chartData.birthState != null) && !chartData.birthState.equals("null")) {
                os.put("state", chartData.birthState);
            } else {
                os.put("state", "");
            }
            os.put("current_country", chartData.currentCountry);
            os.put("current_city", chartData.currentCity);
            if ((chartData.currentState != null) && !chartData.currentState.equals("null")) {
                os.put("current_state", chartData.currentState);
            } else {
                os.put("current_state", "");
            }
            op.put("location", os);

            op.put("first_name", chartData.firstName);
            op.put("last_name", chartData.lastName);
            op.put("sunrise", chartData.sunRise);
            // House system and category are stored as localized labels; the SharedData maps turn
            // them into the server's keys.
            op.put("house_calc", sharedData.localizedToKeyHouseCalc.get(chartData.houseCalc));
            op.put("notes", chartData.notes);
            op.put("is_default_user", chartData.defaultUser);
            op.put("category", sharedData.localizedToKeyChartCategories.get(chartData.category));
            op.put("chart_settings", AppUtils.buildChartSettingsJson(chartData));

            JSONObject ox = AppUtils.buildRequestJson("makeNatalChart");
            ox.put("settings_locked", false);
            // request_id is added only when the caller gave one.
            if (requestId != null) ox.put("request_id", requestId);
            // Only updates carry the chart id and the LMT fields. dst_override is added only when
            // useDstOverride is true.
            if (isUpdate) {
                ox.put("is_update", true);
                ox.put("updating_chart_id", chartId);
                if (useDstOverride) op.put("dst_override", chartData.dayLight);
                op.put("lmt_atlas", chartData.lmtAtlas);
                op.put("lmt_override", chartData.lmtOverride);
            }
            // Independent of isUpdate, so a request can carry both flags.
            if (isSettingsUpdate) {
                ox.put("is_settings_update", true);
            }
            ox.put("chart_request", op);
            this.params.put("request_json", ox.toString());
        } catch (Exception e) {
            // request_json is put into params last, so any failure above leaves params without it,
            // and the task still posts that map.
            AppUtils.logError(SharedData.getInstance().persistence.context, "LoadNatal", "Exception building request", AppUtils.stackTraceToString(e), null);
        }

        // The dialog is built only after the request is ready and, unlike in the current-chart
        // task, is always shown.
        Context context = (Context) contextRef.get();
        progressDialog = new ProgressDialog(context, R.style.NewDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getResources().getString(R.string.wait_computation_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        Objects.requireNonNull(progressDialog.getWindow()).setGravity(Gravity.CENTER);
        progressDialog.show();
    }
}
