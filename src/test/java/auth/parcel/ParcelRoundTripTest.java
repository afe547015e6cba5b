/*
 * Checks that parcelable types survive a write and read through an Android Parcel under
 * Robolectric. Each test builds a value, passes it through roundTrip with the type's CREATOR and
 * compares the fields that come back. The checks cover a null string and the account that
 * AccountInfo rebuilds on reading when none was given.
 */
package auth.parcel;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {
    private static <T> T roundTrip(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data, so it is rewound before the
            // creator reads; otherwise the read would start past the written bytes.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void itemListOfRecordsReadsBackThroughItsCreator() {
        ItemList list = new ItemList(1, List.of(
                new DataRecord(1, 42L, "someone@example.com", 3, 0, "renamed"),
                new DataRecord(1, 43L, "other@example.com", 4, 1, null)));
        ItemList read = roundTrip(list, ItemList.CREATOR);

        assertEquals(1, read.versionCode);
        assertEquals(2, read.items.size());
        // The list's items do not come back statically typed as DataRecord, hence the casts.
        DataRecord first = (DataRecord) read.items.get(0);
        DataRecord second = (DataRecord) read.items.get(1);
        assertEquals(42L, first.id);
        assertEquals("someone@example.com", first.accountName);
        assertEquals(3, first.changeType);
        assertEquals("renamed", first.changeData);
        assertEquals(1, second.eventIndex);
        assertEquals(null, second.changeData);
    }

    @Test
    public void accountInfoReadsBackAndDerivesTheAccountFromTheName() {
        AccountInfo read = roundTrip(new AccountInfo(1, 2, "someone@example.com", null), AccountInfo.CREATOR);

        assertEquals(2, read.type);
        assertEquals("someone@example.com", read.name);
        assertEquals(new Account("someone@example.com", "com.google"), read.account);
    }
}
