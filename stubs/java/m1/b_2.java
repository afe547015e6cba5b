// Stand-in for Play services' auth proxy request, the parcelable sent to IAuthService.
package m1;

import android.os.Parcel;

import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

public final class b_2 extends ParcelableBase {
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes no fields, unlike the real request.
        ParcelWriter.finishObjectHeader(parcel, ParcelWriter.beginObjectHeader(parcel));
    }
}
