// Stand-in for Play services' identity PublicKeyCredential (a parcelable carried in a sign-in credential).
package app.credential;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;
import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

public final class Credential extends ParcelableBase {
    public static final Parcelable.Creator<Credential> CREATOR = new Parcelable.Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel parcel) {
            // Reads and drops every field, unlike Play services' PublicKeyCredential, which keeps
            // its id, type and response.
            int end = ParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                ParcelReader.skipUnknownField(parcel, ParcelReader.readHeader(parcel));
            }
            ParcelReader.ensureAtEnd(parcel, end);
            return new Credential();
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelWriter.finishObjectHeader(parcel, ParcelWriter.beginObjectHeader(parcel));
    }
}
