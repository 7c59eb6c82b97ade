package common;

/** Resource-id holder: string ids of the connect screen, each the matching id of the app's R. */
public class StringIds {
    public static final int connected = com.ixridex.powerdrive2.R.string.connected;
    public static final int disconnected = com.ixridex.powerdrive2.R.string.disconnected;
    public static final int connectTitle = com.ixridex.powerdrive2.R.string.connect_title;
}
