// Replacement for the Android-BLE library's UuidUtils (not served): 16-bit UUIDs in full form.
package cn.com.heaton.blelibrary.ble.utils;

import java.util.Locale;

public class UuidUtils {

    /** "fd00" gives "0000fd00-0000-1000-8000-00805f9b34fb". */
    public static String uuid16To128(String uuid16) {
        return ("0000" + uuid16 + "-0000-1000-8000-00805f9b34fb").toLowerCase(Locale.ROOT);
    }
}
