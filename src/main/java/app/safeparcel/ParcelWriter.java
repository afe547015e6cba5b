/*
 * Each write method emits a field header and then the value through the matching Parcel call.
 * Fixed-size ints and longs use writeHeader with a known size. Strings, byte arrays, parcelables
 * and lists reserve a long-form header with beginVariableData and patch in the size with
 * finishVariableData once the value is written. An object is framed the same way:
 * beginObjectHeader goes before its fields and finishObjectHeader, given the returned start, goes
 * after them, so these calls must nest in that order.
 */
package app.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes an object as a header (id 20293 and its size) followed by fields. Each field starts with
 * one int holding the id in its low 16 bits and the size in its high 16 bits; a size of 0xFFFF or
 * more is written as 0xFFFF and the real size follows in the next int. A null value is left out,
 * or written as an empty field when writeNull is set. ParcelReader reads the same format.
 */
public final class ParcelWriter {
    static final int OBJECT_HEADER = 20293;

    private ParcelWriter() {
    }

    private static void writeHeader(Parcel parcel, int id, int size) {
        // Example: id 1 with size 4 becomes the single int 0x00040001; size 70000 becomes
        // 0xFFFF0001 followed by 70000.
        if (size >= 0xFFFF) {
            // The id is ORed in unmasked, so it must stay below 0x10000 or it would overwrite the
            // size bits.
            parcel.writeInt(0xFFFF0000 | id);
            parcel.writeInt(size);
        } else {
            parcel.writeInt((size << 16) | id);
        }
    }

    // Writes a header whose size is filled in by finishVariableData; returns where the data starts.
    private static int beginVariableData(Parcel parcel, int id) {
        // Variable data always uses the long form; the 0 is a placeholder for the size, which
        // isn't known yet.
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void finishVariableData(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        // start minus 4 is the placeholder int. If the value began at 100 and ended at 124, 24 is
        // written there and the position returns to 124.
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    // Returns true when the value is null, after writing an empty field if writeNull is set.
    private static boolean skipNull(Parcel parcel, int id, Object value, boolean writeNull) {
        // With writeNull false a null field is left out entirely, so the reader keeps its default
        // for that id.
        if (value == null && writeNull) {
            writeHeader(parcel, id, 0);
        }
        return value == null;
    }

    public static int beginObjectHeader(Parcel parcel) {
        return beginVariableData(parcel, OBJECT_HEADER);
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        finishVariableData(parcel, start);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        writeHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        if (skipNull(parcel, id, value, writeNull)) {
            return;
        }
        int start = beginVariableData(parcel, id);
        parcel.writeString(value);
        finishVariableData(parcel, start);
    }

    public static void writeByteArray(Parcel parcel, int id, byte[] value, boolean writeNull) {
        if (skipNull(parcel, id, value, writeNull)) {
            return;
        }
        int start = beginVariableData(parcel, id);
        parcel.writeByteArray(value);
        finishVariableData(parcel, start);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        if (skipNull(parcel, id, value, writeNull)) {
            return;
        }
        int start = beginVariableData(parcel, id);
        value.writeToParcel(parcel, flags);
        finishVariableData(parcel, start);
    }

    public static void writeTypedList(Parcel parcel, int id, List value, boolean writeNull) {
        if (skipNull(parcel, id, value, writeNull)) {
            return;
        }
        int start = beginVariableData(parcel, id);
        parcel.writeTypedList(value);
        finishVariableData(parcel, start);
    }

    public static void writeList(Parcel parcel, int id, List value, boolean writeNull) {
        if (skipNull(parcel, id, value, writeNull)) {
            return;
        }
        int start = beginVariableData(parcel, id);
        parcel.writeList(value);
        finishVariableData(parcel, start);
    }
}
