/*
 * Asks the server to delete one chart by id in the background and passes the reply to a Handler.
 * onPreExecute builds requestParams with a single request_json entry naming chartId. If
 * showProgress is set and the context is still reachable, it also shows a progress dialog.
 * doInBackground posts the map to the fixed delete URL, and onPostExecute closes any dialog and
 * sends the reply under the same bundle keys the other request tasks here use.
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

import org.json.JSONObject;

public class DeleteChartTask extends AsyncTask {

    private final WeakReference contextRef;

    private final boolean showProgress;
    private ProgressDialog progressDialog;

    private final int requestCode;
    private final Handler handler;

    /**
     * Filled in onPreExecute before the post runs; postRequest and deliverResult both read it.
     */
    private HashMap requestParams;

    private final String chartId;

    public DeleteChartTask(Context context, String chartId,
                           Handler handler, int requestCode, boolean showProgress) {
        super();
        this.handler = handler;
        this.chartId = chartId;
        this.contextRef = new WeakReference(context);

        this.requestCode = requestCode;
        this.showProgress = showProgress;
    }

    /**
     * The params are ignored; the URL is always the delete URL.
     */
    protected String postRequest(String... params) {
        return AppUtils.postForm(this.requestParams, ServerUrls.deleteInvalidateChartsUrl);
    }

    /**
     * If showProgress was false, progressDialog stays null and only the handler step runs. An
     * exception from dismiss is swallowed so delivery still happens. The bundle holds requestCode
     * under httpRequest, the reply under httpResponse and the sent parameters as text under
     * TPParams.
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
        // Every execute argument must be a String or the copy throws ArrayStoreException.
        return this.postRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    protected void onPostExecute(Object result) {
        this.deliverResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        this.requestParams = new HashMap();

        try {
            JSONObject requestJson = AppUtils.buildRequestJson("deleteInvalidateCharts");
            requestJson.put("chart_id_to_delete", chartId);
            this.requestParams.put("request_json", requestJson.toString());

        }catch(Exception e) {
            AppUtils.logError(
                    SharedData.getInstance().persistence.context,
                    "DeleteChart",
                    "Error building request",
                    AppUtils.stackTraceToString(e), null);

        }

        Context context = (Context) this.contextRef.get();
        // No dialog appears when the context has been collected or when showProgress is false.
        if(context != null) {
            if (this.showProgress) {
                this.progressDialog = new ProgressDialog(context, R.style.m_ProgressDialogTheme);
                this.progressDialog.setProgressStyle(0);
                this.progressDialog.setMessage(context.getResources().getString(R.string.task_prog_deleting));
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.getWindow().setGravity(17);
                this.progressDialog.show();
            }
        }


    }
}
