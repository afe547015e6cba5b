package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.s_2;

import q1.a_2;
import q1.c_2;

/**
 * Parcelable with field 1 as the version and field 2 as the string. The constructor always stores
 * version 1.
 */
public final class zzax extends a_2 {
    public static final Parcelable.Creator<zzax> CREATOR = new zzay();
    final int zza;
    public final String zzb;

    zzax(int version, String value) {
        this.zza = 1;
        this.zzb = (String) s_2.l(value);
    }

    public zzax(String value) {
        this(1, value);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Field ids 1 and 2 must match those read in zzay.
        int headerPosition = c_2.a(parcel);
        c_2.u(parcel, 1, this.zza);
        c_2.E(parcel, 2, this.zzb, false);
        c_2.b(parcel, headerPosition);
    }
}
