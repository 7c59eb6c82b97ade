package common;

/**
 * Every device the BLE library creates (MainActivity's factory).
 */
public class PowerDriveDevice extends BleDeviceImpl {

    public PowerDriveDevice(String address, String name) {
        super(address, name);
    }
}
