/*
 * Posts a caller-supplied parameter map, off the UI thread, to the URL given as the first execute
 * argument, and returns the reply to a Handler. While it runs it can show a progress dialog with
 * the caller's message. Unlike the chart-specific tasks, it builds no request itself:
 * requestParams is taken as given and only read.
 */
package app.chart2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calranex.timepassages.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class HttpRequestTask extends AsyncTask {

    private final WeakReference contextRef;
    private final String progressMessage;

    private final boolean showProgress;
    private ProgressDialog progressDialog;

    private final int requestCode;
    private final Handler handler;

    private final HashMap requestParams;


    public HttpRequestTask(Context context, HashMap requestParams, int requestCode, Handler handler,
                           boolean showProgress, String progressMessage) {
        super();
        this.requestParams = requestParams;
        this.requestCode = requestCode;
        this.handler = handler;

        this.contextRef = new WeakReference(context);
        this.showProgress = showProgress;
        this.progressMessage = progressMessage;
    }

    /**
     * Only urls[0] is used; execute must get at least one String URL, or the array access throws.
     */
    protected String postRequest(String... urls) {
        return AppUtils.postForm(this.requestParams, urls[0]);
    }

    /**
     * The reply goes in httpResponse beside requestCode in httpRequest, so one Handler can serve
     * several tasks. TPParams carries requestParams as text, so the map must be non-null.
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
        return this.postRequest(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    protected void onPostExecute(Object result) {
        this.deliverResult((String) result);
    }

    @Override
    protected void onPreExecute() {
        // When showProgress is true the context must still be reachable, since it is passed
        // straight to the dialog without a null check.
        if (showProgress) {
            Context context = (Context) this.contextRef.get();
            this.progressDialog = new ProgressDialog(context, R.style.m_ProgressDialogTheme);
            this.progressDialog.setProgressStyle(0);
            this.progressDialog.setMessage(progressMessage);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.getWindow().setGravity(17);
            this.progressDialog.show();
        }

    }

}
