/*
 * Fixes describeContents at 0 as a final method for every subclass.
 */
package app.safeparcel;

import android.os.Parcelable;

/**
 * Base of the parcelables that ParcelWriter writes as one object header followed by numbered fields.
 */
public abstract class ParcelableBase implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
