package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.s_2;

import q1.a_2;
import q1.c_2;

/**
 * Parcelable with field 1 as the version and field 2 as the string. The constructor ignores its
 * version argument and always stores 1.
 */
public final class zzaq extends a_2 {
    public static final Parcelable.Creator<zzaq> CREATOR = new zzar();
    final int zza;
    public final String zzb;

    zzaq(int version, String value) {
        this.zza = 1;
        this.zzb = (String) s_2.l(value);
    }

    public zzaq(String value) {
        this(1, value);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The field ids written here must match those read in zzar.
        int headerPosition = c_2.a(parcel);
        c_2.u(parcel, 1, this.zza);
        c_2.E(parcel, 2, this.zzb, false);
        c_2.b(parcel, headerPosition);
    }
}
