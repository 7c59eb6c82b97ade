package common;

import cn.com.heaton.blelibrary.ble.callback.wrapper.BleWrapperCallback;

import core.AppState;

/**
 * Hands every BLE connection change and notification to AppState, which runs the device protocol
 * over the BLE link.
 */
public class DeviceWrapperCallback extends BleWrapperCallback<BleDeviceImpl> {

    @Override
    public void onConnectionChanged(BleDeviceImpl device) {
        AppState.getInstance().onBleConnectionChanged(device);
    }

    @Override
    public void onChanged(BleDeviceImpl device, byte[] value) {
        AppState.getInstance().onBleData(device, value);
    }
}
