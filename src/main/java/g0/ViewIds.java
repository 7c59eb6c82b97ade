package g0;

/** Resource-id holder: view ids of the status, voltage chart and testing screens, each the matching id of the app's R. */
public class ViewIds {
    public static final int ITEM_TITLE = com.ixridex.powerdrive2.R.id.item_title;
    public static final int ITEM_TEXT = com.ixridex.powerdrive2.R.id.item_text;
    public static final int ITEM_IMAGE = com.ixridex.powerdrive2.R.id.item_image;
    public static final int CHART_CONTAINER = com.ixridex.powerdrive2.R.id.chart_container;
    public static final int RESULT_BUTTON_1 = com.ixridex.powerdrive2.R.id.result_button_1;
    public static final int RESULT_BUTTON_2 = com.ixridex.powerdrive2.R.id.result_button_2;
}
