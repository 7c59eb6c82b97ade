// Replacement for the Android-BLE library's BleConnectCallback (not served): connection events, on the UI thread.
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleConnectCallback<T> {

    /** Connecting, connected (services found, notifications on) and disconnected. */
    public abstract void onConnectionChanged(T device);

    /** The link could not be made: a GATT status, or Ble.CONNECT_TIMEOUT. */
    public void onConnectFailed(T device, int errorCode) {
    }

    /** A connect still in progress was dropped by disconnectAll. */
    public void onConnectCancel(T device) {
    }
}
