// Stand-in for Play services' internal.auth.zzbv: the result of an auth proxy call, holding its Status.
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class zzbv implements Result {
    private final Status zza;

    zzbv(Status status) {
        this.zza = status;
    }

    @Override
    public Status getStatus() {
        return zza;
    }
}
