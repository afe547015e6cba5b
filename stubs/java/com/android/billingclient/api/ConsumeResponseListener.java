// Stand-in for the Play Billing client API's ConsumeResponseListener: told how a consumption ended.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
