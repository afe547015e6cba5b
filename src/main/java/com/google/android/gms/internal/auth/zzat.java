/*
 * Declares the seven callbacks of the account-transfer binder interface. zzas maps transaction
 * codes 1 to 7 onto them, and zzan implements them.
 */
package com.google.android.gms.internal.auth;

import android.os.IInterface;

import com.google.android.gms.common.api.Status;

import j1.a_2;
import j1.b_2;
import j1.i_2;

public interface zzat extends IInterface {
    void zzb(byte[] bytes);

    void zze();

    void zzd(Status status);

    void zzc(a_2 payload);

    void zzh(Status status);

    void zzf(Status status, i_2 statusDetails);

    void zzg(Status status, b_2 statusInfo);
}
