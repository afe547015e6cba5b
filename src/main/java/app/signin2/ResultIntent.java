/*
 * Wraps one PendingIntent and writes it as field 1 inside an object header. The null flag is
 * false, so a null intent yields an object with no fields.
 */
package app.signin2;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

/**
 * A PendingIntent to start, written as field 1; PendingIntentCreator reads it back.
 */
public final class ResultIntent extends ParcelableBase {
    public static final Parcelable.Creator<ResultIntent> CREATOR = new PendingIntentCreator();

    private final PendingIntent pendingIntent;

    public ResultIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Must be paired with the finishObjectHeader call below, which backpatches the object's
        // size.
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeParcelable(parcel, 1, pendingIntent, flags, false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
