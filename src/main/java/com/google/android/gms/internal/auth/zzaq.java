/*
 * Parcelable holding one required string. It is written inside an object header as field 1, a
 * version that is always 1, and field 2, the string, and zzar reads it back. Both constructors set
 * zza to 1 whatever version is passed. checkNotNull rejects a null string, so a parcel without
 * field 2 fails when it is read.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import app.safeparcel.ParcelableBase;
import app.safeparcel.ParcelWriter;

public final class zzaq extends ParcelableBase {
    public static final Parcelable.Creator<zzaq> CREATOR = new zzar();
    final int zza;
    public final String zzb;

    zzaq(int version, String value) {
        this.zza = 1;
        this.zzb = (String) Preconditions.checkNotNull(value);
    }

    public zzaq(String value) {
        this(1, value);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.zza);
        ParcelWriter.writeString(parcel, 2, this.zzb, false);
        ParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
