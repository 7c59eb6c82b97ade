// Replacement for the Android-BLE library's BleDevice (not served): one remote device and its link state.
package cn.com.heaton.blelibrary.ble.model;

public class BleDevice {

    public static final int DISCONNECT = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    private final String address;
    private String name;
    private volatile int connectionState = DISCONNECT;

    protected BleDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getBleName() {
        return name;
    }

    public void setBleName(String name) {
        this.name = name;
    }

    public String getBleAddress() {
        return address;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int state) {
        connectionState = state;
    }

    public boolean isConnecting() {
        return connectionState == CONNECTING;
    }

    public boolean isConnected() {
        return connectionState == CONNECTED;
    }

    public boolean isDisconnected() {
        return connectionState == DISCONNECT;
    }
}
