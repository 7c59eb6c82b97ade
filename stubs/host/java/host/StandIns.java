// Installs the stand-ins an app talks to (devices, vendor server) for the start and the tests.
package host;

import android.app.Application;

public final class StandIns {
    private StandIns() {}

    public static void install(String app, Application context) {
        if ("proj".equals(app)) {
            Inverter.install(context);
            VendorServer.start();
        } else {
            PowerDriveDevices.install(context);
        }
    }
}
