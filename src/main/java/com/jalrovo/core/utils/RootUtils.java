package com.jalrovo.core.utils;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has none of its own, such as CToast.
 */
public class RootUtils {
    public static Context context;

    public static void init(Application app) {
        context = app;
    }
}
