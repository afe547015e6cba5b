package com.google.android.gms.internal.auth;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import q1.b_2;

public final class zzbc implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new zzbb[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Fields may arrive in any order. Ids other than 1 to 3 go to b_2.L. The PendingIntent is
        // read with PendingIntent.CREATOR. A missing field stays null when it reaches the
        // constructor.
        int end = b_2.M(parcel);
        int version = 0;
        PendingIntent pendingIntent = null;
        String value = null;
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
                pendingIntent = (PendingIntent) b_2.o(parcel, header, PendingIntent.CREATOR);
            }
        }
        b_2.u(parcel, end);
        return new zzbb(version, value, pendingIntent);
    }
}
