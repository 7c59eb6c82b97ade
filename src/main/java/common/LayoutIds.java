package common;

/** Resource-id holder: layout ids of the connect list, each the matching id of the app's R. */
public class LayoutIds {
    public static final int deviceItem = com.ixridex.powerdrive2.R.layout.device_item;
}
