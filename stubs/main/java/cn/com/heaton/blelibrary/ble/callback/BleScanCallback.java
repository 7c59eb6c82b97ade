// Replacement for the Android-BLE library's BleScanCallback (not served): scan events.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleScanCallback<T> {

    /** scanRecord is the raw advertisement (and scan response) as received. */
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    public void onStart() {
    }

    public void onStop() {
    }

    public void onScanFailed(int errorCode) {
    }
}
