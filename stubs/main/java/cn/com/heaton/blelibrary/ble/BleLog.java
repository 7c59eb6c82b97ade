// Replacement for the Android-BLE library's BleLog (not served): logging switched by Ble.Options.
package cn.com.heaton.blelibrary.ble;

import android.util.Log;

public class BleLog {

    static boolean enabled = true;

    public static void e(Object tag, String msg) {
        if (enabled) Log.e(String.valueOf(tag), msg);
    }
}
