/*
 * Rebuilds an ItemList from a Parcel by reading field 1 as the version code and field 2 as a typed
 * list. Other field ids are skipped.
 */
package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

import java.util.ArrayList;

public final class ItemListCreator implements Parcelable.Creator {
    public ItemListCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        ArrayList items = null;
        int end = ParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    // List elements are rebuilt with DataRecord.CREATOR, so field 2 must hold
                    // DataRecord entries.
                    items = ParcelReader.createTypedList(parcel, header, DataRecord.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
            }
        }

        ParcelReader.ensureAtEnd(parcel, end);
        // If field 2 was absent, items is still null here, and the ItemList constructor rejects it
        // with NullPointerException.
        return new ItemList(versionCode, items);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ItemList[size];
    }
}
