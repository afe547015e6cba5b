package com.google.android.gms.internal.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.s_2;

import q1.a_2;
import q1.c_2;

/**
 * Parcelable with fields 1 (version), 2 (string) and 3 (PendingIntent). The constructor always
 * stores version 1, whatever version it is given.
 */
public final class zzbb extends a_2 {
    public static final Parcelable.Creator<zzbb> CREATOR = new zzbc();
    final int zza;
    public final String zzb;
    public final PendingIntent zzc;

    zzbb(int version, String value, PendingIntent pendingIntent) {
        this.zza = 1;
        this.zzb = (String) s_2.l(value);
        this.zzc = (PendingIntent) s_2.l(pendingIntent);
    }

    public zzbb(String value, PendingIntent pendingIntent) {
        this(1, value, pendingIntent);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The PendingIntent is written with the caller's flags. Field ids must match those read in
        // zzbc.
        int headerPosition = c_2.a(parcel);
        c_2.u(parcel, 1, this.zza);
        c_2.E(parcel, 2, this.zzb, false);
        c_2.C(parcel, 3, this.zzc, flags, false);
        c_2.b(parcel, headerPosition);
    }
}
