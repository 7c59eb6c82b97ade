// Replacement for the Android-BLE library's ByteUtils (not served): bytes as lower-case hex.
package cn.com.heaton.blelibrary.ble.utils;

public class ByteUtils {

    public static String bytes2HexStr(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
