/*
 * Rebuilds an AccountInfo from a Parcel written by AccountInfo.writeToParcel. It reads headers
 * until the object's end position and dispatches on field ids 1 to 4. Fields that are absent keep
 * 0 or null. Fields with unknown ids are skipped, so parcels that carry extra fields still parse.
 */
package auth.parcel;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

public final class AccountInfoCreator implements Parcelable.Creator {
    public AccountInfoCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // This returns the parcel position where this object's fields end, which bounds the loop
        // below.
        int end = ParcelReader.validateObjectHeader(parcel);
        String name = null;
        Account account = null;
        int type = 0;
        int versionCode = 0;

        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    type = ParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    name = ParcelReader.createString(parcel, header);
                    break;
                case 4:
                    account = (Account) ParcelReader.createParcelable(parcel, header, Account.CREATOR);
                    break;
                default:
                    ParcelReader.skipUnknownField(parcel, header);
            }
        }

        // This confirms the read stopped exactly at the object's end.
        ParcelReader.ensureAtEnd(parcel, end);
        // A null account with a non-empty name is filled in by the constructor.
        return new auth.parcel.AccountInfo(versionCode, type, name, account);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountInfo[size];
    }
}
