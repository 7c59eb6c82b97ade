// A small replacement of FastBle's scan callback as this app uses it (over android.bluetooth LE scan); delivered on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    /** false when no scan could start (Bluetooth off, no scanner, or a scan already running). */
    public abstract void onScanStarted(boolean success);

    /** Every advertisement received that passes the scan rule, repeats included. */
    public void onLeScan(BleDevice bleDevice) {
    }

    /** Each device that passes the scan rule, once per scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** At the scan timeout (or a scan failure), with each device seen once. Not called after cancelScan. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
