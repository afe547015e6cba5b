/*
 * Remote call that sends a b_2 request to the auth service and completes a task from the reply.
 * accept casts the client to zzbe and the completion source to TaskCompletionSource. It wraps the
 * owner and the source in zzbm callbacks and calls zzbh.zze, which sends transaction code 1.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.tasks.TaskCompletionSource;

import m1.b_2;

public final class zzbl implements RemoteCall {
    public final zzbo zza;
    public final b_2 zzb;

    public zzbl(zzbo owner, b_2 request) {
        this.zza = owner;
        this.zzb = request;
    }

    @Override
    public final void accept(Object client, Object completionSource) {
        zzbo owner = this.zza;
        b_2 request = this.zzb;
        BaseGmsClient authClient = (zzbe) client;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) completionSource;
        zzbm callbacks = new zzbm(owner, taskCompletionSource);
        ((zzbh) authClient.getService()).zze(callbacks, request);
    }
}
