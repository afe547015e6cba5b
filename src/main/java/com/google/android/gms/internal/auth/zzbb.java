/*
 * Parcelable pairing a required string with a required PendingIntent. Field 1 (a version, always
 * 1), field 2 and field 3 are written between beginObjectHeader and finishObjectHeader. zzbc
 * rebuilds the PendingIntent with PendingIntent.CREATOR.
 */
package com.google.android.gms.internal.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import app.safeparcel.ParcelableBase;
import app.safeparcel.ParcelWriter;

public final class zzbb extends ParcelableBase {
    public static final Parcelable.Creator<zzbb> CREATOR = new zzbc();
    final int zza;
    public final String zzb;
    public final PendingIntent zzc;

    zzbb(int version, String value, PendingIntent pendingIntent) {
        this.zza = 1;
        this.zzb = (String) Preconditions.checkNotNull(value);
        this.zzc = (PendingIntent) Preconditions.checkNotNull(pendingIntent);
    }

    public zzbb(String value, PendingIntent pendingIntent) {
        this(1, value, pendingIntent);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int headerPosition = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.zza);
        ParcelWriter.writeString(parcel, 2, this.zzb, false);
        // The writeToParcel flags are passed on to the nested PendingIntent. Its field id 3 must
        // match the id zzbc reads.
        ParcelWriter.writeParcelable(parcel, 3, this.zzc, flags, false);
        ParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
