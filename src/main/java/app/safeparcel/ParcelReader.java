/*
 * Decodes the field format ParcelWriter produces. validateObjectHeader reads the object header and
 * returns the end position. A caller then loops: it reads a field header with readHeader,
 * dispatches on getFieldId, and calls the matching read or create method, or skipUnknownField.
 * Every reader takes the header just read from the same parcel and calls readSize, which may
 * consume one more int, so headers and readers must stay paired in that order. ensureAtEnd closes
 * the loop by checking that reading stopped exactly at the object's end.
 */
package app.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what ParcelWriter writes: an object header, then fields found by their id. An empty field
 * reads as null.
 */
public final class ParcelReader {
    private ParcelReader() {
    }

    public static class ParseException extends RuntimeException {
        public ParseException(String message, Parcel parcel) {
            // The message gains the parcel's current position and total size, so a failure shows
            // where reading stopped.
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        // The id sits in the low 16 bits, so header 0x00040001 has id 1.
        return header & 0xFFFF;
    }

    public static int readSize(Parcel parcel, int header) {
        // High bits all ones mean the long form, where the real size is the next int; otherwise
        // the high 16 bits are the size, so 0x00040001 gives 4.
        if ((header & 0xFFFF0000) != 0xFFFF0000) {
            return (header >> 16) & 0xFFFF;
        }
        return parcel.readInt();
    }

    private static void readFixedSize(Parcel parcel, int header, int expected) {
        int size = readSize(parcel, header);
        // Ints must report size 4 and longs size 8; any other size throws before the value is
        // read.
        if (size != expected) {
            throw new ParseException("Expected size " + expected + " got " + size + " (0x" + Integer.toHexString(size) + ")", parcel);
        }
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        // Moves past the field's bytes by its declared size without interpreting them, so fields
        // with ids a reader doesn't know are tolerated.
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /**
     * Reads the object header and returns the position where the object ends.
     */
    public static int validateObjectHeader(Parcel parcel) {
        int header = readHeader(parcel);
        // The size is read before the id is checked, so a long-form header has already consumed
        // its size int when the exception is thrown.
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (getFieldId(header) != ParcelWriter.OBJECT_HEADER) {
            throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        int end = start + size;
        // end below start catches a negative size or an int overflow; end past dataSize catches a
        // size larger than the parcel holds.
        if (end < start || end > parcel.dataSize()) {
            throw new ParseException("Size read is invalid start=" + start + " end=" + end, parcel);
        }
        return end;
    }

    public static void ensureAtEnd(Parcel parcel, int end) {
        // Throws when the last field read ran past the object's end, and also when reading stopped
        // short of it.
        if (parcel.dataPosition() != end) {
            throw new ParseException("Overread allowed size end=" + end, parcel);
        }
    }

    public static int readInt(Parcel parcel, int header) {
        readFixedSize(parcel, header, 4);
        return parcel.readInt();
    }

    public static long readLong(Parcel parcel, int header) {
        readFixedSize(parcel, header, 8);
        return parcel.readLong();
    }

    public static String createString(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        // A zero size marks an empty field written for null; nothing follows it, so null is
        // returned without moving.
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        // Repositions to start plus the declared size, whatever readString consumed, so padding or
        // extra bytes inside the field are skipped and the next header is read from the right
        // place.
        parcel.setDataPosition(start + size);
        return value;
    }

    public static byte[] createByteArray(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        byte[] value = parcel.createByteArray();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static Parcelable createParcelable(Parcel parcel, int header, Parcelable.Creator creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Parcelable value = (Parcelable) creator.createFromParcel(parcel);
        parcel.setDataPosition(start + size);
        return value;
    }

    public static ArrayList createTypedList(Parcel parcel, int header, Parcelable.Creator creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        ArrayList value = parcel.createTypedArrayList(creator);
        parcel.setDataPosition(start + size);
        return value;
    }

    public static void readList(Parcel parcel, int header, List list, ClassLoader loader) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            // An empty field leaves the caller's list unchanged.
            return;
        }
        parcel.readList(list, loader);
        parcel.setDataPosition(start + size);
    }
}
