/*
 * Parses one object in a loop: each header's id picks the field, and the matching ParcelReader
 * call moves the position past that field. Missing fields stay null, except scopes, which starts
 * as an empty list that an empty or absent field leaves empty. After the loop, ensureAtEnd throws
 * a ParseException if the last field overran the object.
 */
package app.signin2;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.ArrayList;

/**
 * Reads what SignInResult.writeToParcel writes, field ids 1 to 6; other ids are skipped.
 */
public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        String id = null;
        String name = null;
        String token = null;
        ArrayList scopes = new ArrayList();
        GoogleSignInAccount account = null;
        PendingIntent pendingIntent = null;
        // The loop stops as soon as the position reaches or passes end; an overrun is caught by
        // ensureAtEnd below.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    id = ParcelReader.createString(parcel, header);
                    break;
                case 2:
                    name = ParcelReader.createString(parcel, header);
                    break;
                case 3:
                    token = ParcelReader.createString(parcel, header);
                    break;
                case 4:
                    // List elements are loaded with this creator's own class loader.
                    ParcelReader.readList(parcel, header, scopes, getClass().getClassLoader());
                    break;
                case 5:
                    account = (GoogleSignInAccount) ParcelReader.createParcelable(parcel, header, GoogleSignInAccount.CREATOR);
                    break;
                case 6:
                    pendingIntent = (PendingIntent) ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped by their declared size rather than failing.
                    ParcelReader.skipUnknownField(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new SignInResult(id, name, token, scopes, account, pendingIntent);
    }

    @Override
    public Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
