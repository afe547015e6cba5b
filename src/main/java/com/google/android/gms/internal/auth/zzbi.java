package com.google.android.gms.internal.auth;

import android.content.Context;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f_2;
import com.google.android.gms.common.api.internal.d_2;
import com.google.android.gms.common.api.k_2;
import com.google.android.gms.common.internal.c_2;

import app.signin.b_2;

/**
 * Base call that runs against the zzbh service. Failures are reported as zzbu carrying the status.
 */
abstract class zzbi extends d_2 {
    public zzbi(f_2 apiClient) {
        super(b_2.a, apiClient);
    }

    @Override
    protected final k_2 createFailedResult(Status status) {
        return new zzbu(status);
    }

    @Override
    protected final void doExecute(com.google.android.gms.common.api.a_2.b_2 client) {
        // Assumes the client is a zzbe. Any other client type fails the cast with
        // ClassCastException.
        c_2 authClient = (zzbe) client;
        zza(authClient.getContext(), (zzbh) authClient.getService());
    }

    protected abstract void zza(Context context, zzbh service);

    /**
     * Accepts Object but requires a k_2, otherwise ClassCastException.
     */
    @Override
    public final void setResult(Object result) {
        super.setResult((k_2) result);
    }
}
