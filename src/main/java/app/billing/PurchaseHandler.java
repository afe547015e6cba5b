/*
 * Runs one in-app purchase through the shared billing client and reports the outcome to a caller's
 * handler. startPurchase checks the network and billing readiness, then launches the flow with
 * messageHandler as the callback. handlePurchaseResult reads the billing result, consumes a
 * successful purchase and calls sendResult, which echoes the order details back. Every path ends
 * in a sendResult call, and RESULT_OK is sent only for a successful purchase that names a SKU.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calranex.timepassages.Datastructures.SharedData;
import com.calranex.timepassages.R;

import app.chart2.AppUtils;

public class PurchaseHandler {

    private Context context;
    private SharedData sharedData;
    private final Handler replyHandler;
    private final String productId;
    private String skuName;
    private String orderId;
    private String orderToken;
    private String packageName;

    public PurchaseHandler(Context context, String productId, Handler replyHandler) {
        this.context = context;
        this.productId = productId;
        this.replyHandler = replyHandler;
        sharedData = SharedData.getInstance();
    }

    /**
     * Handler(Callback) binds to the current thread's Looper, so a PurchaseHandler must be
     * constructed on a thread that has one, such as the main thread.
     */
    final Handler messageHandler = new Handler(message -> handlePurchaseResult(message));

    private boolean handlePurchaseResult(Message msg) {

        int requestCode = msg.getData().getInt("purchaseResponseCode");
        // The order fields are kept in instance state so sendResult can echo them; before any
        // result arrives they are null.
        skuName = msg.getData().getString("purchaseOrderSkuName");
        orderId = msg.getData().getString("purchaseOrderId");
        orderToken = msg.getData().getString("purchaseOrderToken");
        packageName = msg.getData().getString("purchaseOrderPackageName");

        try {

            if (requestCode == 0) {

                // The purchase token is consumed on every success code, even when no SKU name came
                // back.
                sharedData.chartRestoreState.consumePurchase(orderToken);

                if (skuName != null) {

                    AppUtils.logFacebookEvent(skuName);
                    sendResult(Activity.RESULT_OK);
                } else {
                    sendResult(Activity.RESULT_CANCELED);
                }
            } else if (requestCode == 1) {

                // Code 1 cancels without a toast, while any other non-zero code shows a purchase
                // error first.
                sendResult(Activity.RESULT_CANCELED);
            } else {

                AppUtils.showToast(context.getResources().getString(R.string.error_purchase));
                sendResult(Activity.RESULT_CANCELED);
            }

        } catch (Exception e) {
            sendResult(Activity.RESULT_CANCELED);
        }

        // Returning true tells the Handler that the message was handled.
        return true;
    }

    private void sendResult(int purchaseStatus) {

        if (replyHandler != null) {
            Bundle purchaseResultBundle = new Bundle();
            // The status goes under the int key httpResponse, so the receiver reads it as a result
            // code, not as a response body.
            purchaseResultBundle.putInt("httpResponse", purchaseStatus);
            purchaseResultBundle.putString("purchaseOrderSkuName", skuName);
            purchaseResultBundle.putString("purchaseOrderId", orderId);
            purchaseResultBundle.putString("purchaseOrderToken", orderToken);
            purchaseResultBundle.putString("purchaseOrderPackageName", packageName);
            Message resultMessage = Message.obtain();
            resultMessage.setData(purchaseResultBundle);
            replyHandler.sendMessage(resultMessage);
        }
    }

    public void startPurchase() {
        if (AppUtils.isNetworkConnected(context)) {

            if (sharedData.chartRestoreState.isReady()) {
                sharedData.chartRestoreState.launchBillingFlow(productId, messageHandler);
            } else {
                AppUtils.showToast(context.getResources().getString(R.string.error_purchase));
                sendResult(Activity.RESULT_CANCELED);
            }
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.no_network));
            sendResult(Activity.RESULT_CANCELED);
        }
    }
}
