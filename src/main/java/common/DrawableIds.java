package common;

/** Resource-id holder: drawable ids of the device rows of the connect list, each the matching id of the app's R. */
public class DrawableIds {
    public static final int deviceConnected = com.ixridex.powerdrive2.R.drawable.device_connected;
    public static final int deviceDisconnected = com.ixridex.powerdrive2.R.drawable.device_disconnected;
}
