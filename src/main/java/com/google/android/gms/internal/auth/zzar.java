package com.google.android.gms.internal.auth;

import android.os.Parcel;
import android.os.Parcelable;

import q1.b_2;

public final class zzar implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzaq[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Field ids other than 1 and 2 go to b_2.L rather than ending the loop. If field 2 is
        // absent, value stays null when it reaches the constructor.
        int end = b_2.M(parcel);
        String value = null;
        int version = 0;
        // Read fields by id until the end of the object
        while (parcel.dataPosition() < end) {
            int header = b_2.D(parcel);
            int fieldId = b_2.v(header);
            if (fieldId == 1) {
                version = b_2.F(parcel, header);
            } else if (fieldId != 2) {
                b_2.L(parcel, header);
            } else {
                value = b_2.p(parcel, header);
            }
        }
        b_2.u(parcel, end);
        return new zzaq(version, value);
    }
}
