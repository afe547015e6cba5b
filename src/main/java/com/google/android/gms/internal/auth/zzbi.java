/*
 * Base for legacy auth API calls whose failure result is a zzbu. doExecute casts the connected
 * client to zzbe and takes its context and its bound service as zzbh. It hands both to the
 * subclass's zza, which makes the remote call through that service. Failure results carry only the
 * given Status.
 */
package com.google.android.gms.internal.auth;

import android.content.Context;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.internal.BaseGmsClient;

import app.signin.UpgradeDialog;

abstract class zzbi extends BaseImplementation.ApiMethodImpl {
    public zzbi(GoogleApiClient apiClient) {
        super(UpgradeDialog.legacyApi, apiClient);
    }

    @Override
    protected final Result createFailedResult(Status status) {
        return new zzbu(status);
    }

    @Override
    protected final void doExecute(com.google.android.gms.common.api.Api.AnyClient client) {
        BaseGmsClient authClient = (zzbe) client;
        zza(authClient.getContext(), (zzbh) authClient.getService());
    }

    protected abstract void zza(Context context, zzbh service);

    /**
     * Accepts Object but requires a Result, otherwise ClassCastException.
     */
    @Override
    public final void setResult(Object result) {
        super.setResult((Result) result);
    }
}
