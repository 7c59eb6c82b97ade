package util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activities the exit icon closes before the process ends.
 */
public class ActivityCollector {

    public static List<Activity> activities = new ArrayList<>();

    public static void add(Activity activity) {
        activities.add(activity);
    }

    public static void remove(Activity activity) {
        activities.remove(activity);
    }
}
