// Replacement for the logger maker's SDK utility (com.TZONE.Bluetooth.Utils.StringUtil),
// written from the app's callers: number text and padding.
package com.TZONE.Bluetooth.Utils;

import java.util.Locale;

public class StringUtil {
    /** The value rounded to the given decimals, with a '.' (callers parse it back). */
    public static String ToString(double value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /** Pads text with '0' on the left up to length. */
    public static String PadLeft(String text, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = text.length(); i < length; i++)
            sb.append('0');
        return sb.append(text).toString();
    }
}
