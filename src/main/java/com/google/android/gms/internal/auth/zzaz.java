package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.s_2;

import q1.a_2;
import q1.c_2;

/**
 * Parcelable with fields 1 (version), 2 (string) and 3 (byte array). The version argument is
 * ignored and stored as 1.
 */
public final class zzaz extends a_2 {
    public static final Parcelable.Creator<zzaz> CREATOR = new zzba();
    final int zza;
    public final String zzb;
    public final byte[] zzc;

    zzaz(int version, String value, byte[] bytes) {
        this.zza = 1;
        this.zzb = (String) s_2.l(value);
        this.zzc = (byte[]) s_2.l(bytes);
    }

    public zzaz(String value, byte[] bytes) {
        this(1, value, bytes);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field ids 1, 2 and 3 must match those read in zzba.
        int headerPosition = c_2.a(parcel);
        c_2.u(parcel, 1, this.zza);
        c_2.E(parcel, 2, this.zzb, false);
        c_2.l(parcel, 3, this.zzc, false);
        c_2.b(parcel, headerPosition);
    }
}
