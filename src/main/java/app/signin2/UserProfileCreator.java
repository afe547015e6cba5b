/*
 * Rebuilds a UserProfile from a safe-parcel by reading field headers until the end offset recorded
 * in the object header. Fields 1 to 4 and 6 to 8 are strings, field 5 is a Uri and field 9 is a
 * Credential, each made by its own CREATOR. The values go to the constructor in field-id order.
 */
package app.signin2;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.credential.Credential;
import app.safeparcel.ParcelReader;

/** @noinspection all*/
public final class UserProfileCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelReader.validateObjectHeader(parcel);
      String firstText = null;
      String secondText = null;
      String thirdText = null;
      String fourthText = null;
      Uri uri = null;
      String sixthText = null;
      String seventhText = null;
      String eighthText = null;
      Credential credential = null;

      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         // Any field id outside 1 to 9 is skipped, so a parcel with extra fields still reads. A
         // field that appears twice overwrites the earlier value, and one that never appears stays
         // null.
         switch(ParcelReader.getFieldId(header)) {
         case 1:
            firstText = ParcelReader.createString(parcel, header);
            break;
         case 2:
            secondText = ParcelReader.createString(parcel, header);
            break;
         case 3:
            thirdText = ParcelReader.createString(parcel, header);
            break;
         case 4:
            fourthText = ParcelReader.createString(parcel, header);
            break;
         case 5:
            uri = (Uri) ParcelReader.createParcelable(parcel, header, Uri.CREATOR);
            break;
         case 6:
            sixthText = ParcelReader.createString(parcel, header);
            break;
         case 7:
            seventhText = ParcelReader.createString(parcel, header);
            break;
         case 8:
            eighthText = ParcelReader.createString(parcel, header);
            break;
         case 9:
            credential = (Credential) ParcelReader.createParcelable(parcel, header, Credential.CREATOR);
            break;
         default:
            ParcelReader.skipUnknownField(parcel, header);
            break;
         }
      }

      // Checks that the loop stopped exactly at the recorded end, so a field overrunning the
      // object is detected.
      ParcelReader.ensureAtEnd(parcel, end);
      return new UserProfile(firstText, secondText, thirdText, fourthText, uri, sixthText, seventhText, eighthText, credential);
   }

   @Override
   public final Object[] newArray(int size) {
      return new UserProfile[size];
   }
}
