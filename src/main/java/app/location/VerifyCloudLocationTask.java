/*
 * Sends a country, state and city to the location verification server on a background thread and
 * returns the reply text to a Handler. The constructor encodes the values into the request URL;
 * doInBackground runs runRequest, which calls fetchResponse; onPostExecute then runs sendResult,
 * which puts the reply in a Message bundle under "httpResponse". The reply is the body for HTTP
 * 200, null for any other status and an empty string if the request throws.
 */
package app.location;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.model.ServerUrls;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.HttpURLConnection;
import java.net.URL;

public class VerifyCloudLocationTask extends AsyncTask {
    private final String tag = "VerifyCloudLocationTask";

    private final Handler handler;
    private final String url;

    /**
     * Builds the full URL at construction, so the task only needs to be executed afterwards, with
     * no arguments.
     */
    public VerifyCloudLocationTask(String country, String state, String city, Handler handler) {
        this.handler = handler;
        // Values are percent-encoded as UTF-8, with spaces as %20. country and
        // state must be non-null, and a null city becomes "".
        country = encodeParam(country);
        state = encodeParam(state);
        String encodedCity = city != null ? encodeParam(city) : "";
        this.url = ServerUrls.timelocUrl + "?country=" + country + "&state=" + state + "&city=" + encodedCity;
    }

    /**
     * URLEncoder writes spaces as "+"; the replace turns "New York" into "New%20York", and "São
     * Paulo" becomes "S%C3%A3o%20Paulo".
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value.replaceAll(" ", "%20");
        }
    }

    protected String runRequest(String... args) {

        return fetchResponse(this.url);
    }

    public String fetchResponse(String url) {

        StringBuilder response = null;
        try {
            URL urlObj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            // POST is sent with no body, so every parameter travels in the query string.
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Body lines are concatenated without their line breaks.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                response = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }
        } catch (Exception e) {
            // An exception, including a timeout after 15 seconds, gives an empty reply rather than
            // null, which the dialog treats differently from an unreachable server.
            response = new StringBuilder();
        }
        return response == null ? null : response.toString();
    }

    /**
     * Nothing is sent when no handler was supplied.
     */
    protected void sendResult(String res) {

        if (handler != null) {
            Bundle bundle = new Bundle();
            bundle.putString("httpResponse", res);
            Message msg = Message.obtain();
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs on the background thread; the args are ignored because the URL was fixed in the
     * constructor.
     */
    @Override
    protected Object doInBackground(Object[] objectArray) {

        return this.runRequest((String[]) objectArray);
    }

    /**
     * Runs on the main thread, so the handler receives the reply there.
     */
    protected void onPostExecute(Object object) {

        this.sendResult((String) object);
    }
}
