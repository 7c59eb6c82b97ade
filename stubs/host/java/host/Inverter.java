// Inverter stand-in (not app code): a BLE power inverter for the Kotlin app, played through Robolectric's Bluetooth shadows.
package host;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Advertises its name and manufacturer data 4854025049; on a GATT connection offers service FFE0 (commands written
 * to and replies notified on FFE1) and service 4854FFE0 (its name, read and written on 4854FFE1). Every command
 * frame (50 54 00, type, length low/high, data, XOR checksum, 0E) gets the reply frame of type (request - 0x80)
 * computed from the fields below; while notifications are on it sends its status (type 03) once a second.
 */
public final class Inverter {
    public static final String MAC = "A4:C1:38:5A:10:01";
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID COMMANDS = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NAME_SERVICE = UUID.fromString("4854ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID NAME = UUID.fromString("4854ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Switched by frames 8A/8B; while off it reports status FE, no output power and no output voltage. */
    public boolean power = true;
    /** Minutes until switching on / off, 0xFFFF when unset (frame 85 sets them, 86 reads them). */
    public int onTimer = 0xFFFF, offTimer = 0xFFFF;
    /** Low-voltage warning, low-voltage off, over-voltage, over-temperature, overload, short circuit: 1 on, 0 off. */
    public final int[] alarms = {1, 1, 1, 1, 1, 1};
    /** Its advertised name; the app renames it through the name characteristic. */
    public String name = "Inverter 1500W";

    private final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int rssi = -60;
    private int warnStatus;
    private float inVolts = 12.6f;
    private int outVolts = 230, watts = 150, tempC = 25;
    private long runSeconds = 3600;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;
    private final Runnable tick = this::tick;

    private Inverter(Application context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** Turns the phone's Bluetooth LE on and puts the inverter in range, advertising. */
    public static Inverter install(Application context) {
        Inverter inverter = new Inverter(context);
        inverter.advertise();
        return inverter;
    }

    /** The signal strength its advertisement is seen with (the app reads -79 dBm and stronger as within 3 m). */
    public void setRssi(int rssi) {
        this.rssi = rssi;
        advertise();
    }

    /** 0 normal, 1 short circuit, 2 overload, 3 over temperature, 4 over voltage, 5 low voltage. */
    public void setWarnStatus(int status) {
        warnStatus = status;
    }

    public void setReadings(float inVolts, int outVolts, int watts, int tempC, long runSeconds) {
        this.inVolts = inVolts;
        this.outVolts = outVolts;
        this.watts = watts;
        this.tempC = tempC;
        this.runSeconds = runSeconds;
    }

    private void advertise() {
        shadowOf(device).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[] {2, 0x01, 0x06}, 0, 3);
        ad.write(nameBytes.length + 1);
        ad.write(0x09);
        ad.write(nameBytes, 0, nameBytes.length);
        ad.write(new byte[] {6, (byte) 0xFF, 0x48, 0x54, 0x02, 0x50, 0x49}, 0, 7);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad.toByteArray()), rssi, SystemClock.elapsedRealtimeNanos());
        Set<ScanResult> seen = ReflectionHelpers.getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults");
        seen.clear();
        seen.add(result);
    }

    private void onConnect(BluetoothGatt g) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic commands = new BluetoothGattCharacteristic(COMMANDS,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        commands.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(commands);
        BluetoothGattService nameService = new BluetoothGattService(NAME_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic nameChar = new BluetoothGattCharacteristic(NAME,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        nameChar.setValue(name.getBytes(StandardCharsets.UTF_8));
        nameService.addCharacteristic(nameChar);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).addDiscoverableService(nameService);
        shadowOf(g).allowCharacteristicNotification(commands);
        gatt = g;
        notifying = false;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new Link(app));
        main.post(() -> shadowOf(g).notifyConnection(MAC));
    }

    /** Sits between the shadow gatt and the app's callback: sees what the app writes and answers it. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState != android.bluetooth.BluetoothProfile.STATE_CONNECTED && g == gatt) notifying = false;
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (g == gatt && CCC.equals(d.getUuid()) && COMMANDS.equals(d.getCharacteristic().getUuid())) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                main.removeCallbacks(tick);
                if (notifying) main.postDelayed(tick, 1000);
            }
            app.onDescriptorWrite(g, d, status);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue() == null ? new byte[0] : c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            if (g != gatt) return;
            if (NAME.equals(c.getUuid())) {
                name = new String(written, StandardCharsets.UTF_8);
                advertise();
            } else if (COMMANDS.equals(c.getUuid())) {
                byte[] reply = answer(written);
                if (reply != null) main.post(() -> send(reply));
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }
    }

    private void send(byte[] frame) {
        BluetoothGattCharacteristic c = gatt.getService(SERVICE).getCharacteristic(COMMANDS);
        c.setValue(frame);
        app.onCharacteristicChanged(gatt, c, frame);
    }

    private void tick() {
        if (!notifying || gatt == null || shadowOf(gatt).isClosed()) return;
        if (power) runSeconds++;
        send(frame(0x03, status()));
        main.postDelayed(tick, 1000);
    }

    /** The reply to one command frame, or null for a frame it does not take. */
    private byte[] answer(byte[] f) {
        if (f.length < 8 || f[0] != 0x50 || f[1] != 0x54 || f[2] != 0x00 || f[f.length - 1] != 0x0E) return null;
        int type = f[3] & 0xFF;
        int len = (f[4] & 0xFF) | (f[5] & 0xFF) << 8;
        if (f.length != len + 8 || xor(f, f.length - 2) != f[f.length - 2]) return null;
        byte[] data = Arrays.copyOfRange(f, 6, 6 + len);
        switch (type) {
            case 0x81: return frame(0x01, specs());
            case 0x83: return frame(0x03, status());
            case 0x85:
                if (len != 4) return frame(0x05, new byte[] {1});
                onTimer = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
                offTimer = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
                return frame(0x05, new byte[] {0});
            case 0x86: return frame(0x06, cat(le(onTimer, 2), le(offTimer, 2)));
            case 0x87:
                if (len != 6) return frame(0x07, new byte[] {1});
                for (int i = 0; i < 6; i++) alarms[i] = data[i];
                return frame(0x07, new byte[] {0});
            case 0x88:
                byte[] flags = new byte[6];
                for (int i = 0; i < 6; i++) flags[i] = (byte) alarms[i];
                return frame(0x08, flags);
            case 0x8A: power = true; return frame(0x0A, new byte[] {0});
            case 0x8B: power = false; return frame(0x0B, new byte[] {0});
            default: return null;
        }
    }

    /** Status, power W, temperature °C, input voltage in tenths, output voltage, run time in seconds (3 bytes). */
    private byte[] status() {
        int status = power ? warnStatus : 0xFE;
        return cat(new byte[] {(byte) status}, le(power ? watts : 0, 2), new byte[] {(byte) tempC},
                le(Math.round(inVolts * 10), 2), le(power ? outVolts : 0, 2), le((int) runSeconds, 3));
    }

    /** Pure sine 1500 W, 230 V 50 Hz, 12.0 V in; low warn 10.5, low off 10.0, low back on 12.5, high off 15.5, high back on
     * 14.5 V; version 1.3. */
    private static byte[] specs() {
        return cat(new byte[] {1}, le(1500, 2), le(230, 2), new byte[] {50}, le(120, 2), le(105, 2), le(100, 2),
                le(125, 2), le(155, 2), le(145, 2), new byte[] {1, 3});
    }

    private static byte[] frame(int type, byte[] data) {
        byte[] f = cat(new byte[] {0x50, 0x54, 0x00, (byte) type}, le(data.length, 2), data, new byte[2]);
        f[f.length - 2] = xor(f, f.length - 2);
        f[f.length - 1] = 0x0E;
        return f;
    }

    private static byte xor(byte[] f, int end) {
        byte x = 0;
        for (int i = 0; i < end; i++) x ^= f[i];
        return x;
    }

    private static byte[] le(int value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (value >> (8 * i));
        return b;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
