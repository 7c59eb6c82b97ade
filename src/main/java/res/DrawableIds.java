package res;

/** Resource-id holder: drawable ids of the screen frame and the fault screen, each the matching id of the app's R. */
public class DrawableIds {
    public static final int status_connected = com.ixridex.powerdrive2.R.drawable.status_connected;
    public static final int status_disconnected = com.ixridex.powerdrive2.R.drawable.status_disconnected;
    public static final int low_voltage = com.ixridex.powerdrive2.R.drawable.low_voltage;
    public static final int over_voltage = com.ixridex.powerdrive2.R.drawable.over_voltage;
    public static final int overload = com.ixridex.powerdrive2.R.drawable.overload;
    public static final int over_temperature = com.ixridex.powerdrive2.R.drawable.over_temperature;
}
