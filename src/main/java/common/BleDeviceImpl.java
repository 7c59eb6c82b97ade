package common;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

/**
 * The device type the scan and connect callbacks see.
 */
public class BleDeviceImpl extends BleDevice {

    public BleDeviceImpl(String address, String name) {
        super(address, name);
    }
}
