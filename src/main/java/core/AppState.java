/*
 * Keeps one process-wide link to the inverter, over either an SPP socket or a BLE device, and
 * mirrors the device's state for the screens. Commands go out through send, which uses whichever
 * link is open. Incoming lines, whether read by the SPP reader thread or reassembled from BLE
 * notifications, reach handleLine on the UI thread, which passes them to readings, config, fault
 * or test handling. linkGeneration ties each SPP connect to the latest request, and socket
 * identity checks stop an old reader or writer from ending a newer link. After every link change
 * notifyState tells the listeners and DeviceManager, and battery readings feed a three-hour
 * voltage history.
 */
package core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.ixridex.powerdrive2.ActivityError;
import com.ixridex.powerdrive2.BaseActivity;

import manager.DeviceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The inverter link and everything the screens read about the device, one per process.
 *
 * The same protocol runs over both links: SPP (an RFCOMM socket to the standard SPP UUID) and BLE
 * (writes to FD01, notifications from FD03 on service FD00, both in pieces of at most 20 bytes).
 * Every command and every reply is one ASCII line ending in "\n", fields split by one space,
 * decimals with a point, flags 1 or 0.
 * <pre>
 * phone to device                  device to phone
 * CFG?                             CFG PWR p ALARM a NOISE n LVA e v LVP e v OVP e v TIMER e h GAUGE g,g,..
 * PWR 1|0                          ACK PWR 1|0, then CFG ...
 * SET ALARM a | SET NOISE n        ACK SET ..., then CFG ...
 * SET LVA|LVP|OVP e volts          ACK SET ..., then CFG ...
 * SET TIMER e hours                ACK SET ..., then CFG ...
 * PASS old new                     PASS OK | PASS BAD
 * TEST 0 (battery) | TEST 1 (alt.) TEST i good|fair|bad | TEST i ERR n
 *                                  unasked, about once a second: V volts P percent T degreesF
 *                                  unasked, once when a fault starts: FAULT lowVoltage|overVoltage|overLoad|overTemperature
 * </pre>
 * GAUGE lists the suggested cable gauge for 1 to 10 ft. The phone asks CFG? on every new link;
 * ERR 0, or 20 s without a TEST reply, means the test did not complete.
 */
public class AppState {

    /**
     * Notified after every link or Bluetooth change, next to StateListener, through notifyState.
     */
    public interface StateCallback {
        void onStateChanged();
    }

    public interface StateListener {
        void onStateChanged();

        void onScanFinished();

        void onScanResult();
    }

    public interface ConnectListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected(String address);

