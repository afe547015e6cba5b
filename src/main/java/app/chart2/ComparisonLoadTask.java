/*
 * Builds a request for a relationship or composite chart, posts it in the background and hands the
 * server's reply to a Handler. onPreExecute runs first on the UI thread: it fills requestParams
 * with one request_json entry and may show a progress dialog. doInBackground then posts that map
 * to one of two URLs chosen by type, and onPostExecute closes the dialog and sends the reply. The
 * type field drives three choices in step: the request name, the URL and the dialog message.
 */
package app.chart2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.model.ServerUrls;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

public class ComparisonLoadTask extends AsyncTask {

    /**
     * Held weakly so the task does not by itself keep the context reachable; onPreExecute shows no
     * dialog once it is gone.
     */
    private final WeakReference contextRef;

    private final String type;

    private final String purchaseData;
    private final String purchaseSignature;
    private final String purchaseSku;
    private final String purchaseToken;

    private final boolean isUpdate; // is_update in request json
    private final String source1Id; // either chart id to update
                                    // or source1_chart_id in request json
    private final String source2Id; // source2_chart_id in request json

    private final boolean isRomantic; // else harmony

    private ProgressDialog progressDialog;

    private final int requestCode;
    private final Handler handler;

    /**
     * Created and filled in onPreExecute, then read by postRequest on the worker thread and by
     * deliverResult, so it is not ready before onPreExecute runs.
     */
    private HashMap requestParams;

    public ComparisonLoadTask(Context context, String relationshipType,
                              boolean romanticMode, boolean isUpdate,
                              String source1Id, String source2Id,
                              Handler handler, int requestCode,
                              String purchaseData, String purchaseSignature,
                              String purchaseSku, String purchaseToken) {
        super();
        this.handler = handler;

        this.contextRef = new WeakReference(context);

        this.type = relationshipType;
        this.requestCode = requestCode;

        this.source1Id = source1Id;
        this.source2Id = source2Id;
        this.isUpdate = isUpdate;
        this.isRomantic = romanticMode;

        this.purchaseData = purchaseData;
        this.purchaseSignature = purchaseSignature;
        this.purchaseSku = purchaseSku;
        this.purchaseToken = purchaseToken;
    }

    /**
     * The params are ignored; the URL comes from type alone. Only the exact string "relationship"
     * picks the relationship URL, and any other value falls through to the composite one. type
     * must be non-null.
     */
    protected String postRequest(String... params) {
        if(type.equals("relationship")) {
            return AppUtils.postForm(this.requestParams, ServerUrls.relationshipChartUrl);
        }else{
            return AppUtils.postForm(this.requestParams, ServerUrls.compositeChartUrl);
        }
    }

    /**
     * Runs on the UI thread after the post. Any exception from dismissing the dialog is swallowed
     * so the reply still reaches the handler. All data travels in the bundle: httpRequest holds
     * requestCode so the receiver can tell tasks apart, httpResponse holds the reply and TPParams
     * holds the sent parameters as text.
     */
    protected void deliverResult(String result) {
        if (progressDialog != null) {
            if(progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                }catch (Exception e) {
                    ;
                }
            }
        }
        if (this.handler != null) {
            Bundle responseBundle = new Bundle();
            responseBundle.putInt("httpRequest", this.requestCode);
            responseBundle.putString("httpResponse", result);
            responseBundle.putString("TPParams", this.requestParams.toString());
            Message responseMessage = Message.obtain();
            responseMessage.setData(responseBundle);
            handler.sendMessage(responseMessage);
        }

    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The copy into a String[] throws ArrayStoreException if any execute argument is not a
        // String, even though postRequest does not use them.
        return this.postRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    protected void onPostExecute(Object result) {
        this.deliverResult((String) result);
    }

    @Override
    protected void onPreExecute() {

        this.requestParams = new HashMap();

        try {
            JSONObject requestJson;
            if(type.equals("relationship")) {
                requestJson = AppUtils.buildRequestJson("makeRelationshipChart");
            }else{
                requestJson = AppUtils.buildRequestJson("makeCompositeChart");
            }
            // An update names only the chart being updated, through source1Id; source2Id and the
            // report flavor are left out. For example, isUpdate false with type "relationship" and
            // isRomantic true sends both source ids, return_2charts true and report_flavor
            // romantic_context.
            if(isUpdate) {
                requestJson.put("is_update", true);
                requestJson.put("updating_chart_id", source1Id);
            }else {
                requestJson.put("is_update", false);
                requestJson.put("source1_chart_id", source1Id);
                requestJson.put("source2_chart_id", source2Id);
                requestJson.put("return_2charts", true);
                if (type.equals("relationship")) {

                    if(isRomantic) {
                        requestJson.put("report_flavor", "romantic_context");
                    }else{
                        requestJson.put("report_flavor", "harmony_context");
                    }
                }
            }
            // Purchase details are attached only when all four are present; if any one is null the
            // request goes without them.
            if(purchaseData != null &&
                    purchaseSignature != null  &&
                    purchaseSku != null &&
                    purchaseToken != null) {
                String purchase_json = AppUtils.buildPurchaseJson(
                        purchaseData, purchaseSignature, purchaseSku, purchaseToken).toString();
                requestJson.put("purchase_json", purchase_json);
            }
            this.requestParams.put("request_json", requestJson.toString());
        }catch(Exception e) {
            String message = AppUtils.stackTraceToString(e);
            AppUtils.logError(SharedData.getInstance().persistence.context,
                    "LoadComparison", "Exception creating request", message, null);
        }

        Context context = (Context)this.contextRef.get();
        if(context != null) {
            this.progressDialog = new ProgressDialog(context, R.style.m_ProgressDialogTheme);
            this.progressDialog.setProgressStyle(0);
            if(type.equals("relationship")) {
                this.progressDialog.setMessage(context.getResources().getString(R.string.task_prog_relationshp_process));
            }else{
                this.progressDialog.setMessage(context.getResources().getString(R.string.task_prog_composite_process));
            }
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            Objects.requireNonNull(this.progressDialog.getWindow()).setGravity(17);
            this.progressDialog.show();
        }

    }
}
