package g0;

/** Resource-id holder: drawable ids of the status rows' level icons, each the matching id of the app's R. */
public class DrawableIds {
    public static final int BATTERY_UNKNOWN = com.ixridex.powerdrive2.R.drawable.battery_unknown;
    public static final int BATTERY_LEVEL_0 = com.ixridex.powerdrive2.R.drawable.battery_level_0;
    public static final int BATTERY_LEVEL_1 = com.ixridex.powerdrive2.R.drawable.battery_level_1;
    public static final int BATTERY_LEVEL_2 = com.ixridex.powerdrive2.R.drawable.battery_level_2;
    public static final int BATTERY_LEVEL_3 = com.ixridex.powerdrive2.R.drawable.battery_level_3;
    public static final int BATTERY_LEVEL_4 = com.ixridex.powerdrive2.R.drawable.battery_level_4;
    public static final int BATTERY_LEVEL_5 = com.ixridex.powerdrive2.R.drawable.battery_level_5;
    public static final int BATTERY_LEVEL_6 = com.ixridex.powerdrive2.R.drawable.battery_level_6;
    public static final int BATTERY_LEVEL_7 = com.ixridex.powerdrive2.R.drawable.battery_level_7;
    public static final int POWER_LEVEL_0 = com.ixridex.powerdrive2.R.drawable.power_level_0;
    public static final int POWER_LEVEL_1 = com.ixridex.powerdrive2.R.drawable.power_level_1;
    public static final int POWER_LEVEL_2 = com.ixridex.powerdrive2.R.drawable.power_level_2;
    public static final int POWER_LEVEL_3 = com.ixridex.powerdrive2.R.drawable.power_level_3;
    public static final int POWER_LEVEL_4 = com.ixridex.powerdrive2.R.drawable.power_level_4;
    public static final int POWER_LEVEL_5 = com.ixridex.powerdrive2.R.drawable.power_level_5;
    public static final int POWER_LEVEL_6 = com.ixridex.powerdrive2.R.drawable.power_level_6;
    public static final int POWER_LEVEL_7 = com.ixridex.powerdrive2.R.drawable.power_level_7;
    public static final int POWER_LEVEL_8 = com.ixridex.powerdrive2.R.drawable.power_level_8;
    public static final int TEMP_NORMAL = com.ixridex.powerdrive2.R.drawable.temp_normal;
    public static final int TEMP_LOW = com.ixridex.powerdrive2.R.drawable.temp_low;
    public static final int TEMP_HIGH = com.ixridex.powerdrive2.R.drawable.temp_high;
}