        void onConnectFailed(String address);
    }

    public interface SettingsListener {
        void onSettingsChanged();
    }

    public interface VoltageListener {
        void onBatteryVoltage(float voltage);

        void onOutputPower(float power);

        void onProductTemp(float tempF);
    }

    public interface TestResultListener {
        void onTestResult(int err, String result);
    }

    /**
     * The standard Serial Port Profile UUID that the RFCOMM socket connects to.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * A name's position in this list plus one becomes errorState, so "overLoad" gives 3; a name
     * not in the list gives 0xFF.
     */
    private static final List<String> FAULTS = Arrays.asList("lowVoltage", "overVoltage", "overLoad", "overTemperature");
    /**
     * Indexed by toneIndex in playTone; an index outside 0 to 2 throws inside playTone's try and
     * is only logged.
     */
    private static final int[] TONES = {ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, ToneGenerator.TONE_SUP_RINGTONE,
            ToneGenerator.TONE_CDMA_HIGH_L};
    private static final int TONE_MS = 3000;
    private static final long TEST_TIMEOUT_MS = 20000;
    /**
     * Voltage samples older than 180 minutes are dropped, so loadSamples returns at most three
     * hours whatever it is asked for.
     */
    private static final int KEEP_MINUTES = 3 * 60;

    private static AppState instance;

    // Link state. connection is the SPP socket or the BLE device; connectedAddress is SPP only.
    public volatile Object connection;
    /**
     * The BluetoothDevice of an SPP link or the BleDevice of a BLE link; null after linkLost.
     */
    public Object connectedDevice;
    public boolean isConnected;
    public String connectedAddress;
    public String deviceName;
    public String statusMessage;
    public int errorState;
    /**
     * Keyed by device address; linkLost marks the dropped address's entry with state
     * "Disconnected".
     */
    public final Map<String, Map<String, String>> sppDevices = new LinkedHashMap<>();
    public StateListener stateListener;
    public TestResultListener testListener;

    // Device state, filled from the device's CFG replies; the editable copies are written by screens.
    public boolean powerOn;
    public boolean invertAlarm;
    public boolean lowNoiseMode;
    public boolean lowVoltageProtect, overVoltageProtect, lowVoltageAlarm, turnOffTimerEnabled;
    public boolean lowVoltageAlarmEnabled, lowVoltageProtectionEnabled, overVoltageProtectionEnabled;
    /**
     * Defaults that hold until the first CFG reply overwrites them in config.
     */
    public float lowVoltageAlarmThreshold = 11.2f;
    public float lowVoltageProtectionThreshold = 10.5f;
    public float overVoltageProtectionThreshold = 15.5f;
    public boolean timerEnabled;
    public float timerHours = 1f;
    /**
     * Suggested cable gauges per device name, stored as the GAUGE field's comma-separated values
     * for 1 to 10 ft.
     */
    public final Map<String, String[]> cableGauges = new HashMap<>();
    /**
     * The SET line sent with awaitAck; any ACK line clears it, whichever command it acknowledges.
     */
    public volatile Object pendingCommand;
    /**
     * Reset to null by changePasscode and set to the word after PASS, such as "OK", when the reply
     * arrives.
     */
    public volatile String passcodeResult;

    // Readings and history.
    public float batteryVoltage;
    public float outputPower;
    public float productTemp;
    /** Minutes since the epoch, the key unit of loadSamples. */
    public volatile long currentTime = System.currentTimeMillis() / 60000;
    /**
     * Maps a minute to tenths of a volt; every access synchronizes on the map itself.
     */
    private final Map<Long, Short> samples = new HashMap<>();

    // Tests.
    public int testState;
    /**
     * Holds "Testing" while a test runs, then the result word, or the error code as text, which is
     * "0" after a timeout or a lost link.
     */
    public Object lastTestValue = "";
    public boolean helpEnabled = true;

    // Phone-side alarm settings, kept in SharedPreferences.
    public boolean phoneAlarmEnabled, phoneAlarmArmed;
    public boolean vibrationEnabled = true;
    public boolean soundEnabled = true;
    public int toneIndex;
    public boolean powerOnNotificationEnabled;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread keeps SPP writes in call order without blocking the UI thread; as a daemon it
     * does not keep the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "spp-writer");
        t.setDaemon(true);
        return t;
    });
    private Context appContext;
    private StateCallback stateCallback;
    private ConnectListener connectListener;
    private SettingsListener settingsListener;
    private VoltageListener voltageListener;
    private volatile BluetoothSocket socket;
    private BleDevice bleDevice;
    /**
     * Collects BLE notification text until a newline completes a line; cleared on each new BLE
     * connection.
     */
    private final StringBuilder bleLine = new StringBuilder();
    /**
     * Raised by each connect and disconnect; a connect attempt whose number is no longer current
     * is discarded.
     */
    private int linkGeneration;
    /**
     * False until the first CFG of a link arrives, so that first report of power on does not sound
     * the power-on tone.
     */
    private boolean configLoaded;
    private ToneGenerator toneGenerator;
    /**
     * A test with no reply finishes with err 0 and no result, which is how a timeout is reported.
     */
    private final Runnable testTimeout = () -> testFinished(0, null);

    private AppState() {
        // Computes the derived alarm flags; through context() it also loads the saved preferences
        // when an activity is already current.
        savePhoneSettings();
    }

    public static synchronized AppState getInstance() {
        if (instance == null) instance = new AppState();
        return instance;
    }

    public void setStateCallback(StateCallback callback) {
        stateCallback = callback;
    }

    public void setConnectListener(ConnectListener listener) {
        connectListener = listener;
    }

    public void setSettingsListener(SettingsListener listener) {
        settingsListener = listener;
    }

    public void setVoltageListener(VoltageListener listener) {
        voltageListener = listener;
    }

    /** Keeps the application context and follows Bluetooth being switched on or off. */
    public void attach(Activity activity) {
        // Returns early when this application context is already kept, so the receiver is
        // registered at most once per context.
        if (activity == null || activity.getApplicationContext() == appContext) return;
        context(activity);
        appContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any adapter on or off change reruns notifyState, so the screens and
                // DeviceManager refresh.
                notifyState();
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** Follows the application of the given activity (a new one per process, or per Robolectric test). */
    private Context context(Activity activity) {
        // A null activity, or one of the same application, keeps the current context; a new
        // application reloads the phone settings from its own preferences.
        if (activity != null && activity.getApplicationContext() != appContext) {
            appContext = activity.getApplicationContext();
            SharedPreferences p = appContext.getSharedPreferences("app_state", Context.MODE_PRIVATE);
            // The current field values serve as defaults, so a missing key keeps what is in
            // memory.
            vibrationEnabled = p.getBoolean("vibration", vibrationEnabled);
            soundEnabled = p.getBoolean("sound", soundEnabled);
            toneIndex = p.getInt("tone", toneIndex);
            powerOnNotificationEnabled = p.getBoolean("powerOnNotification", powerOnNotificationEnabled);
            // Writes back so that phoneAlarmEnabled and phoneAlarmArmed follow the loaded values.
            savePhoneSettings();
        }
        return appContext;
    }

    private Context context() {
        // Prefers BaseActivity.currentActivity and falls back to ActivityHolder.current; with
        // neither, the context kept before, possibly null, is returned.
        return context(BaseActivity.currentActivity != null ? BaseActivity.currentActivity : ActivityHolder.current);
    }

    private BluetoothAdapter adapter() {
        Context c = context();
        // Null without a context or a Bluetooth service, which callers must allow for.
        BluetoothManager m = c != null ? (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE) : null;
        return m != null ? m.getAdapter() : null;
    }

    /** SPP devices are found from their BLE adverts, so this only ends a classic discovery if one runs. */
    public void stopDiscovery() {
        BluetoothAdapter adapter = adapter();
        try {
            if (adapter != null && adapter.isDiscovering()) adapter.cancelDiscovery();
        } catch (SecurityException e) {
            Log.d("AppState", "no scan permission: " + e);
        }
    }

    /** Location services on; the caller has already checked the permissions. */
    public boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && LocationManagerCompat.isLocationEnabled(lm);
    }

    // ---- SPP link ----

    /** Opens the SPP link off the UI thread; the ConnectListener hears the outcome on the UI thread. */
    public void connect(final String name, final String address) {
        // Taking a new number here makes any earlier attempt still in flight stale before this one
        // starts.
        final int generation = ++linkGeneration;
        final BluetoothAdapter adapter = adapter();
        stopDiscovery();
        // The blocking connect runs on its own thread; both outcomes go back to the UI thread
        // through main.
        new Thread(() -> {
            BluetoothSocket s = null;
            try {
                // Android accepts only upper-case hardware addresses here; a null adapter or a
                // malformed address throws a RuntimeException, which is reported below as a failed
                // connect.
                BluetoothDevice device = adapter.getRemoteDevice(address.toUpperCase(Locale.ROOT));
                s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                s.connect();
                final BluetoothSocket connected = s;
                main.post(() -> sppConnected(generation, connected, device, name, address));
            } catch (IOException | RuntimeException e) {
                Log.d("AppState", "SPP connect failed: " + e);
                // Closes the half-open socket, if one was created, before reporting the failure.
                close(s);
                main.post(() -> {
                    // A failure of an attempt that has been superseded is not reported.
                    if (generation == linkGeneration && connectListener != null) connectListener.onConnectFailed(address);
                });
            }
        }, "spp-connect").start();
    }

    private void sppConnected(int generation, final BluetoothSocket s, BluetoothDevice device, String name, String address) {
        // Another connect or a disconnect came while this socket was connecting, so it is closed
        // instead of used; e.g. connect A takes 1, connect B takes 2, and A finishing with 1 is
        // dropped.
        if (generation != linkGeneration) {
            close(s);
            return;
        }
        // Clearing bleDevice makes send use the socket.
        bleDevice = null;
        socket = s;
        connection = s;
        connectedDevice = device;
        isConnected = true;
        deviceName = name;
        configLoaded = false;
        // Reads lines until end of stream or an error; each line is posted to the UI thread, so
        // handleLine and the state changes run only there.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                String line;
                while ((line = in.readLine()) != null) {
                    final String l = line;
                    main.post(() -> {
                        // Lines still queued from a socket that has since been replaced are
                        // dropped.
                        if (socket == s) handleLine(l);
                    });
                }
            } catch (IOException ignored) {
            }
            main.post(() -> {
                // Only the reader of the current socket may end the link, so an old reader that
                // finishes late leaves a newer link alone.
                if (socket == s) linkLost();
            });
        }, "spp-reader");
        reader.setDaemon(true);
        reader.start();
        if (connectListener != null) connectListener.onDeviceConnected(name, address);
        connectedAddress = address;
        notifyState();
        // Asks for the full configuration on every new link, so the state fields match the device.
        send("CFG?");
    }

    /** Closes the SPP link (a BLE link is the library's to drop). */
    public void disconnect() {
        // Also makes any connect still in progress stale, so that it closes its socket when it
        // finishes.
        linkGeneration++;
        // A BLE link has no socket, so nothing is torn down here for it.
        if (socket != null) linkLost();
    }

    private static void close(BluetoothSocket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    private void linkLost() {
        // Taken before the fields are cleared, since the listener and the sppDevices update need
        // it; on a BLE link it is null and no disconnect callback fires.
        String address = connectedAddress;
        close(socket);
        socket = null;
        bleDevice = null;
        connection = null;
        connectedDevice = null;
        connectedAddress = null;
        isConnected = false;
        powerOn = false;
        configLoaded = false;
        // A running test ends as if it had timed out, with err 0 and no result.
        if (testState > 0) testFinished(0, null);
        if (address != null) {
            Map<String, String> entry = sppDevices.get(address);
            if (entry != null) entry.put("state", "Disconnected");
            if (connectListener != null) connectListener.onDeviceDisconnected(address);
        }
        notifyState();
    }

    // ---- BLE link, fed by common.DeviceWrapperCallback on the UI thread ----

    public void onBleConnectionChanged(BleDevice device) {
        if (device.isConnected()) {
            bleDevice = device;
            connection = device;
            connectedDevice = device;
            isConnected = true;
            deviceName = device.getBleName();
            configLoaded = false;
            // Drops any partial line left from an earlier BLE link.
            bleLine.setLength(0);
            notifyState();
            send("CFG?");
        } else if (device.isDisconnected() && device == bleDevice) {
            linkLost();
        }
    }

    public void onBleData(BleDevice device, byte[] data) {
        // Notifications from a device other than the connected one are ignored.
        if (device != bleDevice) return;
        bleLine.append(new String(data, StandardCharsets.US_ASCII));
        int end;
        // One notification may hold part of a line, one line or several; e.g. "V 12.6 P" then "
        // 150\n" yields the single line "V 12.6 P 150" after the second.
        while ((end = bleLine.indexOf("\n")) >= 0) {
            String line = bleLine.substring(0, end);
            bleLine.delete(0, end + 1);
            handleLine(line);
        }
    }

    // ---- Protocol ----

    private void send(String line) {
        final byte[] bytes = (line + "\n").getBytes(StandardCharsets.US_ASCII);
        // Read once, so the write goes to the link that is current at the time of the call.
        final BluetoothSocket s = socket;
        BleDevice ble = bleDevice;
        // SPP comes first; with neither link open the line is dropped without notice.
        if (s != null) {
            writer.execute(() -> {
                try {
                    OutputStream out = s.getOutputStream();
                    out.write(bytes);
                    out.flush();
                } catch (IOException e) {
                    // A write failure on the current socket ends the link on the UI thread;
                    // failures of a replaced socket are ignored.
                    main.post(() -> {
                        if (socket == s) linkLost();
                    });
                }
            });
        } else if (ble != null) {
            Ble.getInstance().write(ble, bytes);
        }
    }

    private void handleLine(String line) {
        // Splitting on runs of spaces tolerates doubled spaces; an empty line gives one empty
        // field and falls through to default.
        String[] f = line.trim().split(" +");
        try {
            switch (f[0]) {
                case "V":
                    readings(f);
                    break;
                case "ACK":
                    pendingCommand = null;
                    break;
                case "CFG":
                    config(f);
                    break;
                case "PASS":
                    passcodeResult = f[1];
                    break;
                case "TEST":
                    // Replies that come while no test runs are ignored; "TEST 0 ERR 3" gives err 3
                    // with no result, and "TEST 1 good" gives err 0 with result "good". The item
                    // field is not compared with the running test.
                    if (testState > 0) {
                        if (f[2].equals("ERR")) testFinished(Integer.parseInt(f[3]), null);
                        else testFinished(0, f[2]);
                    }
                    break;
                case "FAULT":
                    fault(f[1]);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // Missing fields and unparsable numbers end up here; fields applied before the failure
            // stay applied.
            Log.d("AppState", "bad line from device: " + line);
        }
    }

    private void readings(String[] f) {
        // Walks key and value pairs from index 0, so "V 12.6 P 150 T 95" sets voltage, power and
        // temperature in turn; a trailing key without a value is skipped.
        for (int i = 0; i + 1 < f.length; i += 2) {
            float value = Float.parseFloat(f[i + 1]);
            if (f[i].equals("V")) {
                batteryVoltage = value;
                // Only the battery voltage enters the history.
                recordSample(value);
                if (voltageListener != null) voltageListener.onBatteryVoltage(value);
            } else if (f[i].equals("P")) {
                outputPower = value;
                if (voltageListener != null) voltageListener.onOutputPower(value);
            } else if (f[i].equals("T")) {
                productTemp = value;
                if (voltageListener != null) voltageListener.onProductTemp(value);
            }
        }
    }

    private void config(String[] f) {
        boolean wasOn = powerOn;
        // Starts after "CFG"; a one-value key advances 2, while LVA, LVP, OVP and TIMER advance 3
        // for flag and number. E.g. "CFG PWR 1 LVA 1 11.2 NOISE 0" reads PWR at 1, LVA at 3 with
        // 11.2 at 5, and NOISE at 6.
        for (int i = 1; i + 1 < f.length; ) {
            String key = f[i];
            // Only "1" gives true; for GAUGE the value is not a flag and this result goes unused.
            boolean flag = f[i + 1].equals("1");
            if (key.equals("PWR")) powerOn = flag;
            else if (key.equals("ALARM")) invertAlarm = flag;
            else if (key.equals("NOISE")) lowNoiseMode = flag;
            else if (key.equals("GAUGE")) cableGauges.put(deviceName, f[i + 1].split(","));
            // Unknown keys are skipped as a key with one value.
            if (!key.equals("LVA") && !key.equals("LVP") && !key.equals("OVP") && !key.equals("TIMER")) {
                i += 2;
                continue;
            }
            // A three-field entry with its number missing throws here and abandons the rest of the
            // line, including the listener calls below.
            float value = Float.parseFloat(f[i + 2]);
            if (key.equals("LVA")) {
                lowVoltageAlarmEnabled = flag;
                lowVoltageAlarmThreshold = value;
            } else if (key.equals("LVP")) {
                lowVoltageProtectionEnabled = flag;
                lowVoltageProtectionThreshold = value;
            } else if (key.equals("OVP")) {
                overVoltageProtectionEnabled = flag;
                overVoltageProtectionThreshold = value;
            } else {
                timerEnabled = flag;
                timerHours = value;
            }
            i += 3;
        }
        // The editable copies are reset to the device's values on each CFG, overwriting any edits
        // not yet sent.
        lowVoltageAlarm = lowVoltageAlarmEnabled;
        lowVoltageProtect = lowVoltageProtectionEnabled;
        overVoltageProtect = overVoltageProtectionEnabled;
        turnOffTimerEnabled = timerEnabled;
        // The first CFG of a link only records state; later ones sound the tone when power goes
        // from off to on and the notification is enabled.
        if (configLoaded && !wasOn && powerOn && powerOnNotificationEnabled) playTone(toneIndex, true);
        configLoaded = true;
        if (settingsListener != null) settingsListener.onSettingsChanged();
        DeviceManager.getInstance().update();
    }

    private void fault(String name) {
        // While errorState is non-zero, further faults are ignored; a fault also needs a context
        // to show the error screen.
        if (errorState != 0 || context() == null) return;
        if (vibrationEnabled) vibrate();
        if (soundEnabled) playTone(toneIndex, true);
        int code = FAULTS.indexOf(name);
        // E.g. "overVoltage" gives 2, and an unknown name gives 0xFF.
        errorState = code >= 0 ? code + 1 : 0xFF;
        // Started from the application context, which needs a new task.
        appContext.startActivity(new Intent(appContext, ActivityError.class).putExtra("msg", name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void vibrate() {
        Vibrator vibrator = context() != null ? (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE) : null;
        // No delay, 500 ms on, 300 ms off, 500 ms on, without repeat.
        if (vibrator != null) vibrator.vibrate(new long[]{0, 500, 300, 500}, -1);
    }

    private void notifyState() {
        if (stateListener != null) stateListener.onStateChanged();
        if (stateCallback != null) stateCallback.onStateChanged();
        DeviceManager.getInstance().update();
    }

    // ---- Commands ----

    /** Switching off shows at once; switching on waits for the device's CFG. */
    public void setPower(boolean on) {
        send("PWR " + (on ? 1 : 0));
        if (!on) powerOn = false;
    }

    public void setInvertAlarm(boolean on) {
        send("SET ALARM " + (on ? 1 : 0));
    }

    public void setLowNoiseMode(boolean on) {
        send("SET NOISE " + (on ? 1 : 0));
    }

    /** Each send carries the enable flag with the threshold; awaitAck leaves pendingCommand set until the ACK. */
    public void sendLowVoltageAlarm(boolean awaitAck) {
        sendSetting("LVA", lowVoltageAlarmEnabled, lowVoltageAlarmThreshold, awaitAck);
    }

    public void sendLowVoltageProtection(boolean awaitAck) {
        sendSetting("LVP", lowVoltageProtectionEnabled, lowVoltageProtectionThreshold, awaitAck);
    }

    public void sendOverVoltageProtection(boolean awaitAck) {
        sendSetting("OVP", overVoltageProtectionEnabled, overVoltageProtectionThreshold, awaitAck);
    }

    public void sendTimer(boolean awaitAck) {
        sendSetting("TIMER", timerEnabled, timerHours, awaitAck);
    }

    private void sendSetting(String key, boolean enabled, float value, boolean awaitAck) {
        // Locale.US keeps a decimal point in any phone locale; e.g. LVP on at 10.5 sends "SET LVP
        // 1 10.5", with the value rounded to one decimal.
        String line = String.format(Locale.US, "SET %s %d %.1f", key, enabled ? 1 : 0, value);
        // Set ahead of the send; the ACK that clears it can only come after the line has gone out.
        if (awaitAck) pendingCommand = line;
        send(line);
    }

    public void changePasscode(String oldPass, String newPass) {
        // Cleared first, so a caller can tell a fresh reply from an earlier one.
        passcodeResult = null;
        send("PASS " + oldPass + " " + newPass);
    }

    /** 0 battery, 1 alternator; testState is item + 1 until the result or 20 s without one. */
    public void startTest(int item) {
        // Battery gives 1, alternator 2; any non-zero value means a test is running.
        testState = item + 1;
        lastTestValue = "Testing";
        // Starting again replaces the pending timeout, which gives a full 20 s once more.
        main.removeCallbacks(testTimeout);
        main.postDelayed(testTimeout, TEST_TIMEOUT_MS);
        send("TEST " + item);
    }

    private void testFinished(int err, String result) {
        main.removeCallbacks(testTimeout);
        testState = 0;
        // The error code as text when there is no result, e.g. "3", or "0" after a timeout.
        lastTestValue = result != null ? result : String.valueOf(err);
        if (testListener != null) testListener.onTestResult(err, result);
    }

    // ---- Voltage history ----

    private void recordSample(float volts) {
        // Samples are keyed by wall-clock minute, so of several readings in one minute only the
        // last is kept.
        long minute = System.currentTimeMillis() / 60000;
        synchronized (samples) {
            currentTime = minute;
            // In tenths of a volt: 12.63 V rounds to 126.
            samples.put(minute, (short) Math.round(volts * 10));
            Iterator<Long> it = samples.keySet().iterator();
            while (it.hasNext()) {
                // Drops anything older than 180 minutes before this one; at minute 1000, keys
                // below 820 go.
                if (it.next() < minute - KEEP_MINUTES) it.remove();
            }
        }
    }

    /** Samples of the last hours, keyed by minute (Long), in tenths of a volt (Short). */
    public Map loadSamples(int hours) {
        // E.g. at minute 1000 with hours 2, keys from 880 on are copied; more than 3 hours still
        // gives only the 180 minutes that are kept.
        long now = System.currentTimeMillis() / 60000;
        Map<Long, Short> window = new HashMap<>();
        synchronized (samples) {
            currentTime = now;
            for (Map.Entry<Long, Short> e : samples.entrySet()) {
                if (e.getKey() >= now - hours * 60L) window.put(e.getKey(), e.getValue());
            }
        }
        // A separate map, so the caller can use it without the lock.
        return window;
    }

    // ---- Phone alarm ----

    public void setVibrationEnabled(boolean enabled) {
        vibrationEnabled = enabled;
        savePhoneSettings();
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        savePhoneSettings();
    }

    public void setPowerOnNotificationEnabled(boolean enabled) {
        powerOnNotificationEnabled = enabled;
        savePhoneSettings();
    }

    public void setToneIndex(int index) {
        toneIndex = index;
        savePhoneSettings();
    }

    private void savePhoneSettings() {
        // The derived flags are recomputed on every change, before the context check, so they hold
        // even when nothing can be saved.
        phoneAlarmEnabled = vibrationEnabled || soundEnabled;
        phoneAlarmArmed = powerOnNotificationEnabled;
        // Without a context the values stay in memory only.
        if (context() == null) return;
        appContext.getSharedPreferences("app_state", Context.MODE_PRIVATE).edit()
                .putBoolean("vibration", vibrationEnabled).putBoolean("sound", soundEnabled)
                .putInt("tone", toneIndex).putBoolean("powerOnNotification", powerOnNotificationEnabled).apply();
    }

    /** Plays tone index for a few seconds, or stops whatever tone plays. */
    public void playTone(int index, boolean play) {
        if (!play) {
            if (toneGenerator != null) toneGenerator.stopTone();
            return;
        }
        try {
            // One generator is made on first use and reused; a failure to create it, or a
            // toneIndex outside TONES, is only logged.
            if (toneGenerator == null) toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
            // Plays for TONE_MS, 3 s, unless stopped sooner.
            toneGenerator.startTone(TONES[index], TONE_MS);
        } catch (RuntimeException e) {
            Log.d("AppState", "no tone: " + e);
        }
    }
}
