package res;

/** Resource-id holder: layout ids of the screen frame, the fault screen and the message dialogs, each the matching id of the app's R. */
public class LayoutIds {
    public static final int activity_base = com.ixridex.powerdrive2.R.layout.activity_base;
    public static final int activity_error = com.ixridex.powerdrive2.R.layout.activity_error;
    public static final int dialog_prompt = com.ixridex.powerdrive2.R.layout.dialog_prompt;
    public static final int dialog_message = com.ixridex.powerdrive2.R.layout.dialog_message;
    public static final int dialog_notice = com.ixridex.powerdrive2.R.layout.dialog_notice;
    public static final int dialog_default = com.ixridex.powerdrive2.R.layout.dialog_default;
}
