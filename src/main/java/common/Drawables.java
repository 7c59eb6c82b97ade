package common;

/** Resource-id holder: drawable ids of the home buttons, enabled and disabled, each the matching id of the app's R. */
public class Drawables {
    public static final int powerEnabled = com.ixridex.powerdrive2.R.drawable.btn_power_enabled;
    public static final int powerDisabled = com.ixridex.powerdrive2.R.drawable.btn_power_disabled;
    public static final int settingsEnabled = com.ixridex.powerdrive2.R.drawable.btn_settings_enabled;
    public static final int settingsDisabled = com.ixridex.powerdrive2.R.drawable.btn_settings_disabled;
    public static final int statusEnabled = com.ixridex.powerdrive2.R.drawable.btn_status_enabled;
    public static final int statusDisabled = com.ixridex.powerdrive2.R.drawable.btn_status_disabled;
    public static final int testingEnabled = com.ixridex.powerdrive2.R.drawable.btn_testing_enabled;
    public static final int testingDisabled = com.ixridex.powerdrive2.R.drawable.btn_testing_disabled;
    public static final int connectEnabled = com.ixridex.powerdrive2.R.drawable.btn_connect_enabled;
    public static final int connectDisabled = com.ixridex.powerdrive2.R.drawable.btn_connect_disabled;
}
