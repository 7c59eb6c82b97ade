package res;

/** Resource-id holder: view ids of the screen frame, the message dialogs and the fault screen, each the matching id of the app's R. */
public class ViewIds {
    public static final int list_view = com.ixridex.powerdrive2.R.id.list_view;
    public static final int header_text = com.ixridex.powerdrive2.R.id.header_text;
    public static final int icon_view = com.ixridex.powerdrive2.R.id.icon_view;
    public static final int title_text = com.ixridex.powerdrive2.R.id.title_text;
    public static final int content_layout = com.ixridex.powerdrive2.R.id.content_layout;
    public static final int status_icon = com.ixridex.powerdrive2.R.id.status_icon;
    public static final int status_text = com.ixridex.powerdrive2.R.id.status_text;
    public static final int dialog_text = com.ixridex.powerdrive2.R.id.dialog_text;
    public static final int dialog_title = com.ixridex.powerdrive2.R.id.dialog_title;
    public static final int dialog_label = com.ixridex.powerdrive2.R.id.dialog_label;
    public static final int dialog_button = com.ixridex.powerdrive2.R.id.dialog_button;
    public static final int error_layout = com.ixridex.powerdrive2.R.id.error_layout;
    public static final int error_title = com.ixridex.powerdrive2.R.id.error_title;
    public static final int error_icon = com.ixridex.powerdrive2.R.id.error_icon;
    public static final int error_message = com.ixridex.powerdrive2.R.id.error_message;
    public static final int error_button = com.ixridex.powerdrive2.R.id.error_button;
}
