package kd.mpscmm.msplan.mservice.framework.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Bytes to text and back: UTF-8 for keys, Base64 for arbitrary value bytes.
 */
public class ByteStringConverter {

    public static String bytesToUtf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] utf8ToBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64ToBytes(String text) {
        return Base64.getDecoder().decode(text);
    }
}
