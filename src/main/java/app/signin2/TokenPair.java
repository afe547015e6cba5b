/*
 * Writes its two strings as fields 1 and 2 inside one object header. Either string that is null is
 * left out rather than written as an empty field.
 */
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

/**
 * Two strings written as fields 1 and 2; TokenPairCreator reads them back.
 */
public final class TokenPair extends ParcelableBase {
    public static final Parcelable.Creator<TokenPair> CREATOR = new TokenPairCreator();

    private final String first;
    private final String second;

    public TokenPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The start returned here must be handed back to finishObjectHeader so the object size can
        // be filled in.
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeString(parcel, 1, first, false);
        ParcelWriter.writeString(parcel, 2, second, false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
