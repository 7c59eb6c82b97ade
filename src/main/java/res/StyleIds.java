package res;

/** Resource-id holder: style ids of the message dialogs, each the matching id of the app's R. */
public class StyleIds {
    public static final int dialog = com.ixridex.powerdrive2.R.style.dialog;
}
