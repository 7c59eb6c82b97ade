/*
 * Base for the Robolectric tests that use the Java app and its device objects. Before each test,
 * PowerDriveDevices is installed into the application, and every permission the manifest requests
 * is granted. After each test, the Ble scan and its links are stopped, and the static state the
 * app keeps between screens is cleared, so no test sees the previous one's connection. The helpers
 * launch activities with setup(), follow the intent a screen started, and find or tap rows by
 * their "ItemTitle" in ConnectActivity's list. connect() combines these into the path from the
 * launch screen to the control screen.
 */
package com.ixridex.powerdrive2;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.heaton.blelibrary.ble.Ble;

import core.AppState;
import host.PowerDriveDevices;
import manager.DeviceManager;
import util.ActivityCollector;
import util.DeviceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Java app with its device stand-ins installed and every permission granted; singletons reset after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PowerDriveDevices.Rfcomm.class)
public abstract class WithDevices {
    protected Application app;
    protected PowerDriveDevices devices;

    @Before
    public void installDevices() throws Exception {
        app = RuntimeEnvironment.getApplication();
        devices = PowerDriveDevices.install(app);
        // Grants exactly the permissions listed in the package's requestedPermissions, so runtime
        // permission checks in the app pass.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void resetSingletons() {
        // The Ble singleton is not cleared like the others, so its scan and connections are
        // stopped here instead.
        Ble.getInstance().stopScan();
        Ble.getInstance().disconnectAll();
        // The singleton fields are private, so they are nulled by reflection.
        ReflectionHelpers.setStaticField(AppState.class, "instance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        DeviceUtils.connectState = 0;
        DeviceUtils.deviceName = null;
        // Leftover activities and the remembered current activity would otherwise point into the
        // finished test.
        ActivityCollector.activities.clear();
        BaseActivity.currentActivity = null;
    }

    /** Runs the main looper, 100 ms of its clock at a time, while the device threads get real time. */
    protected static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, giving 30 seconds of looper clock and about 3 seconds of real sleep.
        // On a timeout it returns quietly, and the caller's next assertion reports the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives threads outside the main looper time to progress between idles.
            Thread.sleep(10);
        }
    }

    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The next activity the given one started, launched. */
    protected static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns. If nothing was started it is null,
        // and the next line fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class named in the intent's component is loaded and launched with that same intent,
        // so extras reach it.
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> row(ConnectActivity screen, String title) {
        // A missing adapter makes the loop skip, and the method returns null.
        SimpleAdapter adapter = (SimpleAdapter) screen.listView.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Map<String, Object> item = (Map<String, Object>) adapter.getItem(i);
            // The first row whose "ItemTitle" equals title is returned, so with duplicate titles
            // the earlier row wins.
            if (title.equals(item.get("ItemTitle"))) return item;
        }
        return null;
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** From the launch screen a tap on the named row connects; returns the control screen it opens. */
    protected Activity connect(String name) throws Exception {
        ConnectActivity screen = launch(ConnectActivity.class, new Intent(app, ConnectActivity.class));
        tap(screen, name);
        // peek leaves the started intent in place, so follow() can still take it afterwards.
        runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("Connected", text(screen, R.id.status_text));
        // The row's "ItemText" shows the same state as the screen's status text.
        assertEquals("Connected", row(screen, name).get("ItemText"));
        return follow(screen);
    }

    protected static void tap(ConnectActivity screen, String title) {
        ListView list = screen.listView;
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("ItemTitle"))) {
                // A null view with the position used as the id is enough for the list to deliver
                // its item click.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A missing title fails the test at once, instead of letting runUntil wait for a
        // connection that never starts.
        throw new AssertionError("no row " + title);
    }
}
