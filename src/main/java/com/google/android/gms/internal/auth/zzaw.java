package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import q1.b_2;

public final class zzaw implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzav[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Reads fields by id in any order. Ids other than 1 to 3 go to b_2.L. A missing field
        // keeps its default: null string or 0.
        int end = b_2.M(parcel);
        int version = 0;
        String value = null;
        int number = 0;
        // Read fields by id until the end of the object
        while (parcel.dataPosition() < end) {
            int header = b_2.D(parcel);
            int fieldId = b_2.v(header);
            if (fieldId == 1) {
                version = b_2.F(parcel, header);
            } else if (fieldId == 2) {
                value = b_2.p(parcel, header);
            } else if (fieldId != 3) {
                b_2.L(parcel, header);
            } else {
                number = b_2.F(parcel, header);
            }
        }
        b_2.u(parcel, end);
        return new zzav(version, value, number);
    }
}
