package g0;

/** Resource-id holder: layout ids of the status, voltage chart and testing screens, each the matching id of the app's R. */
public class LayoutIds {
    public static final int STATUS_ITEM = com.ixridex.powerdrive2.R.layout.status_item;
    public static final int LAYOUT_VOLTAGE = com.ixridex.powerdrive2.R.layout.activity_status_voltage;
    public static final int LAYOUT_TESTING = com.ixridex.powerdrive2.R.layout.activity_testing;
}
