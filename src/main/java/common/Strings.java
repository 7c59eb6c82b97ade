package common;

/** Resource-id holder: string ids of the home screen's device name line, each the matching id of the app's R. */
public class Strings {
    public static final int defaultDeviceName = com.ixridex.powerdrive2.R.string.default_device_name;
    public static final int notConnected = com.ixridex.powerdrive2.R.string.not_connected;
}
