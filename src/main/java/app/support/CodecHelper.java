package app.support;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The wire encoding of request and response bodies: Base64 (no line breaks) of the UTF-8 text.
 * The backend uses the same encoding. Neither direction throws; null or undecodable input
 * gives "".
 */
public class CodecHelper {

    public static String encode(String text) {
        if (text == null) {
            return "";
        }
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        if (text == null) {
            return "";
        }
        try {
            return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
