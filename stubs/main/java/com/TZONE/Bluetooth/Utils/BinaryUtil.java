// Replacement for the logger maker's SDK utility (com.TZONE.Bluetooth.Utils.BinaryUtil),
// written from the app's callers: byte array slicing and joining.
package com.TZONE.Bluetooth.Utils;

public class BinaryUtil {
    /** Copies length bytes of data starting at start. */
    public static byte[] CloneRange(byte[] data, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, start, result, 0, length);
        return result;
    }

    /** Joins the arrays in order. */
    public static byte[] MultipleMerge(byte[]... arrays) {
        int length = 0;
        for (byte[] a : arrays)
            length += a.length;
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, result, pos, a.length);
            pos += a.length;
        }
        return result;
    }
}
