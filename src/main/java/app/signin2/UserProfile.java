/*
 * Writes nine values in one object header in a fixed order. Strings use writeString, while the Uri
 * and the Credential go through writeParcelable with the caller's flags. Every null is left out
 * because the null flag is false, so a reader gets defaults for those ids. The field ids are the
 * wire contract, so renumbering them would break UserProfileCreator's decoding.
 */
package app.signin2;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.credential.Credential;
import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

/**
 * A signed-in user's profile, written as fields 1 to 9 in constructor order; UserProfileCreator
 * reads them back.
 */
public final class UserProfile extends ParcelableBase {
    public static final Parcelable.Creator<UserProfile> CREATOR = new UserProfileCreator();

    private final String id;
    private final String displayName;
    private final String givenName;
    private final String familyName;
    private final Uri profilePictureUri;
    private final String password;
    private final String idToken;
    private final String phoneNumber;
    private final Credential credential;

    public UserProfile(String id, String displayName, String givenName, String familyName, Uri profilePictureUri,
                       String password, String idToken, String phoneNumber, Credential credential) {
        this.id = id;
        this.displayName = displayName;
        this.givenName = givenName;
        this.familyName = familyName;
        this.profilePictureUri = profilePictureUri;
        this.password = password;
        this.idToken = idToken;
        this.phoneNumber = phoneNumber;
        this.credential = credential;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Every field write below must stay between this call and finishObjectHeader, or the
        // backpatched size will not cover it.
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeString(parcel, 1, id, false);
        ParcelWriter.writeString(parcel, 2, displayName, false);
        ParcelWriter.writeString(parcel, 3, givenName, false);
        ParcelWriter.writeString(parcel, 4, familyName, false);
        // A Uri is written through its own Parcelable implementation inside a long-form field
        // whose size is patched afterwards.
        ParcelWriter.writeParcelable(parcel, 5, profilePictureUri, flags, false);
        ParcelWriter.writeString(parcel, 6, password, false);
        ParcelWriter.writeString(parcel, 7, idToken, false);
        ParcelWriter.writeString(parcel, 8, phoneNumber, false);
        ParcelWriter.writeParcelable(parcel, 9, credential, flags, false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
