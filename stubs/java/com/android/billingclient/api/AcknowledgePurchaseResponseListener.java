// Stand-in for the Play Billing client API's AcknowledgePurchaseResponseListener: told how an acknowledgement ended.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
