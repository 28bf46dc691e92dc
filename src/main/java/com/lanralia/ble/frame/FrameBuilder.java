/*
 * Builds outgoing hex frames in the layout 02, two-byte length, serial, command, encoded content,
 * XOR checksum, 03, which FrameParser reads back. The serial counter belongs to each instance.
 */
package com.lanralia.ble.frame;

import com.lanralia.net.tool.ChecksumUtils;
import com.lanralia.net.tool.EncodingUtils;

public class FrameBuilder {
    private int serial = 0;

    public static String encodeLength(byte[] source) {
        return String.format("%04x", source.length).toUpperCase();
    }

    public String buildFrame(String command, String content) {
        if (content == null) {
            content = "";
        }
        String frameSerial = nextSerial();
        String encodedContent = EncodingUtils.encodeBase64Hex(content);
        // The length counts only the bytes of serial, command and content. For example, one serial
        // byte, one command byte and 4 content bytes give 0006.
        String frameLength = encodeLength(EncodingUtils.hexToBytes(frameSerial + command + encodedContent));
        String checksum = checksum(EncodingUtils.hexToBytes(frameLength + frameSerial + command + encodedContent));
        return "02" + frameLength + frameSerial + command + encodedContent + checksum + "03";
    }

    public String checksum(byte[] source) {
        return ChecksumUtils.xorChecksum(source);
    }

    public String nextSerial() {
        // serial % 255 cycles from 00 to FE, so the 256th frame reuses 00.
        String str = String.format("%02x", serial % 255);
        serial++;
        return str.toUpperCase();
    }
}
