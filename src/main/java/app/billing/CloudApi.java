/*
 * Registers a completed Google Play subscription purchase with the server and, by default, handles
 * the reply. sendRegistrationRequest packs the purchase details into a JSON request, stores it in
 * params and hands it to HttpRequestTask with request code 41. The reply arrives as a Message on
 * responseHandler, which runs on the main looper. The handler checks the request code and the JSON
 * status, then either marks the subscription active in shared persistence or logs and shows a
 * connection error. params is shared state that the handler reads for its logs, so a request must
 * have been sent before a reply is handled.
 */
package app.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.chart2.AppUtils;
import app.chart2.HttpRequestTask;
import app.model.ServerUrls;

import java.util.HashMap;

import org.json.JSONObject;

public class CloudApi {

    private final Context context;
    private final SharedData sharedData;
    private final String transactionId;
    private final String authToken;
    private final String appId;
    private final String purchasedItemId;
    private final Handler resultHandler;
    private HashMap params;

    public CloudApi(Context context, String transactionId, String signature, String purchaseData,
                    String purchasedProductId) {

        this.context = context;
        this.transactionId = transactionId;
        this.authToken = signature;
        this.appId = purchaseData;
        this.purchasedItemId = purchasedProductId;

        sharedData = SharedData.getInstance();
        // Reading responseHandler here works because instance field initializers run before the
        // constructor body, so the handler already exists when this line runs; with this
        // constructor the class handles its own reply.
        resultHandler = responseHandler;
    }

    public CloudApi(Context context, String transactionId, String signature, String purchaseData,
                    String purchasedProductId, Handler messageHandler) {

        this.context = context;
        this.transactionId = transactionId;
        this.authToken = signature;
        this.appId = purchaseData;
        this.purchasedItemId = purchasedProductId;

        sharedData = SharedData.getInstance();
        // With a caller-supplied handler, replies go there instead and responseHandler never runs,
        // so this class does not set the persistence flags itself.
        resultHandler = messageHandler;
    }

    private void showErrorToast() {
        AppUtils.showToast(context.getResources().getString(R.string.cant_connect));
    }

    public void execute2() {
        sendRegistrationRequest();
    }

    public void sendRegistrationRequest() {

        // A new map is built on each call, so the handler's logs show the parameters of the latest
        // request.
        params = new HashMap();

        try {

            // The signature is sent as the auth token and purchaseData as the app id; subscription
            // level 1 and the initial_purchase type are always claimed.
            JSONObject jsonRequest = AppUtils.buildRequestJson("adviseSubscriptionInfo");
            jsonRequest.put("gateway_identifier", "google_play_store");
            jsonRequest.put("purchased_item_id", purchasedItemId);
            jsonRequest.put("domain_customer_id", sharedData.persistence.customerId);
            jsonRequest.put("subscription_level", 1);
            jsonRequest.put("transaction_type", "initial_purchase");
            jsonRequest.put("gateway_transaction_id", transactionId);
            jsonRequest.put("gateway_transaction_auth_token", authToken);
            jsonRequest.put("gateway_app_id", appId);

            params.put("request_json", jsonRequest.toString());

            String requestUrl = ServerUrls.adviseSubscriptionInfoUrl;
            // Send the request
            HttpRequestTask requestTask = new HttpRequestTask(context, params,
                    41, resultHandler, false, null);
            // The request code 41 given to the task is the only code the handler accepts; a reply
            // carrying any other code is treated as an HTTP error.
            requestTask.execute(requestUrl);

        } catch (Exception e) {
            // Any failure while building the JSON or starting the task is shown as a connection
            // problem and logged; nothing is retried.
            showErrorToast();
            AppUtils.logError(context, "RegisterSubAsync", "Exception building request",
                    AppUtils.stackTraceToString(e), null);
        }
    }

    private final Handler responseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            SharedData sharedData = SharedData.getInstance();

            // The handler expects the request code and the response body under these bundle keys;
            // a missing int reads as 0, which fails the check against 41 below.
            int requestCode = msg.getData().getInt("httpRequest");
            String resultString = msg.getData().getString("httpResponse");

            if (resultString == null || resultString.isEmpty() ||
                    requestCode != 41) {

                AppUtils.logError(context, "RegisterSubAsync", "http error", "Request" + requestCode
                        + " Result: " + resultString + "\nParameters: " + params.toString(), null);

                showErrorToast();

            } else {

                try {
                    JSONObject jsonResult = new JSONObject(resultString);
                    int resultCode = jsonResult.getInt("status");

                    if (resultCode == 0) {

                        // A success status still needs a positive subscription_level; a missing
                        // field counts as 0 and goes to the not-updated branch.
                        int newSubLevel = jsonResult.optInt("subscription_level", 0);

                        if (newSubLevel > 0 ) {
                            sharedData.persistence.cloudAcknowledgedSubscription = true;
                            sharedData.persistence.hasActiveCloudSubscription = true;
                            sharedData.persistence.googleAccountHasSubscription = true;
                            // The three flags are saved right after they are set, so they are
                            // persisted together.
                            sharedData.persistence.saveSettings();

                            // The subscription was registered; if a product was purchased,
                            // hand the auth token on.
                            if (purchasedItemId != null) {
                                sharedData.chartRestoreState.acknowledgeSubscriptionPurchase(authToken, null);
                            }
                        } else {
                            AppUtils.logError(context, "RegisterSubAsync", "Did NOT update user, Result",
                                    resultString + "\nParameters: " + params.toString(), null);
                            showErrorToast();
                        }
                    } else if (resultCode == 8 || resultCode == 9) {
                        // Statuses 8 and 9 are logged as authorization failures; every other
                        // non-zero status falls to the generic response error below.
                        showErrorToast();
                        AppUtils.logError(context, "RegisterSubAsync", "Authorization error registering"
                                + " subscription", " Result: " + resultString + "\nParameters: "
                                + params.toString(), null);
                    } else {
                        AppUtils.logError(context, "RegisterSubAsync", "Response error",
                                " Result: " + resultString +
                                        "\nParameters: " + params.toString(), null);
                        showErrorToast();
                    }

                } catch (Exception e) {
                    // Reached when the body is not JSON or has no int status; the raw result is
                    // logged with the stack trace.
                    AppUtils.logError(context, "RegisterSubAsync", "Json error parsing subscription response",
                            AppUtils.stackTraceToString(e) + " Result: " + resultString +
                                    "\nParameters: " + params.toString(), null);
                    showErrorToast();
                }
            }
        }
    };
}
