// Replacement for the Android-BLE library's Ble (not served): LE scan, GATT connect, notify and write on android.bluetooth.
package cn.com.heaton.blelibrary.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.wrapper.BleWrapperCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.model.BleFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Ble<T extends BleDevice> {

    /** onConnectFailed code when the link is not ready within the connect timeout. */
    public static final int CONNECT_TIMEOUT = 2510;
    private static final int INIT_FAILED = 2005;
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 20;

    public interface InitCallback {
        void success();

        void failed(int failedCode);
    }

    public static class Options {
        boolean autoConnect;
        boolean ignoreRepeat;
        int connectFailedRetryCount;
        long connectTimeout = 10000;
        long scanPeriod = 10000;
        int maxConnectNum = 7;
        UUID uuidService, uuidWriteCha, uuidNotifyCha;
        BleFactory factory;
        BleWrapperCallback bleWrapperCallback;

        public Options setLogBleEnable(boolean enable) {
            BleLog.enabled = enable;
            return this;
        }

        /** Nothing here throws, so there is nothing to switch. */
        public Options setThrowBleException(boolean throwException) {
            return this;
        }

        /**
         * The tag argument is ignored in this stub, unlike the Android-BLE library, where this
         * sets the tag its log output is written under.
         */
        public Options setLogTAG(String tag) {
            return this;
        }

        public Options setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Options setIgnoreRepeat(boolean ignoreRepeat) {
            this.ignoreRepeat = ignoreRepeat;
            return this;
        }

        public Options setConnectFailedRetryCount(int count) {
            connectFailedRetryCount = count;
            return this;
        }

        public Options setConnectTimeout(long millis) {
            connectTimeout = millis;
            return this;
        }

        public Options setScanPeriod(long millis) {
            scanPeriod = millis;
            return this;
        }

        public Options setMaxConnectNum(int max) {
            maxConnectNum = max;
            return this;
        }

        public Options setUuidService(UUID uuid) {
            uuidService = uuid;
            return this;
        }

        public Options setUuidWriteCha(UUID uuid) {
            uuidWriteCha = uuid;
            return this;
        }

        /** Nothing here reads the read characteristic, so it is not kept. */
        public Options setUuidReadCha(UUID uuid) {
            return this;
        }

        public Options setUuidNotifyCha(UUID uuid) {
            uuidNotifyCha = uuid;
            return this;
        }

        public Options setFactory(BleFactory factory) {
            this.factory = factory;
            return this;
        }

        public Options setBleWrapperCallback(BleWrapperCallback callback) {
            bleWrapperCallback = callback;
            return this;
        }

        public <T extends BleDevice> Ble<T> create(Context context, InitCallback callback) {
            Ble<T> ble = getInstance();
            ble.init(context, this, callback);
            return ble;
        }
    }

    /** One GATT link and its pending writes. */
    private class Link {
        final T device;
        final BleConnectCallback<T> callback;
        BluetoothGatt gatt;
        int retriesLeft;
        final ArrayDeque<byte[]> writes = new ArrayDeque<>();
        boolean writing;
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (links.get(device.getBleAddress()) == Link.this && !device.isConnected()) {
                    failed(Link.this, CONNECT_TIMEOUT);
                }
            }
        };

        Link(T device, BleConnectCallback<T> callback) {
            this.device = device;
            this.callback = callback;
        }
    }

    private static final Ble INSTANCE = new Ble();
    private static final Options OPTIONS = new Options();

    private final Object locker = new Object();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, T> devices = new HashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private Context context;
    private Options options = OPTIONS;
    private BluetoothAdapter adapter;
    private BleScanCallback<T> scanCallback;
    private ScanCallback platformScanCallback;
    private final Set<String> reported = new HashSet<>();
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    @SuppressWarnings("unchecked")
    public static <T extends BleDevice> Ble<T> getInstance() {
        return (Ble<T>) INSTANCE;
    }

    public static Options options() {
        return OPTIONS;
    }

    private void init(Context context, Options options, InitCallback callback) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        if (callback == null) return;
        if (adapter == null) {
            callback.failed(INIT_FAILED);
        } else {
            callback.success();
        }
    }

    public Object getLocker() {
        return locker;
    }

    public boolean isBleEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isScanning() {
        return platformScanCallback != null;
    }

    @SuppressWarnings("unchecked")
    private T deviceFor(String address, String name) {
        synchronized (devices) {
            T device = devices.get(address);
            if (device == null) {
                device = options.factory != null ? (T) options.factory.create(address, name)
                        : (T) new BleDevice(address, name) { };
                devices.put(address, device);
            } else if (!TextUtils.isEmpty(name)) {
                device.setBleName(name);
            }
            return device;
        }
    }

    /** Scans for scanPeriod ms; with ignoreRepeat each device is reported once per scan. */
    public void startScan(BleScanCallback<T> callback) {
        if (isScanning()) stopScan();
        BluetoothLeScanner scanner = isBleEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        scanCallback = callback;
        reported.clear();
        platformScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (scanCallback != callback) return;
                BluetoothDevice remote = result.getDevice();
                String address = remote.getAddress();
                if (options.ignoreRepeat && !reported.add(address)) return;
                String name = remote.getName();
                if (name == null && result.getScanRecord() != null) {
                    name = result.getScanRecord().getDeviceName();
                }
                byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0];
                callback.onLeScan(deviceFor(address, name), result.getRssi(), record);
            }

            @Override
            public void onScanFailed(int errorCode) {
                if (scanCallback != callback) return;
                main.removeCallbacks(scanTimeout);
                platformScanCallback = null;
                scanCallback = null;
                callback.onScanFailed(errorCode);
            }
        };
        callback.onStart();
        main.postDelayed(scanTimeout, options.scanPeriod);
        scanner.startScan(platformScanCallback);
    }

    public void stopScan() {
        main.removeCallbacks(scanTimeout);
        ScanCallback platform = platformScanCallback;
        BleScanCallback<T> callback = scanCallback;
        if (platform == null) return;
        platformScanCallback = null;
        scanCallback = null;
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null && adapter.isEnabled()) scanner.stopScan(platform);
        callback.onStop();
    }

    /** Asks the user to switch Bluetooth on; the answer comes to onActivityResult with request code 1. */
    public void turnOnBlueTooth(Activity activity) {
        if (!isBleEnable()) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        }
    }

    public List<T> getConnectedDevices() {
        List<T> connected = new ArrayList<>();
        synchronized (links) {
            for (Link link : links.values()) {
                if (link.device.isConnected()) connected.add(link.device);
            }
        }
        return connected;
    }

    /** Connects to the device; onConnectionChanged reports CONNECTED once services and notifications are set up. */
    public void connect(String address, BleConnectCallback<T> callback) {
        T device = deviceFor(address, null);
        if (!isBleEnable() || links.containsKey(address) || getConnectedDevices().size() >= options.maxConnectNum) {
            post(() -> callback.onConnectFailed(device, BluetoothGatt.GATT_FAILURE));
            return;
        }
        Link link = new Link(device, callback);
        link.retriesLeft = options.connectFailedRetryCount;
        synchronized (links) {
            links.put(address, link);
        }
        openGatt(link);
    }

    private void openGatt(Link link) {
        BluetoothDevice remote = adapter.getRemoteDevice(link.device.getBleAddress());
        if (TextUtils.isEmpty(link.device.getBleName())) link.device.setBleName(remote.getName());
        link.device.setConnectionState(BleDevice.CONNECTING);
        changed(link);
        main.postDelayed(link.timeout, options.connectTimeout);
        link.gatt = remote.connectGatt(context, options.autoConnect, new GattCallback(link), BluetoothDevice.TRANSPORT_LE);
    }

    /** Drops every link at once; a connect still in progress gets onConnectCancel. */
    public void disconnectAll() {
        List<Link> all;
        synchronized (links) {
            all = new ArrayList<>(links.values());
        }
        for (Link link : all) {
            boolean wasConnected = link.device.isConnected();
            if (link.gatt != null) link.gatt.disconnect();
            drop(link);
            if (wasConnected) {
                changed(link);
            } else {
                post(() -> link.callback.onConnectCancel(link.device));
            }
        }
    }

    /** Sends data to the write characteristic in pieces of 20 bytes, one write at a time. */
    public boolean write(T device, byte[] data) {
        Link link;
        synchronized (links) {
            link = links.get(device.getBleAddress());
        }
        if (link == null || !device.isConnected()) return false;
        synchronized (link.writes) {
            for (int i = 0; i < data.length; i += CHUNK) {
                link.writes.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK)));
            }
            if (link.writing) return true;
            link.writing = true;
        }
        writeNext(link);
        return true;
    }

    private void writeNext(Link link) {
        byte[] chunk;
        synchronized (link.writes) {
            chunk = link.writes.poll();
            if (chunk == null) {
                link.writing = false;
                return;
            }
        }
        BluetoothGattService service = link.gatt.getService(options.uuidService);
        BluetoothGattCharacteristic c = service != null ? service.getCharacteristic(options.uuidWriteCha) : null;
        if (c == null) {
            synchronized (link.writes) {
                link.writes.clear();
                link.writing = false;
            }
            return;
        }
        c.setValue(chunk);
        if (!link.gatt.writeCharacteristic(c)) writeNext(link);
    }

    private void drop(Link link) {
        main.removeCallbacks(link.timeout);
        synchronized (links) {
            if (links.get(link.device.getBleAddress()) == link) links.remove(link.device.getBleAddress());
        }
        link.device.setConnectionState(BleDevice.DISCONNECT);
        if (link.gatt != null) link.gatt.close();
    }

    private void failed(Link link, int code) {
        drop(link);
        if (link.retriesLeft > 0) {
            Link retry = new Link(link.device, link.callback);
            retry.retriesLeft = link.retriesLeft - 1;
            synchronized (links) {
                links.put(link.device.getBleAddress(), retry);
            }
            openGatt(retry);
        } else {
            post(() -> link.callback.onConnectFailed(link.device, code));
        }
    }

    private void changed(Link link) {
        final int state = link.device.getConnectionState();
        post(() -> {
            if (link.device.getConnectionState() != state) return;
            if (options.bleWrapperCallback != null) options.bleWrapperCallback.onConnectionChanged(link.device);
            link.callback.onConnectionChanged(link.device);
        });
    }

    private void ready(Link link) {
        main.removeCallbacks(link.timeout);
        link.device.setConnectionState(BleDevice.CONNECTED);
        changed(link);
    }

    private void post(Runnable r) {
        main.post(r);
    }

    private boolean current(Link link, BluetoothGatt gatt) {
        synchronized (links) {
            return links.get(link.device.getBleAddress()) == link && link.gatt == gatt;
        }
    }

    private class GattCallback extends BluetoothGattCallback {
        private final Link link;

        GattCallback(Link link) {
            this.link = link;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(() -> {
                if (!current(link, gatt)) return;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    if (link.device.isConnected()) {
                        drop(link);
                        changed(link);
                    } else {
                        failed(link, status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> {
                if (!current(link, gatt)) return;
                BluetoothGattService service = gatt.getService(options.uuidService);
                BluetoothGattCharacteristic notify = service != null && options.uuidNotifyCha != null
                        ? service.getCharacteristic(options.uuidNotifyCha) : null;
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    failed(link, status != BluetoothGatt.GATT_SUCCESS ? status : BluetoothGatt.GATT_FAILURE);
                    return;
                }
                BluetoothGattDescriptor ccc = notify != null && gatt.setCharacteristicNotification(notify, true)
                        ? notify.getDescriptor(CCC) : null;
                if (ccc == null) {
                    ready(link);
                    return;
                }
                ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(ccc)) ready(link);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(() -> {
                if (current(link, gatt) && !link.device.isConnected()) ready(link);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (current(link, gatt)) writeNext(link);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            final byte[] copy = value.clone();
            post(() -> {
                if (current(link, gatt) && options.bleWrapperCallback != null) {
                    options.bleWrapperCallback.onChanged(link.device, copy);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value != null) onCharacteristicChanged(gatt, characteristic, value);
        }
    }
}
