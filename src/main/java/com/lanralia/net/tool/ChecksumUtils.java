package com.lanralia.net.tool;

public class ChecksumUtils {

    /**
     * The XOR of all bytes as two upper-case hex digits.
     */
    public static String xorChecksum(byte[] bytes) {
        int checksum = 0;
        for (byte b : bytes) {
            checksum ^= b;
        }
        return String.format("%02X", checksum & 0xff);
    }
}
