/*
 * Implements every callback of the account-transfer callback interface by throwing
 * UnsupportedOperationException, so any transaction that zzas dispatches to a plain zzan fails.
 * zzg, zzh and zzf are final. Subclasses can override only zzb, zzc, zzd and zze to handle those
 * callbacks.
 */
package com.google.android.gms.internal.auth;

import com.google.android.gms.common.api.Status;

import j1.a_2;
import j1.b_2;
import j1.i_2;

public class zzan extends zzas {
    @Override
    public final void zzg(Status status, b_2 statusInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void zzh(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void zzf(Status status, i_2 statusDetails) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzb(byte[] bytes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzc(a_2 payload) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zzd(Status status) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void zze() {
        throw new UnsupportedOperationException();
    }
}
