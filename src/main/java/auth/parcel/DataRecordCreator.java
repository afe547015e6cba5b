/*
 * Rebuilds a DataRecord from a Parcel. It reads field headers up to the object's end and maps ids
 * 1 to 6 to a version code, a long, a string, two ints and a second string. Unknown ids are
 * skipped. Any field missing from the parcel keeps its default of 0, 0L or null.
 */
package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class DataRecordCreator implements Parcelable.Creator {
    public DataRecordCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        // These defaults are what the constructor receives for fields the parcel omits.
        String stringField3 = null;
        int intField5 = 0;
        long longField2 = 0L;
        int versionCode = 0;
        int intField4 = 0;
        String stringField6 = null;

        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            // Each header packs a field id and its size. The id picks which local the value goes
            // to.
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    longField2 = ParcelReader.readLong(parcel, header);
                    break;
                case 3:
                    stringField3 = ParcelReader.createString(parcel, header);
                    break;
                case 4:
                    intField4 = ParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    intField5 = ParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    stringField6 = ParcelReader.createString(parcel, header);
                    break;
                default:
                    // An unrecognized id is skipped by its recorded size, so reading continues at
                    // the next field.
                    ParcelReader.skipUnknownField(parcel, header);
            }
        }

        // This checks that reading ended exactly at the object's end position.
        ParcelReader.ensureAtEnd(parcel, end);
        // The arguments are passed in field id order, 1 through 6.
        return new DataRecord(versionCode, longField2, stringField3, intField4, intField5, stringField6);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DataRecord[size];
    }
}
