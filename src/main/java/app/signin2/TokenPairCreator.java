/*
 * Rebuilds a TokenPair from a safe-parcel: field 1 becomes the first string and field 2 the
 * second, and any other field is skipped. A missing field leaves that value null, and a repeated
 * one keeps its last value.
 */
package app.signin2;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.ParcelReader;

/** @noinspection unused*/
@SuppressWarnings("all")
public final class TokenPairCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      String first = null;
      int end = ParcelReader.validateObjectHeader(parcel);
      String second = null;

      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         int fieldId = ParcelReader.getFieldId(header);
         String newFirst;
         String newSecond;
         // Each pass replaces only the value whose field id matched and carries the other forward
         // unchanged.
         if (fieldId != 1) {
            if (fieldId != 2) {
               ParcelReader.skipUnknownField(parcel, header);
               newFirst = first;
               newSecond = second;
            } else {
               newFirst = first;
               newSecond = ParcelReader.createString(parcel, header);
            }
         } else {
            newFirst = ParcelReader.createString(parcel, header);
            newSecond = second;
         }

         first = newFirst;
         second = newSecond;
      }

      // Checks that reading stopped exactly at the end offset from the object header.
      ParcelReader.ensureAtEnd(parcel, end);
      return new TokenPair(first, second);
   }

   @Override
   public final Object[] newArray(int size) {
      return new TokenPair[size];
   }
}
