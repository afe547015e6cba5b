/*
 * Uploads the chosen global chart, client and house-calculation settings to the server and handles
 * the reply. The constructor fixes which sections are sent. uploadSettings builds the request from
 * AppUtils' default settings JSON and passes it to HttpRequestTask as request type 44, together
 * with this object's Handler. The reply arrives as a Message at handleResponse. On status 0 it
 * stores the server timestamp in shared persistence, on status 8, 9 or 12 it resets user data, and
 * otherwise it logs and shows an error toast.
 */
package app.settings;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;
import app.chart2.AppUtils;
import app.chart2.HttpRequestTask;
import app.model.ServerUrls;
import app.onboarding.UserDataResetter;

import java.util.HashMap;

import org.json.JSONObject;

public class SettingsSyncer {

    private final boolean syncChartSettings;
    private final boolean syncClientSettings;
    private final boolean syncHouseCalc;
    private final boolean updateHouseCalcGlobally;
    private Context context;
    /**
     * Handler(Callback) binds to the Looper of the thread that builds the syncer, so that thread
     * must have one, and replies are handled on it.
     */
    private final Handler handler = new Handler(this::handleResponse);

    /**
     * updateHouseCalcGlobally is sent only when syncHouseCalc is true.
     */
    public SettingsSyncer(Context c, boolean syncChartSettings, boolean syncClientSettings, boolean syncHouseCalc, boolean updateHouseCalcGlobally){
        context = c;
        this.syncChartSettings = syncChartSettings;
        this.syncClientSettings = syncClientSettings;
        this.syncHouseCalc = syncHouseCalc;
        this.updateHouseCalcGlobally = updateHouseCalcGlobally;
    }

    /**
     * Reads the request type, body and parameters from the Bundle keys "httpRequest",
     * "httpResponse" and "TPParams". Every path returns true, so the message always counts as
     * consumed.
     */
    private boolean handleResponse(Message msg){
        JSONObject resultJson;
        SharedData sharedData = SharedData.getInstance();
        int httpRequestType = msg.getData().getInt("httpRequest");
        String result = msg.getData().getString("httpResponse");
        String params = msg.getData().getString("TPParams");

        // A missing or empty body is logged with its parameters and shown as an error before any
        // JSON parsing.
        if (result == null || result.equals("")) {
            AppUtils.logError(context, "NotifySettingsChanged", "Null response from cloud", "Result: " + result + "\n" + "Parameters: " + params, null);
            AppUtils.showToast(context.getResources().getString(R.string.htrError));
            return true;
        }
        try {
            resultJson = new JSONObject(result);
            switch (resultJson.getInt("status")) {
                case 0: { // Success
                    // Every successful reply updates the sync state, and subscription_level
                    // defaults to 0 when absent.
                    AppUtils.updateSyncState(context, resultJson.optInt("subscription_level", 0));

                    switch (httpRequestType) {
                        // 44 is the type uploadSettings sends. The server's updated_seconds
                        // becomes the local settings timestamp and is saved, and any other type is
                        // treated as unexpected.
                        case 44:
                            JSONObject serverTimestamp = resultJson.getJSONObject("value");
                            sharedData.persistence.settingsTimeStamp = serverTimestamp.getLong("updated_seconds");
                            sharedData.persistence.saveSettings();
                            break;
                        default:
                            AppUtils.logError(context, "NotifySettingsChanged", "bad network response", " for request:\nResult: " + result + "\nParameters: " + params, null);
                            AppUtils.showToast(context.getResources().getString(R.string.htrError));
                    }
                    break;
                }
                case 12:
                case 8:
                case 9: {
                    // Statuses 12, 8 and 9 all lead to the same full reset of user data.
                    new UserDataResetter(context).resetUserData(Boolean.TRUE);
                    break;
                }
                default: {
                    AppUtils.logError(context, "NotifySettingsChanged", "bad network response", " for request:\nResult: " + result + "\nParameters: " + params, null);
                    AppUtils.showToast(context.getResources().getString(R.string.htrError));
                }
            }
        } catch (final Exception e) {
            // Parse errors and missing keys end up here, for example a reply without "status" or a
            // "value" object lacking updated_seconds.
            AppUtils.logError(context, "NotifySettingsChanged", "Json Exception", "Result: " + result + "\n" + "Parameters: " + params + "\nError:" + AppUtils.stackTraceToString(e), null);
            AppUtils.showToast(context.getResources().getString(R.string.htrError));
        }
        return true;
    }

    public void uploadSettings() {
        // Without a network connection nothing is built or sent, and only a toast appears.
        if (AppUtils.isNetworkConnected(context)) {
            // Request Bundle
            HashMap<String, String> params = new HashMap<>();

            try {
                JSONObject incomingDefaults = AppUtils.buildDefaultSettingsJson();
                if (incomingDefaults != null) {
                    JSONObject request = AppUtils.buildRequestJson("updateGlobalSettings");
                    // Each section is copied from the defaults only when its flag is set. With
                    // only syncHouseCalc true, the request carries default_house_calc and
                    // update_house_calc_globally but neither settings object.
                    if (syncChartSettings)
                        request.put("global_chart_settings", incomingDefaults.getJSONObject("global_chart_settings"));
                    if (syncClientSettings)
                        request.put("global_client_settings", incomingDefaults.getJSONObject("global_client_settings"));
                    if (syncHouseCalc){
                        request.put("default_house_calc", incomingDefaults.getString("default_house_calc"));
                        request.put("update_house_calc_globally", updateHouseCalcGlobally);
                    }
                    // Request
                    params.put("request_json", request.toString());
                    // The whole request JSON travels as the single "request_json" field, and type
                    // 44 sends the reply to the timestamp branch of handleResponse.
                    new HttpRequestTask(context, params, 44, handler, false, null).execute(ServerUrls.updateGlobalSettingsUrl);
                } else {
                    AppUtils.logError(context, "NotifySettingsChanged", "Incoming defaults are null", null, null);
                }
            } catch (Exception e) {
                // This log uses the shared persistence context, not the syncer's own context.
                AppUtils.logError(SharedData.getInstance().persistence.context, "NotifySettingsChanged", "Exception building request: ", AppUtils.stackTraceToString(e), null);
            }
        } else {
            // The toast is the only feedback when offline, and no retry is scheduled here.
            AppUtils.showToast(context.getResources().getString(R.string.NoNetworkConnection));
        }
    }

}
