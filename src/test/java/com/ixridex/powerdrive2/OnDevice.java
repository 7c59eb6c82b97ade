package com.ixridex.powerdrive2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import host.PowerDriveDevices;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The Java app connected to the BLE stand-in as a user gets there: launcher, tap the device, power on at home. */
@Config(qualifiers = "w360dp-h1200dp")
public abstract class OnDevice extends WithDevices {
    protected Activity home;

    /** Connects, powers on and returns the screen that the given home button opens. */
    protected BaseActivity fromHome(int button) throws Exception {
        home = connect(PowerDriveDevices.BLE_NAME);
        home.findViewById(R.id.power_button).performClick();
        runUntil(() -> home.findViewById(button).isEnabled());
        home.findViewById(button).performClick();
        return (BaseActivity) follow(home);
    }

    /** Taps a list row and returns the screen it opened. */
    protected static ActivityController<? extends Activity> openRow(BaseActivity screen, int position) throws Exception {
        screen.listView.performItemClick(null, position, position);
        Intent next = shadowOf(screen).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
    }

    /** A view of the list row as laid out on screen. */
    protected <V extends View> V inRow(BaseActivity screen, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.listView.getChildAt(position).findViewById(id);
    }

    protected static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString();
    }

    /** Runs the looper and lets the screens' worker threads skip their sleeps (they carry on when interrupted). */
    protected static void passTime(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                StackTraceElement[] stack = t.getValue();
                if (stack.length > 0 && stack[0].getMethodName().startsWith("sleep")
                        && Arrays.toString(stack).contains("com.ixridex.powerdrive2.")) t.getKey().interrupt();
            }
        }
    }
}
