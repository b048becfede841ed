// Replacement for the logger maker's SDK utility (com.TZONE.Bluetooth.Utils.StringConvertUtil),
// written from the app's callers: hex and binary text of bytes.
package com.TZONE.Bluetooth.Utils;

public class StringConvertUtil {
    private static final String HEX = "0123456789ABCDEF";

    /** Bytes as upper-case hex, two digits each. */
    public static String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(HEX.charAt((b >> 4) & 0x0F)).append(HEX.charAt(b & 0x0F));
        return sb.toString();
    }

    /** Each hex digit as four binary digits. */
    public static String hexString2binaryString(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            String bits = Integer.toBinaryString(Character.digit(hex.charAt(i), 16));
            sb.append("0000".substring(bits.length())).append(bits);
        }
        return sb.toString();
    }

    /** Hex text (two digits a byte, either case) to bytes. */
    public static byte[] hexStringToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return result;
    }
}
