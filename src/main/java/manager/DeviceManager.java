package manager;

import cn.com.heaton.blelibrary.ble.Ble;

import core.AppState;

/**
 * The Home screen's view of the link AppState holds: its fields follow AppState, and the status
 * listener hears every change of Bluetooth, the link or power, on the UI thread.
 */
public class DeviceManager {

    public interface StatusListener {
        void onStatusChanged();
    }

    private static DeviceManager instance;

    public Object connectedDevice;
    public String deviceName;
    public boolean powerOn;
    private StatusListener statusListener;

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
            instance.sync();
        }
        return instance;
    }

    public boolean isBluetoothEnabled() {
        return Ble.getInstance().isBleEnable();
    }

    public void setPower(boolean on) {
        AppState.getInstance().setPower(on);
        sync();
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /** Called by AppState after each change. */
    public void update() {
        sync();
        if (statusListener != null) statusListener.onStatusChanged();
    }

    private void sync() {
        AppState state = AppState.getInstance();
        connectedDevice = state.connectedDevice;
        deviceName = state.deviceName;
        powerOn = state.powerOn;
    }
}
