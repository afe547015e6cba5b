/*
 * Wraps a version code and a list of parcelable records and writes them to a Parcel as field 1 and
 * typed-list field 2. ItemListCreator reads them back through the package-private constructor.
 */
package auth.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;

import app.safeparcel.ParcelWriter;
import app.safeparcel.ParcelableBase;

import java.util.List;

public class ItemList extends ParcelableBase {
    public static final Parcelable.Creator<ItemList> CREATOR = new ItemListCreator();
    final int versionCode;
    final List items;
    ItemList(int versionCode, List items){
        this.versionCode = versionCode;
        // A null list throws NullPointerException here, so every ItemList holds a list.
        this.items = (List)Preconditions.checkNotNull(items);
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int headerPosition = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeInt(dest, 1, this.versionCode);
        ParcelWriter.writeTypedList(dest, 2, this.items, false);
        ParcelWriter.finishObjectHeader(dest, headerPosition);
    }
}
