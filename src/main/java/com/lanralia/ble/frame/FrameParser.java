/*
 * Reassembles frames in the FrameBuilder layout from chunks that may arrive split, keeping
 * unparsed data as hex text in buffer across receive calls. Each receive call appends the chunk
 * and then handles at most one frame. It finds the first 02, reads the length, serial and command
 * fields, and waits until the whole frame is buffered. It then checks the 03 end marker and the
 * XOR checksum before passing the command and decoded content to the listener. Frames with unknown
 * commands are removed whole, while a bad length or end marker removes only the 02, so later data
 * is not blocked.
 */
package com.lanralia.ble.frame;

import android.util.Log;

import com.lanralia.net.tool.ChecksumUtils;
import com.lanralia.net.tool.EncodingUtils;

public class FrameParser {
    private static final String TAG = "FrameParser";
    private StringBuilder buffer = new StringBuilder();

    public String decodeHex(String encodedContent) {
        return EncodingUtils.decodeBase64Hex(encodedContent);
    }

    public void receive(byte[] value, FrameListener listener) {
        // 校验数据是否为完整包
        buffer.append(EncodingUtils.bytesToHex(value));
        Log.e(TAG, "onDataReceive : " + buffer);
        // 当不存在包头或包头不完整时，直接返回
        if (buffer.indexOf("02") < 0 || buffer.length() < (buffer.indexOf("02") + 5 * 2)) {
            return;
        }
        // 解析数据长度
        String header = buffer.substring(buffer.indexOf("02"), buffer.indexOf("02") + 5 * 2);
        String frameH = header.substring(0, 0 + 2);
        String frameL = header.substring(2, 2 + 4);
        String frameSerial = header.substring(6, 6 + 2);
        String frameAck = header.substring(8, 8 + 2);
        // The length field counts serial, command and content bytes, so the content hex length is
        // length*2 minus 4. For example, 0006 gives 12-4=8 characters.
        int frameDataLength = Integer.parseInt(frameL, 16) * 2 - frameSerial.length() - frameAck.length();
        // 长度字段不合法时丢弃该包头，继续查找下一个包头
        if (frameDataLength < 0) {
            buffer.delete(0, buffer.indexOf("02") + 2);
            return;
        }
        switch (frameAck) {
            case "1A":
            case "1B":
            case "1C":
            case "1D":
            case "1E":
            case "20":
                // 数据完整包
                if (buffer.length() >= (buffer.indexOf("02") + 7 * 2 + frameDataLength)) {
                    // 截取完整的数据包裹
                    String fullCmd = buffer.substring(buffer.indexOf("02"), buffer.indexOf("02") + 7 * 2 + frameDataLength);
                    // 数据有效内容
                    String encodedContent = fullCmd.substring(10, 10 + frameDataLength);
                    // 数据有效内容的异或校验位
                    String frameCrc = fullCmd.substring(6 + 4 + frameDataLength, 6 + 4 + frameDataLength + 2);
                    // 数据包尾
                    String frameFooter = fullCmd.substring(6 + 4 + frameDataLength + 2, 6 + 4 + frameDataLength + 4);
                    // 包尾无误的情况下才进行数据解析校验
                    if (frameFooter.equals("03")) {
                        // 计算校验码
                        String checksum = ChecksumUtils.xorChecksum(EncodingUtils.hexToBytes(frameL + frameSerial + frameAck + encodedContent));
                        if (frameCrc.toLowerCase().equals(checksum.toLowerCase())) {
                            if (listener != null) {
                                listener.onFrame(frameAck, decodeHex(encodedContent));
                            }
                        } else {
                            Log.d(TAG, "数据异或校验位不合法，期望 = " + checksum + "，实际 = " + frameCrc);
                        }
                        // Deleting from index 0 also drops any data before the 02. A frame with a
                        // bad checksum is removed in the same way, only without reaching the
                        // listener.
                        buffer.delete(0, buffer.indexOf("02") + 7 * 2 + frameDataLength);
                    } else {
                        // 包尾不合法时丢弃该包头，继续查找下一个包头
                        buffer.delete(0, buffer.indexOf("02") + 2);
                    }
                }
                break;
            default:
                // 未知命令的完整包直接丢弃，以免后续数据一直卡在该包头
                if (buffer.length() >= (buffer.indexOf("02") + 7 * 2 + frameDataLength)) {
                    buffer.delete(0, buffer.indexOf("02") + 7 * 2 + frameDataLength);
                }
                break;
        }
    }

    public interface FrameListener {
        void onFrame(String ack, String data);
    }
}
