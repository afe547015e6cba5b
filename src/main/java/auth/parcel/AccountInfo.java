/*
 * Holds an account entry of a version code, a type, a name and an Account, and writes them to a
 * Parcel as fields 1 to 4. The field ids must match the cases in AccountInfoCreator, which reads
 * them back through the package-private constructor.
 */
package auth.parcel;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

public class AccountInfo extends ParcelableBase {
    public static final Parcelable.Creator<AccountInfo> CREATOR = new AccountInfoCreator();
    final int versionCode;
    int type;
    String name;
    Account account;
    AccountInfo(int versionCode, int type, String name,
                      Account account){
        this.versionCode = versionCode;
        this.type = type;
        this.name = name;
        // When no Account is given but the name is non-empty, an Account is built from the name
        // with a fixed account type. If the name is also empty, account stays null.
        if (account == null && !TextUtils.isEmpty(name))
            this.account = new Account(name, "com.google");  // Derive the account from the name
        else this.account = account;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // beginObjectHeader and finishObjectHeader bracket the fields so a reader knows where this object
        // ends.
        int headerPosition = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeInt(dest, 1, this.versionCode);
        ParcelWriter.writeInt(dest, 2, this.type);
        ParcelWriter.writeString(dest, 3, this.name, false);
        ParcelWriter.writeParcelable(dest, 4, this.account, flags, false);
        ParcelWriter.finishObjectHeader(dest, headerPosition);
    }
}
