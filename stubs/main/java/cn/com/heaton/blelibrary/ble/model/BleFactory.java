// Replacement for the Android-BLE library's BleFactory (not served): makes the app's device objects.
package cn.com.heaton.blelibrary.ble.model;

public abstract class BleFactory<T extends BleDevice> {

    public abstract T create(String address, String name);
}
