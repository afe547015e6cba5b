/*
 * Holds one account change event as final fields and writes it into a Parcel in the safe-parcel
 * layout. A header is opened first, each field is written under a numeric tag, and the header is
 * then closed at the position returned when it was opened. The shared CREATOR rebuilds instances
 * on the reading side.
 */
package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

/**
 * One account change event, written as fields 1 to 6 in constructor order; DataRecordCreator
 * reads them back.
 */
public class DataRecord extends ParcelableBase {
    public static final Parcelable.Creator<DataRecord> CREATOR = new DataRecordCreator();
    final int versionCode;
    final long id;
    final String accountName;
    final int changeType;
    final int eventIndex;
    final String changeData;

    DataRecord(int versionCode, long id, String accountName, int changeType, int eventIndex, String changeData) {
        this.versionCode = versionCode;
        this.id = id;
        this.accountName = accountName;
        this.changeType = changeType;
        this.eventIndex = eventIndex;
        this.changeData = changeData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The position returned here must be passed back to finishObjectHeader, and every field
        // write has to happen between the two calls.
        int headerPosition = ParcelWriter.beginObjectHeader(dest);
        // Tags 1 to 6 and their types must stay in step with the reads in DataRecordCreator, or
        // unparceling breaks.
        ParcelWriter.writeInt(dest, 1, this.versionCode);
        ParcelWriter.writeLong(dest, 2, this.id);
        ParcelWriter.writeString(dest, 3, this.accountName, false);
        ParcelWriter.writeInt(dest, 4, this.changeType);
        ParcelWriter.writeInt(dest, 5, this.eventIndex);
        ParcelWriter.writeString(dest, 6, this.changeData, false);
        ParcelWriter.finishObjectHeader(dest, headerPosition);
    }
}
