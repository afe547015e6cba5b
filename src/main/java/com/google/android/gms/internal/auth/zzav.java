package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.s_2;

import q1.a_2;
import q1.c_2;

/**
 * Parcelable with fields 1 (version), 2 (string) and 3 (int). The version argument is ignored; zza
 * is always 1.
 */
public final class zzav extends a_2 {
    public static final Parcelable.Creator<zzav> CREATOR = new zzaw();
    final int zza;
    public final String zzb;
    public final int zzc;

    zzav(int version, String value, int number) {
        this.zza = 1;
        this.zzb = (String) s_2.l(value);
        this.zzc = number;
    }

    public zzav(String value, int number) {
        this(1, value, number);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field ids 1, 2 and 3 must match those read in zzaw.
        int headerPosition = c_2.a(parcel);
        c_2.u(parcel, 1, this.zza);
        c_2.E(parcel, 2, this.zzb, false);
        c_2.u(parcel, 3, this.zzc);
        c_2.b(parcel, headerPosition);
    }
}
