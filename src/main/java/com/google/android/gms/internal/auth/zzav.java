/*
 * Parcelable holding a required string and an int. They are written inside an object header as
 * field 1 (a version, always 1), field 2 (the string) and field 3 (the int). zzaw reads the same
 * ids back in any order.
 */
package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import app.safeparcel.ParcelableBase;
import app.safeparcel.ParcelWriter;

public final class zzav extends ParcelableBase {
    public static final Parcelable.Creator<zzav> CREATOR = new zzaw();
    final int zza;
    public final String zzb;
    public final int zzc;

    zzav(int version, String value, int number) {
        // The version argument is not stored, so zza is 1 for every instance. A null string throws
        // from checkNotNull.
        this.zza = 1;
        this.zzb = (String) Preconditions.checkNotNull(value);
        this.zzc = number;
    }

    public zzav(String value, int number) {
        this(1, value, number);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.zza);
        ParcelWriter.writeString(parcel, 2, this.zzb, false);
        ParcelWriter.writeInt(parcel, 3, this.zzc);
        ParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
