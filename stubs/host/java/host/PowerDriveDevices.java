// Stand-ins for the Java app's two inverters (not app code): a BLE and an SPP device played through Robolectric's Bluetooth shadows.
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
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Two inverters speaking AppState's line protocol, each answering from its own {@link Device} state and sending
 * "V .. P .. T .." every second (of the main looper's clock) while connected:
 * a BLE device (advert 4854025049, service FD00: write FD01, read FD02, notify FD03) at BLE_ADDRESS, and an SPP device
 * advertised over BLE at SPP_ADVERT_ADDRESS (574c54 + code 00) and served over RFCOMM at SPP_ADDRESS.
 * Register {@link Rfcomm} with {@code @Config(shadows = PowerDriveDevices.Rfcomm.class)} for the SPP device.
 */
public final class PowerDriveDevices {
    public static final String BLE_ADDRESS = "C4:4F:33:12:34:56", BLE_NAME = "INV-2000";
    public static final String SPP_ADVERT_ADDRESS = "D4:3A:33:65:43:21", SPP_ADVERT_NAME = "INV-L1500";
    /** What ConnectActivity derives: second octet less 0x10, and "-L" dropped for code 00. */
    public static final String SPP_ADDRESS = "D4:2A:33:65:43:21", SPP_NAME = "INV-1500";
    private static final UUID CCC = uuid("2902");
    private static volatile PowerDriveDevices current;

    public final Device ble = new Device(), spp = new Device();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** One inverter's state; tests may read or change it. */
    public static final class Device {
        public volatile boolean power, alarm = true, noise, lvaOn = true, lvpOn = true, ovpOn = true, timerOn;
        public volatile float lva = 11.2f, lvp = 10.5f, ovp = 15.5f, timerHours = 2f;
        public volatile float volts = 12.6f, percent = 35f, tempF = 95f, alternatorVolts = 14.2f;
        public volatile String passcode = "1234", gauges = "8,8,6,6,4,4,4,2,2,2";
        /** Non-zero: every TEST answers "TEST i ERR testError". */
        public volatile int testError;
        /** True: the device hears the phone but answers nothing (out of reach). */
        public volatile boolean silent;
        /** Lines the phone sent, oldest first. */
        public final List<String> received = new ArrayList<>();
        private volatile Link link;

        private interface Link {
            void send(String line) throws IOException;

            void drop() throws IOException;
        }

        public boolean isConnected() {
            return link != null;
        }

        /** Reports a fault: lowVoltage, overVoltage, overLoad or overTemperature. */
        public void fault(String kind) {
            send("FAULT " + kind);
        }

        /** The link breaks from the device's side. */
        public void drop() {
            Link l = link;
            link = null;
            try {
                if (l != null) l.drop();
            } catch (IOException ignored) {
            }
        }

        void send(String line) {
            Link l = link;
            try {
                if (l != null) l.send(line);
            } catch (IOException e) {
                if (link == l) link = null;
            }
        }

        synchronized List<String> answer(String line) {
            received.add(line);
            if (silent) return new ArrayList<>();
            String[] f = line.trim().split(" +");
            List<String> out = new ArrayList<>();
            try {
                if (f[0].equals("CFG?")) {
                    out.add(config());
                } else if (f[0].equals("PWR") || f[0].equals("SET")) {
                    boolean on = f[f[0].equals("PWR") ? 1 : 2].equals("1");
                    if (f[0].equals("PWR")) power = on;
                    else if (f[1].equals("ALARM")) alarm = on;
                    else if (f[1].equals("NOISE")) noise = on;
                    else if (f[1].equals("LVA")) { lvaOn = on; lva = Float.parseFloat(f[3]); }
                    else if (f[1].equals("LVP")) { lvpOn = on; lvp = Float.parseFloat(f[3]); }
                    else if (f[1].equals("OVP")) { ovpOn = on; ovp = Float.parseFloat(f[3]); }
                    else if (f[1].equals("TIMER")) { timerOn = on; timerHours = Float.parseFloat(f[3]); }
                    else return out;
                    out.add("ACK " + line.trim());
                    out.add(config());
                } else if (f[0].equals("PASS")) {
                    boolean ok = f[1].equals(passcode);
                    if (ok) passcode = f[2];
                    out.add(ok ? "PASS OK" : "PASS BAD");
                } else if (f[0].equals("TEST")) {
                    float v = f[1].equals("0") ? volts : alternatorVolts, off = Math.abs(v - 14.3f);
                    String grade = f[1].equals("0") ? (v >= 12.4f ? "good" : v >= 12f ? "fair" : "bad")
                            : (off <= 0.5f ? "good" : off <= 1f ? "fair" : "bad");
                    out.add("TEST " + f[1] + " " + (testError != 0 ? "ERR " + testError : grade));
                }
            } catch (RuntimeException badLine) {
                out.clear();
            }
            return out;
        }

        private String config() {
            return String.format(Locale.US, "CFG PWR %d ALARM %d NOISE %d LVA %d %.1f LVP %d %.1f OVP %d %.1f TIMER %d %.1f GAUGE %s",
                    b(power), b(alarm), b(noise), b(lvaOn), lva, b(lvpOn), lvp, b(ovpOn), ovp, b(timerOn), timerHours, gauges);
        }

        private String readings() {
            return String.format(Locale.US, "V %.1f P %.0f T %.0f", volts, power ? percent : 0f, tempF);
        }

        private static int b(boolean flag) {
            return flag ? 1 : 0;
        }
    }

    /** Switches Bluetooth on, puts both adverts where the app's scans find them, and starts the devices. */
    public static PowerDriveDevices install(Application app) {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        PowerDriveDevices devices = new PowerDriveDevices();
        current = devices;
        advertise(adapter, BLE_ADDRESS, BLE_NAME, new byte[]{0x48, 0x54, 0x02, 0x50, 0x49});
        advertise(adapter, SPP_ADVERT_ADDRESS, SPP_ADVERT_NAME, new byte[]{0x57, 0x4c, 0x54, 0x00});
        shadowOf(adapter.getRemoteDevice(BLE_ADDRESS)).setGattConnectionInterceptor(devices::gattOpened);
        devices.main.postDelayed(devices.tick, 1000);
        return devices;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (current != PowerDriveDevices.this) return;
            for (Device d : Arrays.asList(ble, spp)) d.send(d.readings());
            main.postDelayed(this, 1000);
        }
    };

    private static UUID uuid(String short16) {
        return UUID.fromString(UuidUtils.uuid16To128(short16));
    }

    private static void advertise(BluetoothAdapter adapter, String address, String name, byte[] mfr) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.write(new byte[]{2, 1, 6}, 0, 3);
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
        ad.write(mfr.length + 1);
        ad.write(0xff);
        ad.write(mfr, 0, mfr.length);
        // Every advert is seen at a fixed RSSI of -50 dBm with a timestamp taken once at install,
        // so the app always reads both inverters as close by, whatever distance it works out from
        // RSSI.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(ad.toByteArray()), -50, SystemClock.elapsedRealtimeNanos()));
    }

    /** The BLE device's side of a new GATT link: its service, then the app's writes answered by notifications. */
    private void gattOpened(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(uuid("fd00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("fd01"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(uuid("fd02"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("fd03"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadow.getGattCallback();
        StringBuilder in = new StringBuilder();
        Device.Link link = new Device.Link() {
            @Override
            public void send(String line) {
                byte[] bytes = (line + "\n").getBytes(StandardCharsets.US_ASCII);
                main.post(() -> {
                    for (int i = 0; i < bytes.length && ble.link == this; i += 20) {
                        byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
                        notify.setValue(piece);
                        app.onCharacteristicChanged(gatt, notify, piece);
                    }
                });
            }

            @Override
            public void drop() {
                shadow.notifyDisconnection(BLE_ADDRESS);
            }
        };
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                if (state != BluetoothProfile.STATE_CONNECTED && ble.link == link) ble.link = null;
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (CCC.equals(d.getUuid()) && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    ble.link = link;
                }
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                if (value != null) in.append(new String(value, StandardCharsets.US_ASCII));
                for (int end; (end = in.indexOf("\n")) >= 0; in.delete(0, end + 1)) {
                    for (String reply : ble.answer(in.substring(0, end))) ble.send(reply);
                }
                app.onCharacteristicWrite(g, c, status);
            }
        });
        main.post(() -> shadow.notifyConnection(BLE_ADDRESS));
    }

    /** The SPP device's side of one RFCOMM socket, on its own thread while the socket is connected. */
    private void serve(BluetoothSocket socket) {
        Thread thread = new Thread(() -> {
            OutputStream out = shadowOf(socket).getInputStreamFeeder();
            InputStream in = shadowOf(socket).getOutputStreamSink();
            Device.Link link = new Device.Link() {
                @Override
                public void send(String line) throws IOException {
                    synchronized (out) {
                        out.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                }

                @Override
                public void drop() throws IOException {
                    out.close();
                }
            };
            try {
                for (int i = 0; i < 500 && !socket.isConnected(); i++) Thread.sleep(10);
                if (socket.isConnected()) spp.link = link;
                StringBuilder line = new StringBuilder();
                while (socket.isConnected() && spp.link == link && current == this) {
                    if (in.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int c = in.read();
                    if (c != '\n') {
                        line.append((char) c);
                        continue;
                    }
                    for (String reply : spp.answer(line.toString())) link.send(reply);
                    line.setLength(0);
                }
                out.close();
            } catch (IOException | InterruptedException ignored) {
            }
            if (spp.link == link) spp.link = null;
        }, "spp-device");
        thread.setDaemon(true);
        thread.start();
    }

    /** Fresh RFCOMM sockets (the plain shadow hands out one shared socket); the SPP device serves those to its address. */
    @Implements(BluetoothDevice.class)
    public static class Rfcomm extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice real;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
            // Shadow.newInstanceOf builds the socket without running its constructor, and only
            // mDevice is filled in. The uuid argument is ignored, unlike Android, which creates
            // the RFCOMM socket for that service record UUID.
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ReflectionHelpers.setField(socket, "mDevice", real);
            PowerDriveDevices devices = current;
            // A new socket is served only when it goes to SPP_ADDRESS and install has run. Sockets
            // to any other address are still returned, but nothing ever answers on them.
            if (devices != null && SPP_ADDRESS.equalsIgnoreCase(real.getAddress())) devices.serve(socket);
            return socket;
        }
    }
}
