// Replacement for the Android-BLE library's BleWrapperCallback (not served): app-wide hook for every device's events.
package cn.com.heaton.blelibrary.ble.callback.wrapper;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public abstract class BleWrapperCallback<T extends BleDevice> {

    /** Every connection change of every device, before the connect callback gets it. */
    public void onConnectionChanged(T device) {
    }

    /** Each notification received from the notify characteristic. */
    public void onChanged(T device, byte[] value) {
    }
}
