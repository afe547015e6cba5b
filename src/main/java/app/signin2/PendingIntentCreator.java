/*
 * Rebuilds a ResultIntent from a safe-parcel by walking the field headers until the end offset
 * recorded in the object header. Only field 1 is read, as a PendingIntent, and every other field
 * is skipped.
 */
package app.signin2;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

/** @noinspection unused*/
public final class PendingIntentCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      Object object = null;
      int end = ParcelReader.validateObjectHeader(parcel);
      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         if (ParcelReader.getFieldId(header) != 1) {
            ParcelReader.skipUnknownField(parcel, header);
         } else {
            object = ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
         }
      }
      ParcelReader.ensureAtEnd(parcel, end);
      // If field 1 is absent, the ResultIntent is built with null; if it appears twice, the last
      // copy wins.
      return new ResultIntent((PendingIntent)object);
   }

   @Override
   public final Object[] newArray(int i) {
      return new ResultIntent[i];
   }
}
