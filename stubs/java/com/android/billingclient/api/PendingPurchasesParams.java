// Stand-in for the Play Billing client API's PendingPurchasesParams: accepted and otherwise unused.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            // Library build() throws unless enableOneTimeProducts was called.
            return new PendingPurchasesParams();
        }
    }
}
