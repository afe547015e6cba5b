package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class zzaw implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzav[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Reads fields by id in any order. Ids other than 1 to 3 go to
        // ParcelReader.skipUnknownField. A missing field keeps its default: null string or 0.
        int end = ParcelReader.validateObjectHeader(parcel);
        int version = 0;
        String value = null;
        int number = 0;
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
                number = ParcelReader.readInt(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new zzav(version, value, number);
    }
}
