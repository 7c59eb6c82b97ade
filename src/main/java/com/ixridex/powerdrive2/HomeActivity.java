/*
 * Home screen that asks for location and, on API 31 and later, Bluetooth runtime permissions when
 * it is created. Only after every permission is granted does it mark itself initialized and take
 * the shared DeviceManager instance; until then onPower, onResume and onStop leave the device
 * alone. Once initialized, each resume redraws the buttons from the device's Bluetooth, connection
 * and power state. Each resume also installs a status listener, which onStop removes, that clears
 * powerPending and redraws on every change. The button handlers open the connect, settings, status
 * and testing screens.
 */
package com.ixridex.powerdrive2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import manager.DeviceManager;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends Activity {

    /**
     * Set only by initialize(), which also assigns device, so every path that touches device
     * checks this first; device stays null while it is false.
     */
    private boolean initialized = false;

    private DeviceManager device;

    private TextView deviceNameText;
    private Button powerButton;
    private Button connectButton;
    private Button settingsButton;
    private Button statusButton;
    private Button testingButton;

    /**
     * Set when a power toggle is sent, so further taps are ignored until a status change or the
     * next resume clears it.
     */
    boolean powerPending = false;

    /**
     * Reached only once all requested permissions are granted, either straight from
     * requestPermissions or from onRequestPermissionsResult.
     */
    private void initialize() {
        initialized = true;
        device = DeviceManager.getInstance();
        View backButton = findViewById(R.id.back_button);
        Intent intent = getIntent();
        if (intent.getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP) {
            backButton.setVisibility(View.GONE);
        }
        else
        {
            backButton.setVisibility(View.GONE);
        }
    }

    private void requestPermissions() {
        List<String> deniedPermissions = new ArrayList<>();
        String[] permissions;
        // From API 31 the Bluetooth scan, connect and advertise permissions are runtime
        // permissions, so they are requested with location; earlier levels ask only for location.
        if (Build.VERSION.SDK_INT>=31) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            };
        }
        else
        {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        // Only permissions not yet granted are requested; when nothing is missing, initialization
        // happens at once and no result callback follows.
        if (!deniedPermissions.isEmpty()) {
            String[] deniedPermissionArray = deniedPermissions.toArray(new String[deniedPermissions.size()]);
            ActivityCompat.requestPermissions(this, deniedPermissionArray, 1);
        }
        else
        {
            initialize();
        }
    }

    private void onDialogConfirm(DialogInterface dialog, int which) {
        this.finish();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any single denial shows a dialog whose button finishes the activity and returns before
        // initialize(), so the screen never becomes initialized; only an all-granted result
        // reaches initialize().
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];

            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                new AlertDialog.Builder(this).setTitle("Tip").setMessage("Please turn on the required permission for Bluetooth")
                        .setPositiveButton("Sure", (dialog, which) -> onDialogConfirm(dialog, which)).create().show();
                return;
            }
        }
        initialize();
    }

    /**
     * Needs device set, so it is called only after initialization. The power button follows
     * Bluetooth alone. Connect needs Bluetooth plus a connected device, and then the name or a
     * default name is shown. Settings, status and testing, and the connect button's artwork, need
     * power on plus a connected device.
     */
    private void updateButtons() {
        if (device.isBluetoothEnabled()) {
            powerButton.setEnabled(true);
            powerButton.setBackgroundResource(R.drawable.btn_power_enabled);
        } else {
            powerButton.setEnabled(false);
            powerButton.setBackgroundResource(R.drawable.btn_power_disabled);
        }

        if (device.isBluetoothEnabled() && device.connectedDevice != null) {
            connectButton.setEnabled(true);

            if (device.deviceName != null)
                deviceNameText.setText(device.deviceName);
            else
                deviceNameText.setText(R.string.default_device_name);
        } else {
            connectButton.setEnabled(false);
            deviceNameText.setText(R.string.not_connected);
        }

        if (device.powerOn &&  device.connectedDevice != null) {
            settingsButton.setEnabled(true);
            settingsButton.setBackgroundResource(R.drawable.btn_settings_enabled);
            statusButton.setEnabled(true);
            statusButton.setBackgroundResource(R.drawable.btn_status_enabled);
            testingButton.setEnabled(true);
            testingButton.setBackgroundResource(R.drawable.btn_testing_enabled);
            connectButton.setBackgroundResource(R.drawable.btn_connect_enabled);
        } else {
            settingsButton.setEnabled(false);
            settingsButton.setBackgroundResource(R.drawable.btn_settings_disabled);
            statusButton.setEnabled(false);
            statusButton.setBackgroundResource(R.drawable.btn_status_disabled);
            testingButton.setEnabled(false);
            testingButton.setBackgroundResource(R.drawable.btn_testing_disabled);
            connectButton.setBackgroundResource(R.drawable.btn_connect_disabled);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        deviceNameText = this.findViewById(R.id.device_name_text);

        powerButton = this.findViewById(R.id.power_button);
        settingsButton = this.findViewById(R.id.settings_button);
        statusButton = this.findViewById(R.id.status_button);
        testingButton = this.findViewById(R.id.testing_button);
        connectButton = this.findViewById(R.id.connect_button);

        // Comes after the views are bound, because when every permission is already held
        // initialize() runs synchronously here and looks up the back button.
        requestPermissions();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Clears the shared current-activity reference that onResume sets.
        BaseActivity.currentActivity = null;
    }

    /**
     * Sends the opposite of the current powerOn. The buttons are redrawn right away only when
     * powerOn reads false after the call; otherwise the redraw waits for the status listener.
     * Example: powerOn true, so setPower(false) is sent, and if powerOn is now false the buttons
     * redraw at once.
     */
    public void onPower(View view) {
        if (!powerPending && initialized)
        {
            powerPending = true;
            device.setPower(!device.powerOn);

            if (device.powerOn == false)
                updateButtons();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as BaseActivity's current activity. powerPending is cleared so
        // that a toggle whose status change arrived while the screen was stopped cannot keep the
        // power button blocked.
        BaseActivity.currentActivity = this;

        powerPending = false;

        // Before permissions are granted, device is null, so the redraw and listener setup are
        // skipped.
        if (!initialized)
            return;

        updateButtons();

        // Registered on every resume once initialized, and dropped in onStop. Each status change
        // unblocks the power button and redraws.
        device.setStatusListener(new DeviceManager.StatusListener () {
            @Override
            public void onStatusChanged() {
                Log.d("PowerDrive", "BtStatusChanged");

                powerPending = false;
                updateButtons();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("PowerDrive", "HomeActivity onStop");
        // Removes the listener so status changes no longer redraw a stopped screen; guarded
        // because device is null before initialization.
        if (initialized) device.setStatusListener(null);
    }

    public void showConnectView(View view) {
        Intent intent = new Intent(this, ConnectActivity.class);
        intent.putExtra("showType", "1");
        intent.putExtra("isBle", false);
        intent.putExtra("isUserPutin", true);
        this.startActivity(intent);
    }

    public void showSettingsView(View view) {
        this.startActivity(new Intent(this, SettingsActivity.class));
    }

    public void showStatusView(View view) {
        this.startActivity(new Intent(this, StatusActivity.class));
    }

    public void showTestingView(View view) {
        this.startActivity(new Intent(this, TestingActivity.class));
    }
}
