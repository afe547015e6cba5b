/*
 * Client proxy for the auth service binder. Each method fills a parcel from zza() and sends it
 * with zzc(code, parcel): code 3 carries callbacks alone, and code 1 carries callbacks followed by
 * a request.
 */
package com.google.android.gms.internal.auth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import m1.b_2;

public final class zzbh extends zza implements IInterface {
    zzbh(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }

    public final void zzd(zzbg callbacks) {
        Parcel parcel = zza();
        zzc.zzd(parcel, callbacks);
        zzc(3, parcel);
    }

    public final void zze(zzbg callbacks, b_2 request) {
        Parcel parcel = zza();
        zzc.zzd(parcel, callbacks);
        zzc.zzc(parcel, request);
        zzc(1, parcel);
    }
}
