/*
 * Requests a solar return chart, either new from a natal chart or as an update of an existing one,
 * and hands the raw response to a Handler under a code the caller chooses. onPreExecute builds the
 * request_json form field into params and shows a spinner. doInBackground posts params to
 * solarReturnChartUrl, and onPostExecute dismisses the spinner and sends the response with
 * httpRequestCode. Purchase details join the request only when all four purchase strings are
 * present.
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

public class SolarReturnChartTask extends AsyncTask {
    /**
     * Put into the message so the caller's handler can tell this response apart from others.
     */
    private final int httpRequestCode;
    private final boolean isUpdate;
    private final String chartId;
    private final String purchaseId, purchaseToken, purchaseSignature, purchaseExtra;
    private final ChartStructure chartData;

    /**
     * Held weakly so the pending task does not keep the Context alive; it is read only for the
     * dialog.
     */
    private final WeakReference contextRef;

    public SolarReturnChartTask(Context contextIn, ChartStructure currentChart, Handler handlerIn, int code, boolean updateFlag, String chartIdIn, String idIn, String theToken, String theSignature, String theExtraData) {
        handler = handlerIn;
        chartData = new ChartStructure(currentChart);
        contextRef = new WeakReference<>(contextIn);
        httpRequestCode = code;
        isUpdate = updateFlag;
        chartId = chartIdIn;
        purchaseId = idIn;
        purchaseToken = theToken;
        purchaseSignature = theSignature;
        purchaseExtra = theExtraData;
    }

    private HashMap params;
    private final Handler handler;
    private ProgressDialog progressDialog;

    /**
     * The varargs are ignored; the form posted is the params map built in onPreExecute.
     */
    protected String sendRequest(String... params) {
        return AppUtils.postForm(this.params, ServerUrls.solarReturnChartUrl);
    }

    protected void deliverResult(String result) {
        // Dismiss errors are swallowed so the handler still receives the response.
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {}
        }

        if (handler != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("httpRequest", httpRequestCode);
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

        try {
            JSONObject ox = AppUtils.buildRequestJson("makeSolarReturnChart");
            // An update sends only the flag and the chart id, so the name, year, source and
            // location fields are left out.
            if (isUpdate) {
                ox.put("is_update", true);
                ox.put("updating_chart_id", chartId);
            } else {
                // The notes become the chart name, and chart_request is added only when notes hold
                // text.
                if (chartData.notes != null && !chartData.notes.equals("")) {
                    JSONObject op = new JSONObject();
                    op.put("name_chart", chartData.notes);
                    ox.put("chart_request", op);
                }
                // The target year comes from transitYear and the source chart from natalChartId1.
                ox.put("target_year", chartData.transitYear);
                ox.put("source_id", chartData.natalChartId1);

                JSONObject os = new JSONObject();
                os.put("current_country", chartData.currentCountry);
                // Location values are sent as held, with no empty-string fallback for a missing
                // state.
                os.put("current_state", chartData.currentState);
                os.put("current_city", chartData.currentCity);
                ox.put("location", os);
            }

            // The purchase block is added only when none of the four purchase strings is null.
            if (purchaseId != null && purchaseToken != null && purchaseSignature != null && purchaseExtra != null) {
                ox.put("purchase_json", AppUtils.buildPurchaseJson(purchaseId, purchaseToken, purchaseSignature, purchaseExtra));
            }
            // request_json is the last put, so a failure above leaves params without it, and the
            // task still posts that map.
            this.params.put("request_json", ox.toString());
        } catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context, "LoadSolarReturnAsync", "Exception building request", AppUtils.stackTraceToString(e), null);
        }

        // Built after the request and always shown, with a message of its own for solar returns.
        Context context = (Context) contextRef.get();
        progressDialog = new ProgressDialog(context, R.style.NewDialog);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getResources().getString(R.string.wait_computation_sr_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        Objects.requireNonNull(progressDialog.getWindow()).setGravity(Gravity.CENTER);
        progressDialog.show();
    }
}
