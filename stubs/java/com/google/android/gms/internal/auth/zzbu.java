// Stand-in for Play services' internal.auth.zzbu: the result of an auth proxy call, holding its Status.
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzbu implements Result {
    private final Status zza;

    zzbu(Status status) {
        this.zza = status;
    }

    @Override
    public Status getStatus() {
        return zza;
    }
}
