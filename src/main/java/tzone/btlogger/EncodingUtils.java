package tzone.btlogger;

import java.nio.charset.StandardCharsets;

public class EncodingUtils {
    public static String getString(byte[] data, String charsetName) {
        return new String(data, StandardCharsets.UTF_8);
    }

}
