package app.support;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class HashUtils {

    /**
     * MD5 of the UTF-8 text as 32 lower-case hex digits, or "" if MD5 is unavailable.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            return "";
        }
    }
}
