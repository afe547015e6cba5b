package com.google.android.gms.internal.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class zzbc implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzbb[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields may arrive in any order. Ids other than 1 to 3 go to
        // ParcelReader.skipUnknownField. The PendingIntent is read with PendingIntent.CREATOR. A
        // missing field stays null when it reaches the constructor.
        int end = ParcelReader.validateObjectHeader(parcel);
        int version = 0;
        PendingIntent pendingIntent = null;
        String value = null;
        // Read fields by id until the end of the object
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                version = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                value = ParcelReader.createString(parcel, header);
            } else if (fieldId != 3) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                pendingIntent = (PendingIntent) ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzbb(version, value, pendingIntent);
    }
}
