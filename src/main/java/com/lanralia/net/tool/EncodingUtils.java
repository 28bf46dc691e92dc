/*
 * Converts between hex text and bytes, and chains text through UTF-8, Base64 without line breaks,
 * then hex, or undoes that chain.
 */
package com.lanralia.net.tool;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Hex and Base64 conversions of the frame protocol.
 */
public class EncodingUtils {

    public static byte[] hexToBytes(String hex) {
        // An odd-length string loses its last digit and a non-hex pair throws
        // NumberFormatException; for example "0A" gives 10, and "FF" gives -1 once cast to a byte.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes positive, so -1 becomes FF rather than a
            // sign-extended value.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The text's UTF-8 bytes in Base64, written as hex.
     */
    public static String encodeBase64Hex(String text) {
        byte[] base64 = Base64.encode(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return bytesToHex(base64);
    }

    public static String decodeBase64Hex(String hex) {
        return new String(Base64.decode(hexToBytes(hex), Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
