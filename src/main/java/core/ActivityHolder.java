package core;

import android.app.Activity;

/**
 * The last resumed ConnectActivity, handed to AppState.attach.
 */
public class ActivityHolder {

    public static Activity current;
}
