package common;

/** Resource-id holder: view ids of the home, cable, passcode and connect screens (deviceListView is the frame's list_view), each the matching id of the app's R. */
public class ViewIds {
    public static final int backButton = com.ixridex.powerdrive2.R.id.back_button;
    public static final int deviceNameText = com.ixridex.powerdrive2.R.id.device_name_text;
    public static final int powerButton = com.ixridex.powerdrive2.R.id.power_button;
    public static final int settingsButton = com.ixridex.powerdrive2.R.id.settings_button;
    public static final int statusButton = com.ixridex.powerdrive2.R.id.status_button;
    public static final int testingButton = com.ixridex.powerdrive2.R.id.testing_button;
    public static final int connectButton = com.ixridex.powerdrive2.R.id.connect_button;
    public static final int cableLengthPicker = com.ixridex.powerdrive2.R.id.cable_length_picker;
    public static final int oldPasscodeInput = com.ixridex.powerdrive2.R.id.old_passcode_input;
    public static final int newPasscodeInput = com.ixridex.powerdrive2.R.id.new_passcode_input;
    public static final int confirmPasscodeInput = com.ixridex.powerdrive2.R.id.confirm_passcode_input;
    public static final int connectRoot = com.ixridex.powerdrive2.R.id.connect_root;
    public static final int progressBar = com.ixridex.powerdrive2.R.id.progress_bar;
    public static final int bannerImage = com.ixridex.powerdrive2.R.id.banner_image;
    public static final int deviceListView = com.ixridex.powerdrive2.R.id.list_view;
    public static final int itemTitle = com.ixridex.powerdrive2.R.id.item_title;
    public static final int itemText = com.ixridex.powerdrive2.R.id.item_text;
    public static final int itemImage = com.ixridex.powerdrive2.R.id.item_image;
}
