/*
 * Parcelable holding a required string and a required byte array. It is written inside an object
 * header as field 1 (a version, always 1), field 2 and field 3, and zzba reads it back.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import app.safeparcel.ParcelableBase;
import app.safeparcel.ParcelWriter;

public final class zzaz extends ParcelableBase {
    public static final Parcelable.Creator<zzaz> CREATOR = new zzba();
    final int zza;
    public final String zzb;
    public final byte[] zzc;

    zzaz(int version, String value, byte[] bytes) {
        this.zza = 1;
        // checkNotNull runs on both values, so a parcel missing field 2 or field 3 throws when
        // zzba constructs the object. The version argument is not kept.
        this.zzb = (String) Preconditions.checkNotNull(value);
        this.zzc = (byte[]) Preconditions.checkNotNull(bytes);
    }

    public zzaz(String value, byte[] bytes) {
        this(1, value, bytes);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.zza);
        ParcelWriter.writeString(parcel, 2, this.zzb, false);
        ParcelWriter.writeByteArray(parcel, 3, this.zzc, false);
        ParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
