// A small replacement of FastBle's BleManager as this app uses it, over android.bluetooth (LE scan and GATT client).
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One scan at a time and one GATT connection per device mac. Every callback reaches the app on the
 * main thread. GATT operations on a connection run one after another; each fails after the operate
 * timeout when the device does not answer.
 */
@SuppressWarnings("MissingPermission")
public class BleManager {

    private static final String TAG = "BleManager";
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private Handler handler;
    private boolean logEnabled;
    private int reConnectCount;
    private long reConnectInterval;
    private int operateTimeout = 5000;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private Scan scan;
    private final Map<String, Connection> connections = new LinkedHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /** Starts from a clean state: no scan, no connections. */
    public void init(Application app) {
        context = app;
        handler = new Handler(Looper.getMainLooper());
        scan = null;
        connections.clear();
    }

    public BleManager enableLog(boolean enable) {
        logEnabled = enable;
        return this;
    }

    /** A failed connect is tried again up to count times, interval ms apart, before onConnectFail. */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = Math.max(0, count);
        reConnectInterval = Math.max(0, interval);
        return this;
    }

    /** Milliseconds a connect, write, read or notify waits for the device before it fails. */
    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    private void log(String message) {
        if (logEnabled) {
            Log.d(TAG, message);
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBle() {
        return adapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    @SuppressWarnings("deprecation")
    public void enableBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null) {
            adapter.enable();
        }
    }

    private void onMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    // ------------------------------------------------------------------ scan

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleScanState getScanSate() {
        return scan != null ? BleScanState.STATE_SCANNING : BleScanState.STATE_IDLE;
    }

    public void scan(BleScanCallback callback) {
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null || scan != null) {
            callback.onScanStarted(false);
            return;
        }
        Scan current = new Scan(scanner, scanRule, callback);
        scan = current;
        log("scan started");
        callback.onScanStarted(true);
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(null, settings, current);
        if (scan == current && scanRule.getScanTimeOut() > 0) {
            handler.postDelayed(current, scanRule.getScanTimeOut());
        }
    }

    /** Stops the running scan without calling onScanFinished: the app no longer wants its results. */
    public void cancelScan() {
        stopScan(scan);
    }

    private boolean stopScan(Scan s) {
        if (s == null || scan != s) {
            return false;
        }
        scan = null;
        handler.removeCallbacks(s);
        if (isBlueEnable()) {
            s.scanner.stopScan(s);
        }
        log("scan stopped");
        return true;
    }

    private final class Scan extends ScanCallback implements Runnable {
        final BluetoothLeScanner scanner;
        final String mac;
        final BleScanCallback callback;
        final List<BleDevice> found = new ArrayList<>();

        Scan(BluetoothLeScanner scanner, BleScanRuleConfig rule, BleScanCallback callback) {
            this.scanner = scanner;
            // Of the scan rule, only the device mac filters results here, and startScan gets no
            // filters. FastBle's scan rule can also filter by service UUIDs and device names.
            this.mac = rule.getDeviceMac();
            this.callback = callback;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onMain(() -> deliver(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            log("scan failed: " + errorCode);
            onMain(this);
        }

        private void deliver(ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (scan != this || (mac != null && !mac.isEmpty() && !mac.equalsIgnoreCase(device.getAddress()))) {
                return;
            }
            ScanRecord record = result.getScanRecord();
            BleDevice bleDevice = new BleDevice(device, result.getRssi(), record == null ? new byte[0] : record.getBytes());
            callback.onLeScan(bleDevice);
            for (BleDevice seen : found) {
                if (seen.getMac().equals(bleDevice.getMac())) {
                    return;
                }
            }
            found.add(bleDevice);
            callback.onScanning(bleDevice);
        }

        /** The scan timeout (or a scan failure): stop and report every device seen. */
        @Override
        public void run() {
            if (stopScan(this)) {
                callback.onScanFinished(new ArrayList<>(found));
            }
        }
    }

    // ------------------------------------------------------------------ connections

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (!isBlueEnable()) {
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enabled"));
            return null;
        }
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            old.end();
        }
        Connection connection = new Connection(bleDevice, callback, scanRule.isAutoConnect());
        connections.put(bleDevice.getMac(), connection);
        callback.onStartConnect();
        connection.open();
        return connection.gatt;
    }

    /** BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING (link or service discovery pending) or STATE_CONNECTED. */
    public int getConnectState(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        return connection == null ? BluetoothProfile.STATE_DISCONNECTED : connection.state;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return getConnectState(bleDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (Connection connection : connections.values()) {
            if (connection.state == BluetoothProfile.STATE_CONNECTED) {
                devices.add(connection.device);
            }
        }
        return devices;
    }

    /** Closes every connected device; each gets onDisConnected(true, ...) on the main thread. */
    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            if (connection.state != BluetoothProfile.STATE_CONNECTED) {
                continue;
            }
            BluetoothGatt gatt = connection.gatt;
            connections.remove(connection.device.getMac());
            connection.end();
            log("disconnect " + connection.device.getMac());
            handler.post(() -> connection.callback.onDisConnected(true, connection.device, gatt, BluetoothGatt.GATT_SUCCESS));
        }
    }

    private Connection connected(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection != null && connection.state == BluetoothProfile.STATE_CONNECTED ? connection : null;
    }

    private static BluetoothGattCharacteristic characteristic(Connection connection, String service, String characteristic) {
        BluetoothGattService gattService = connection == null ? null : connection.gatt.getService(UUID.fromString(service));
        return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
    }

    private static BleException notFound() {
        return new BleException(BleException.ERROR_CODE_OTHER, "device not connected or characteristic not found");
    }

    private static BleException gattError(int status) {
        return new BleException(BleException.ERROR_CODE_GATT, "GATT status " + status);
    }

    // ------------------------------------------------------------------ operations

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidNotify);
        if (characteristic == null) {
            callback.onNotifyFailure(notFound());
            return;
        }
        connection.enqueue(new Operation(Operation.NOTIFY, characteristic, null, callback));
    }

    /**
     * The whole array goes out as one characteristic write. No null check is made, and each
     * success reports 1 of 1. FastBle's write instead fails at once with onWriteFailure when data
     * is null. By default it also splits data longer than 20 bytes into packets and reports each
     * one with its current and total count.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidWrite);
        if (characteristic == null) {
            callback.onWriteFailure(notFound());
            return;
        }
        connection.enqueue(new Operation(Operation.WRITE, characteristic, data, callback));
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = characteristic(connection, uuidService, uuidRead);
        if (characteristic == null) {
            callback.onReadFailure(notFound());
            return;
        }
        connection.enqueue(new Operation(Operation.READ, characteristic, null, callback));
    }

    /** One write, read or notification switch-on; its run() is the timeout. */
    private final class Operation implements Runnable {
        static final int WRITE = 0;
        static final int READ = 1;
        static final int NOTIFY = 2;

        final int kind;
        final BluetoothGattCharacteristic characteristic;
        final byte[] data;
        final Object callback;
        Connection connection;

        Operation(int kind, BluetoothGattCharacteristic characteristic, byte[] data, Object callback) {
            this.kind = kind;
            this.characteristic = characteristic;
            this.data = data;
            this.callback = callback;
        }

        @SuppressWarnings("deprecation")
        boolean start(BluetoothGatt gatt) {
            boolean newApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
            if (kind == WRITE) {
                if (newApi) {
                    return gatt.writeCharacteristic(characteristic, data, characteristic.getWriteType()) == BluetoothStatusCodes.SUCCESS;
                }
                characteristic.setValue(data);
                return gatt.writeCharacteristic(characteristic);
            }
            if (kind == READ) {
                return gatt.readCharacteristic(characteristic);
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor == null || !gatt.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            connection.notifyCallbacks.put(characteristic.getUuid(), (BleNotifyCallback) callback);
            byte[] enable = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            if (newApi) {
                return gatt.writeDescriptor(descriptor, enable) == BluetoothStatusCodes.SUCCESS;
            }
            descriptor.setValue(enable);
            return gatt.writeDescriptor(descriptor);
        }

        void succeed(byte[] value) {
            if (kind == WRITE) {
                ((BleWriteCallback) callback).onWriteSuccess(1, 1, data);
            } else if (kind == READ) {
                ((BleReadCallback) callback).onReadSuccess(value);
            } else {
                ((BleNotifyCallback) callback).onNotifySuccess();
            }
        }

        void fail(BleException exception) {
            if (kind == WRITE) {
                ((BleWriteCallback) callback).onWriteFailure(exception);
            } else if (kind == READ) {
                ((BleReadCallback) callback).onReadFailure(exception);
            } else {
                connection.notifyCallbacks.remove(characteristic.getUuid());
                ((BleNotifyCallback) callback).onNotifyFailure(exception);
            }
        }

        @Override
        public void run() {
            if (connection.current == this) {
                connection.current = null;
                fail(new BleException(BleException.ERROR_CODE_TIMEOUT, "no answer within " + operateTimeout + " ms"));
                connection.next();
            }
        }
    }

    /** One device's GATT link; its GATT callbacks are handed to the main thread. */
    private final class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        final boolean autoConnect;
        final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final ArrayDeque<Operation> queue = new ArrayDeque<>();
        BluetoothGatt gatt;
        int state = BluetoothProfile.STATE_CONNECTING;
        int retries;
        Operation current;
        final Runnable connectTimeout = () -> failConnect(new BleException(BleException.ERROR_CODE_TIMEOUT, "connect timeout"));
        final Runnable retry = this::reopen;

        Connection(BleDevice device, BleGattCallback callback, boolean autoConnect) {
            this.device = device;
            this.callback = callback;
            this.autoConnect = autoConnect;
        }

        void reopen() {
            if (connections.get(device.getMac()) == this) {
                open();
            }
        }

        void open() {
            log("connect " + device.getMac() + (retries > 0 ? " (retry " + retries + ")" : ""));
            gatt = device.getDevice().connectGatt(context, autoConnect, this, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                failConnect(new BleException(BleException.ERROR_CODE_OTHER, "connectGatt failed"));
            } else {
                // The connect timeout reuses operateTimeout. FastBle times a connect separately,
                // with the value set by setConnectOverTime.
                handler.postDelayed(connectTimeout, operateTimeout);
            }
        }

        /** Retries while the reconnect count allows, else reports onConnectFail. */
        void failConnect(BleException exception) {
            handler.removeCallbacks(connectTimeout);
            closeGatt();
            if (retries < reConnectCount) {
                retries++;
                handler.postDelayed(retry, reConnectInterval);
                return;
            }
            connections.remove(device.getMac());
            log("connect failed " + device.getMac() + ": " + exception);
            callback.onConnectFail(device, exception);
        }

        void closeGatt() {
            if (gatt != null) {
                BluetoothGatt closing = gatt;
                gatt = null;
                closing.disconnect();
                closing.close();
            }
        }

        /** Drops the link for good: pending operations fail, the gatt is closed. */
        void end() {
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(retry);
            state = BluetoothProfile.STATE_DISCONNECTED;
            closeGatt();
            List<Operation> pending = new ArrayList<>(queue);
            queue.clear();
            if (current != null) {
                handler.removeCallbacks(current);
                pending.add(0, current);
                current = null;
            }
            for (Operation operation : pending) {
                operation.fail(new BleException(BleException.ERROR_CODE_OTHER, "disconnected"));
            }
            notifyCallbacks.clear();
        }

        void enqueue(Operation operation) {
            operation.connection = this;
            queue.add(operation);
            next();
        }

        void next() {
            if (current != null || gatt == null) {
                return;
            }
            current = queue.poll();
            if (current == null) {
                return;
            }
            if (current.start(gatt)) {
                handler.postDelayed(current, operateTimeout);
            } else {
                Operation failed = current;
                current = null;
                failed.fail(new BleException(BleException.ERROR_CODE_OTHER, "GATT operation not started"));
                next();
            }
        }

        private boolean isCurrent(BluetoothGatt g) {
            return g == gatt && connections.get(device.getMac()) == this;
        }

        private void complete(BluetoothGatt g, int kind, UUID uuid, int status, byte[] value) {
            handler.post(() -> {
                Operation operation = current;
                if (!isCurrent(g) || operation == null || operation.kind != kind
                        || !operation.characteristic.getUuid().equals(uuid)) {
                    return;
                }
                handler.removeCallbacks(operation);
                current = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    operation.succeed(value);
                } else {
                    operation.fail(gattError(status));
                }
                next();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (!isCurrent(g)) {
                    return;
                }
                log("connection state " + device.getMac() + ": " + newState + ", status " + status);
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (state == BluetoothProfile.STATE_CONNECTING && !g.discoverServices()) {
                        failConnect(new BleException(BleException.ERROR_CODE_OTHER, "discoverServices failed"));
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        connections.remove(device.getMac());
                        end();
                        callback.onDisConnected(false, device, g, status);
                    } else {
                        failConnect(gattError(status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (!isCurrent(g) || state != BluetoothProfile.STATE_CONNECTING) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    failConnect(gattError(status));
                    return;
                }
                handler.removeCallbacks(connectTimeout);
                state = BluetoothProfile.STATE_CONNECTED;
                log("connected " + device.getMac());
                callback.onConnectSuccess(device, g, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            complete(g, Operation.WRITE, characteristic.getUuid(), status, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            complete(g, Operation.READ, characteristic.getUuid(), status, value == null ? null : value.clone());
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            complete(g, Operation.NOTIFY, descriptor.getCharacteristic().getUuid(), status, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] data = value == null ? new byte[0] : value.clone();
            handler.post(() -> {
                BleNotifyCallback notifyCallback = isCurrent(g) ? notifyCallbacks.get(characteristic.getUuid()) : null;
                if (notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(data);
                }
            });
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    }
}
