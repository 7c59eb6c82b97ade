package common;

/** Resource-id holder: layout ids of the home, cable and passcode screens, each the matching id of the app's R. */
public class Layouts {
    public static final int activityHome = com.ixridex.powerdrive2.R.layout.activity_home;
    public static final int activitySetCable = com.ixridex.powerdrive2.R.layout.activity_set_cable;
    public static final int activitySetPassword = com.ixridex.powerdrive2.R.layout.activity_set_password;
}
