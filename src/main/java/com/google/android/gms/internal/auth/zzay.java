package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class zzay implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzax[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Ids other than 1 and 2 go to ParcelReader.skipUnknownField and do not end the loop. If
        // field 2 is absent, value stays null when it reaches the constructor.
        int end = ParcelReader.validateObjectHeader(parcel);
        int version = 0;
        String value = null;
        // Read fields by id until the end of the object
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                version = ParcelReader.readInt(parcel, header);
            } else if (fieldId != 2) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                value = ParcelReader.createString(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzax(version, value);
    }
}
