/*
 * Sends one transit chart request to the server as an AsyncTask and hands the raw response to a
 * Handler. The flow runs in three steps. onPreExecute, on the UI thread, builds the JSON request
 * into requestParams and shows a spinner dialog. doInBackground posts that form to
 * transitChartUrl. onPostExecute dismisses the dialog and sends a Message whose Bundle carries the
 * request code, the response and the request parameters. requestParams is shared across these
 * steps, so sendRequest depends on onPreExecute having run first.
 */
package app.chart2;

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

import app.model.ChartStructure;
import app.model.ServerUrls;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class TransitChartTask extends AsyncTask {
    private final WeakReference contextRef;
    private final ChartStructure chart;
    private final int requestCode;
    private final boolean isUpdate;
    private final boolean autoDelete;
    private final String chartId, purchaseId, purchaseSku, purchaseToken, purchasePackage;
    private final String requestSubtype;
    private ProgressDialog progressDialog;
    private HashMap requestParams;  // Form fields of the request
    private final Handler resultHandler;

    public TransitChartTask(Context c, String dataOptions, boolean showDeviceChart, ChartStructure c1, Handler handler, int requestCode, boolean isUpdate, String chartId, String purchaseId, String purchaseSku, String purchaseToken, String purchasePackageCode) {
        super();
        this.resultHandler = handler;
        // The task holds a new ChartStructure built from c1 rather than the caller's instance.
        this.chart = new ChartStructure(c1);
        // The context is held weakly so the task does not keep it alive. onPreExecute reads it
        // back to build the dialog.
        this.contextRef = new WeakReference(c);
        this.requestSubtype= dataOptions;
        this.requestCode = requestCode;
        this.isUpdate = isUpdate;
        this.chartId = chartId;
        this.purchaseId= purchaseId;
        this.purchaseSku = purchaseSku;
        this.purchaseToken = purchaseToken;
        this.purchasePackage = purchasePackageCode;
        // The showDeviceChart argument is stored as autoDelete. It decides whether
        // auto_delete_days is added to the request.
        this.autoDelete = showDeviceChart;
     }
    /**
     * The params are ignored. The request body comes only from requestParams, which onPreExecute
     * fills.
     */
    protected String sendRequest(String... params){
        String response = "";
        response =
                AppUtils.postForm(requestParams, ServerUrls.transitChartUrl);
        return response;
    }
    protected void deliverResult(String response){
        // Dismissal errors are swallowed so the result is still delivered to the handler.
        if (progressDialog != null) if (progressDialog.isShowing()) try{progressDialog.dismiss();}catch(Exception e){}
        if (resultHandler != null){
            // TPParams carries the request that was sent, not the response
            Bundle bundle = new Bundle();
            // Receivers read the results under the keys httpRequest, httpResponse and TPParams.
            bundle.putInt("httpRequest", requestCode);
            bundle.putString("httpResponse", response);
            bundle.putString("TPParams", requestParams.toString());
            Message message = Message.obtain();
            message.setData(bundle);
            resultHandler.sendMessage(message);
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The execute arguments are copied into a String array. Arrays.copyOf throws
        // ArrayStoreException if any of them is not a String.
        return sendRequest(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        requestParams = new HashMap();
        try {
            JSONObject jsRequest_base = AppUtils.buildRequestJson("makeTransitChart");
            // An update sends only the existing chart id. No target date or source chart is built.
            if (isUpdate){
                jsRequest_base.put("is_update", true);
                jsRequest_base.put("transit_chart_id", chartId);
            } else {
                // -------------- Target date/time ----------------------------------------
                JSONObject jsTargetPrirobai = new JSONObject();
                jsTargetPrirobai.put("target_year", chart.transitYear);
                // The stored month is raised by one before sending, so a stored 11 goes out as 12.
                jsTargetPrirobai.put("target_month", (chart.transitMonth + 1));
                jsTargetPrirobai.put("target_day", chart.transitDay);
                jsTargetPrirobai.put("target_hour24", chart.transitHour);
                jsTargetPrirobai.put("target_minutes", chart.transitMinute);
                JSONObject jsRequest_params = new JSONObject();
                jsRequest_params.put("request_subtype", requestSubtype);

                jsRequest_params.put("target_date", jsTargetPrirobai);

                // The notes name the transit chart
                if (chart.notes != null && !chart.notes.equals("")) {
                    jsRequest_params.put("name_chart", chart.notes);
                }
                //----------------------------------------------------------------------
                jsRequest_base.put("chart_request", jsRequest_params);
                jsRequest_base.put("source_id", chart.natalChartId1);
                jsRequest_base.put("is_update", false);
                // Auto-deletion is requested with a fixed value of 5 days.
                if (autoDelete )
                    jsRequest_base.put("auto_delete_days", 5);
            }

            // Purchase data is attached only when all four purchase values are non-null. If any
            // one is null, the purchase is omitted.
            if (purchaseId != null && purchaseSku != null && purchaseToken != null && purchasePackage != null)
                jsRequest_base.put("purchase_json", AppUtils.buildPurchaseJson(purchaseId, purchaseSku, purchaseToken, purchasePackage));
            // The whole request travels as one form field named request_json.
            requestParams.put("request_json", jsRequest_base.toString());
        }catch (Exception e){
            // If building the JSON throws, the error is logged and request_json is not set. The
            // dialog is still shown and the request still runs.
            AppUtils.logError(SharedData.getInstance().persistence.context, "LoadTransProgressions", "Exception building request", AppUtils.stackTraceToString(e), null);
        }
        Context c = (Context)contextRef.get();
        progressDialog = new ProgressDialog(c, R.style.MyDialogTheme);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(c.getResources().getString(R.string.please_wait_for_transits));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
        Window window = progressDialog.getWindow();
        // This throws NullPointerException if the dialog has no window.
        Objects.requireNonNull(window);
        window.setGravity(Gravity.CENTER);
        this.progressDialog.show();
    }

}
