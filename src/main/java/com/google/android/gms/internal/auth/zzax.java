/*
 * Parcelable holding one required string, written as field 1 (a version fixed at 1) and field 2
 * (the string) between beginObjectHeader and finishObjectHeader. zzay reads it back. The version
 * argument is ignored, and checkNotNull turns a missing string into a failure at construction.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import app.safeparcel.ParcelableBase;
import app.safeparcel.ParcelWriter;

public final class zzax extends ParcelableBase {
    public static final Parcelable.Creator<zzax> CREATOR = new zzay();
    final int zza;
    public final String zzb;

    zzax(int version, String value) {
        this.zza = 1;
        this.zzb = (String) Preconditions.checkNotNull(value);
    }

    public zzax(String value) {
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
