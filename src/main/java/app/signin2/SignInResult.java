/*
 * An immutable sign-in result holding an id, name, token, scope list, Google account and pending
 * intent. Two results are equal when all six fields match, using null-safe comparison. hashCode
 * uses the same six fields, so equal results hash alike. writeToParcel stores them as numbered
 * safe-parcel fields, and CREATOR builds instances back from a parcel.
 */
package app.signin2;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.List;

public final class SignInResult extends ParcelableBase {
  public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
  
  private final String id;
  
  private final String token;
  
  private final List scopes;
  
  private final String name;
  
  private final GoogleSignInAccount account;
  
  private final PendingIntent pendingIntent;
  
  /**
   * scopes must be non-null, since checkNotNull throws on null; every other argument may be null.
   */
  public SignInResult(String id, String name, String token, List scopes, GoogleSignInAccount account, PendingIntent pendingIntent) {
    this.id = id;
    this.name = name;
    this.token = token;
    // The list passed in is kept as this object's scope list, so changing it later changes this
    // result and its equality.
    this.scopes = (List) com.google.android.gms.common.internal.Preconditions.checkNotNull(scopes);
    this.pendingIntent = pendingIntent;
    this.account = account;
  }

  @Override
  public boolean equals(Object obj) {
        if (!(obj instanceof SignInResult)) {
      return false;
    }
    SignInResult other;
    other = (SignInResult)obj;
    return (com.google.android.gms.common.internal.Objects.equal(this.id, other.id) &&
            com.google.android.gms.common.internal.Objects.equal(this.name, other.name) &&
            com.google.android.gms.common.internal.Objects.equal(this.token, other.token) &&
            com.google.android.gms.common.internal.Objects.equal(this.scopes, other.scopes) &&
            com.google.android.gms.common.internal.Objects.equal(this.pendingIntent, other.pendingIntent) &&
            com.google.android.gms.common.internal.Objects.equal(this.account, other.account));
  }
  
  @Override
  public int hashCode() {
    return com.google.android.gms.common.internal.Objects.hashCode(new Object[] { this.id, this.name, this.token, this.scopes, this.pendingIntent, this.account });
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    // The returned start position is passed to finishObjectHeader, which closes the object header
    // after all six fields are written.
    int j = ParcelWriter.beginObjectHeader(parcel);
    // Field ids 1 to 6 follow the constructor's arguments; a reader matches fields by these ids,
    // not by their order.
    ParcelWriter.writeString(parcel, 1, getId(), false);
    ParcelWriter.writeString(parcel, 2, getName(), false);
    // The token has no getter, so its field is written directly.
    ParcelWriter.writeString(parcel, 3, this.token, false);
    ParcelWriter.writeList(parcel, 4, getScopes(), false);
    ParcelWriter.writeParcelable(parcel, 5, getAccount(), i, false);
    ParcelWriter.writeParcelable(parcel, 6, getPendingIntent(), i, false);
    ParcelWriter.finishObjectHeader(parcel, j);
  }
  
  public String getId() {
    return this.id;
  }
  
  public String getName() {
    return this.name;
  }

  public List getScopes() {
    return this.scopes;
  }

  public GoogleSignInAccount getAccount() {
    return this.account;
  }
  
  public PendingIntent getPendingIntent() {
    return this.pendingIntent;
  }
}
