package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class zzar implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzaq[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Field ids other than 1 and 2 go to ParcelReader.skipUnknownField rather than ending the
        // loop. If field 2 is absent, value stays null when it reaches the constructor.
        int end = ParcelReader.validateObjectHeader(parcel);
        String value = null;
        int version = 0;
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
        return new zzaq(version, value);
    }
}
