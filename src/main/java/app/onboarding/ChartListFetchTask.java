/*
 * Posts a list-charts request to the server in the background and hands the raw reply to a
 * Handler. onPreExecute builds the form map on the calling thread, doInBackground posts that same
 * map, and onPostExecute wraps the reply in a Message. Because of this order, the params filled in
 * the first step are the ones that are posted and then echoed back.
 */
package app.onboarding;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Nullable;

import com.calranex.timepassages.Datastructures.SharedData;

import app.model.ServerUrls;

import app.chart2.AppUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class ChartListFetchTask extends AsyncTask {
    // handler used for sending messages back to calling activity
    private final Handler handler;
    //Form fields
    private HashMap params;
    //Id that needs to be sent back to target activity
    private final int requestId;

    public ChartListFetchTask(Handler handler, int requestId) {
        super();
        this.handler = handler;
        this.requestId = requestId;
    }

    @Override
    protected void onPreExecute() {
        // allocate the parameters
        this.params = new HashMap();
        try {
            JSONObject jsonData = AppUtils.buildRequestJson("listCharts");
            this.params.put("request_json", jsonData.toString());
        } catch (Exception e) {
            AppUtils.logError(SharedData.getInstance().persistence.context,"GetChartListAsync", "Exception building request", AppUtils.stackTraceToString(e), null);
        }
    }

    protected String sendRequest(String... urls) {
        // send the request
        return AppUtils.postForm(params, ServerUrls.listChartsUrl);
    }

    protected void deliverResponse(String response) {
        // With no handler the reply is dropped. Receivers tell replies apart by the "httpRequest"
        // id given to the constructor.
        if (this.handler != null) {
            Bundle data = new Bundle();
            data.putInt("httpRequest", requestId);
            data.putString("httpResponse", response);
            data.putString("TPParams",  this.params.toString());
            Message msg = Message.obtain();
            msg.setData(data);
            this.handler.sendMessage(msg);
        }

    }

    @Nullable
    @Override
    protected Object doInBackground(Object[] objects) {
        // Converts the varargs array to a String[] for sendRequest.
        return sendRequest(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute (Object o) {
        deliverResponse((String) o);
    }
}
