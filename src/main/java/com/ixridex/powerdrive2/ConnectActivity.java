/*
 * Finds nearby drive devices over BLE or classic Bluetooth serial (SPP), connects to one, and then
 * hands off to the control screen. On the first resume it requests permissions and then runs a BLE
 * scan. onLeScan sorts each advertisement by its manufacturer data: one payload adds a BLE row,
 * and another creates an SPP entry in the shared AppState.sppDevices map under an address derived
 * from the BLE address. updateDeviceList merges both kinds into deviceList and rebinds the
 * ListView. It also auto-connects to the last saved address when nothing is connected and the
 * isUserPutin extra is false. BLE link changes arrive through connectCallback and SPP changes
 * through the AppState listeners. Either kind of connection saves the device and calls onBack,
 * which starts bleControlActivity in a cleared task.
 */
package com.ixridex.powerdrive2;

import event.MessageBus;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.utils.ByteUtils;

import com.ixridex.powerdrive2.BleControl.bleControlActivity;

import permission.PermissionCallback;
import permission.PermissionOptions;
import permission.PermissionRequest;

import common.BleDeviceImpl;

import core.ActivityHolder;

import util.ActivityCollector;
import core.AppState;
import util.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectActivity extends BaseActivity {

    /**
     * Non-null while the banner spins; onBannerClick treats a non-null value as a scan in progress
     * and ignores taps.
     */
    private ObjectAnimator bannerAnimator;
    private ImageView bannerImage;
    private ProgressBar progressBar;
    /**
     * Taken from the showType intent extra: when non-null, iconView is shown; when null, it is
     * hidden again on each connection event.
     */
    private String showType;
    private Ble ble = Ble.getInstance();
    /**
     * Each row is a HashMap with ItemTitle, ItemText and ItemImage (bound to device_item), plus
     * mac and isBle, which is "1" for a BLE row and "0" for an SPP row.
     */
    private ArrayList deviceList = new ArrayList();
    /**
     * Set to the tapped position when a BLE connect starts and reset to -1 on BLE disconnect.
     */
    private int connectingIndex = -1;
    /**
     * Starts from the isBle extra, becomes true when a BLE link connects and false when an SPP
     * link connects; onBack copies it into DeviceUtils.isBle.
     */
    private boolean isBle = false;
    /**
     * Read from the "isUserPutin" extra; when true, updateDeviceList never auto-connects to
     * lastAddress.
     */
    private boolean isUserPutIn = false;
    /**
     * Last entries of the saved name and address lists, read in onCreate; both stay null when
     * nothing has been saved.
     */
    private String lastName,lastAddress;
    private HashMap selectedItem;
    /**
     * Makes onResume request permissions only once per activity instance; later scans need a
     * banner tap.
     */
    private boolean permissionRequested = false;

    /**
     * Hands AppState the activity that onResume stored in ActivityHolder.current, so onResume must
     * have run before this.
     */
    private void onPermissionsGranted() {
        AppState.getInstance().attach(ActivityHolder.current);
        startScan();
    }

    private void requestPermissions() {
        String[] permissions;
        // From API 31 Bluetooth scanning and connecting need their own runtime permissions; older
        // releases need only location for BLE scans.
        if (Build.VERSION.SDK_INT >= 31) {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
            };
        } else {
            permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };
        }
        // Only permissions not yet held are requested, so an already granted set goes straight to
        // onPermissionsGranted.
        List<String> denied = new ArrayList<>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                denied.add(perm);
            }
        }
        if (!denied.isEmpty()) {
            // When anything is missing, scanning waits for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, denied.toArray(new String[denied.size()]), 1);
        } else {
            onPermissionsGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Scanning starts once the user has granted all that was asked; after a denial, a banner
        // tap asks again.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        // A cancelled request returns an empty grantResults, which passes the loop but fails this
        // length check, so nothing starts; the request code is not checked.
        if (grantResults.length > 0) onPermissionsGranted();
    }
    /**
     * Typed to BleDeviceImpl; every advertisement seen during a scan passes through onLeScan
     * below.
     */
    private BleScanCallback scanCallback = new BleScanCallback<BleDeviceImpl>() {

        @Override
        public void onStart() {
            super.onStart();
            // The animator started here is also what blocks banner taps until onStop or
            // onScanFailed clears it.
            startBannerLoadingAnim();
        }

        @Override
        public void onLeScan(BleDeviceImpl bleData, int rssi, byte[] bytes) {
            // Synchronises on the library's lock, so deviceList and sppDevices are updated by one
            // holder of that lock at a time.
            synchronized (ble.getLocker()) {
                // Advertisements without a name are dropped before any parsing.
                if (bleData.getBleName() == null) {
                    return;
                }
                Log.d("广播包数据2", "onLeScan: " + bleData.getBleName());
                String scanRecordHexString = ByteUtils.bytes2HexStr(bytes);
                String manufacturerDataString = "";
                // 按 长度-类型-内容 逐段解析广播数据，取厂商自定义数据(类型 ff)
                for (int i = 0; i + 2 <= scanRecordHexString.length(); ) {
                    // Example: for the hex text "03ff1234", lenStr is "03", len becomes 6 hex
                    // chars, data is "ff1234", the type is "ff" and the content is "1234".
                    String lenStr = scanRecordHexString.substring(i, i + 2);
                    int len = Integer.valueOf(lenStr, 16) * 2;
                    // A zero length byte marks the padding after the last structure, so parsing
                    // stops there.
                    if (len == 0) break;
                    i += 2;
                    // A structure whose stated length runs past the end stops the loop instead of
                    // making substring throw.
                    if (i + len > scanRecordHexString.length()) break;
                    String data = scanRecordHexString.substring(i, i + len);
                    i += len;
                    String dataType = data.substring(0, 2);
                    String dataContent = data.substring(2, data.length());
                    // If several type-ff structures appear, the last one wins.
                    if (dataType.equals("ff")) {
                        manufacturerDataString = dataContent;
                    }
                }
                Log.d("listView_isBle111", "onLeScan: " + manufacturerDataString);

                // This exact payload marks a BLE device; a BLE row that already has the same
                // address ends the call, so each device is listed once.
                if (manufacturerDataString.equals("4854025049")) {
                    Log.d("广播包数据1", "onLeScan: " + bleData.getBleName());
                    for (int j = 0; j < deviceList.size(); j++) {
                        HashMap dItem = (HashMap) deviceList.get(j);
                        boolean isBleItem = ((String) dItem.get("isBle")).equals("1");
                        if (isBleItem && ((String) dItem.get("mac")).equals(bleData.getBleAddress())) {
                            return;
                        }
                    }
                    updateDeviceList(bleData);
                } else {
                    // Any other payload must be exactly 8 hex chars with this prefix; its last two
                    // chars become deviceCode, and everything else is ignored.
                    boolean isSppDevice = manufacturerDataString.length() == 8 && manufacturerDataString.startsWith("574c54");
                    if (!isSppDevice) return;
                    HashMap sppMap = new HashMap();
                    String deviceCode = manufacturerDataString.substring(6, 8);
                    Log.d("广播包数据SPP", "onLeScan: " + deviceCode);
                    // For code "00", every "-L" in the name becomes "-", e.g. "ABC-L1" is listed
                    // as "ABC-1".
                    if (deviceCode.equals("00")) {
                        sppMap.put("name", bleData.getBleName().replace("-L", "-"));
                    } else {
                        sppMap.put("name", bleData.getBleName());
                    }
                    sppMap.put("state", "Disconnected");
                    String rawAddr = bleData.getBleAddress();
                    String[] parts = rawAddr.split(":");
                    // SPP地址：BLE地址第二段减去0x10
                    String lastPart = DeviceUtils.toHexString(Integer.parseInt(parts[1], 16) - 16);
                    // Keeps the derived octet at two hex chars: longer text keeps its last two
                    // chars, and a single char such as "a" becomes "0a". Example: second octet
                    // "25" gives 0x25 - 16 = 0x15, so "11:25:…" becomes "11:15:…".
                    if (lastPart.length() > 2) {
                        lastPart = lastPart.substring(lastPart.length() - 2, lastPart.length());
                    } else if (lastPart.length() < 2) {
                        lastPart = "0" + lastPart;
                    }
                    parts[1] = lastPart;
                    String newAddr = TextUtils.join(":", parts);
                    sppMap.put("address", newAddr);
                    Log.d("广播包数据", "onLeScan: " + manufacturerDataString + "," + bleData.getBleName() + "," + newAddr);
                    // Keyed by the derived address, so a repeated advertisement replaces the
                    // entry, with state set back to Disconnected.
                    AppState.getInstance().sppDevices.put(newAddr, sppMap);
                    Log.d("广播包数据3", "onLeScan: " + AppState.getInstance().sppDevices);
                    // Null makes updateDeviceList rebuild the SPP rows from sppDevices.
                    updateDeviceList(null);
                }
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // Clearing the animator here is what lets a later banner tap start a new scan.
            stopBannerLoadingAnim();
            Log.d("ble搜索数据", "onStop: ");
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            stopBannerLoadingAnim();
            Log.d("ble搜索数据", "onScanFailed: " + errorCode);
        }
    };
    /**
     * Shows an empty list straight away, then goes through the permission check, which scans once
     * everything is granted.
     */
    private void onBannerClick() {
        if (bannerAnimator != null) return;
        deviceList.clear();
        listView.setAdapter(new SimpleAdapter(this, deviceList, R.layout.device_item,
                new String[]{"ItemTitle", "ItemText", "ItemImage"},
                new int[]{R.id.item_title, R.id.item_text, R.id.item_image}));
        requestPermissions();
    }

    /**
     * With Bluetooth off, this asks the library to turn it on and does not scan in the same call.
     */
    private void startScan() {
        if (ble != null) {
            if (ble.isBleEnable()) {
                checkLocationPermission(new ResultCallback() {
                    @Override
                    public void onResult(Boolean hasPermission) {
                        // sppDevices is cleared only when location is usable and no scan is
                        // running, but deviceList is cleared and a scan is started whatever the
                        // result.
                        if (hasPermission && !ble.isScanning()) {
                            AppState.getInstance().sppDevices.clear();
                        }
                        deviceList.clear();
                        ble.startScan(scanCallback);
                    }
                });
            } else {
                ble.turnOnBlueTooth(ConnectActivity.this);
            }
        }
    }

    /**
     * Reports TRUE only when both location permissions are granted and location services are on,
     * and FALSE on any denial. On a partial grant (isAll false) the callback is not called at all.
     * A permanent denial also opens the settings page for the denied permissions.
     */
    private void checkLocationPermission(final ResultCallback callback) {
        PermissionRequest.with(this)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .mode(PermissionOptions.Mode.STANDARD)
                .request(new PermissionCallback() {

            @Override
            public void onGranted(List<String> allGranted, boolean isAll) {
                if (callback == null) return;
                if (!isAll) return;
                if (appState.isLocationEnabled(ConnectActivity.this)) {
                    callback.onResult(Boolean.TRUE);
                } else {
                    callback.onResult(Boolean.FALSE);
                }
            }

            @Override
            public void onDenied(List<String> deniedList, boolean neverAsk) {
                if (callback == null) return;
                if (neverAsk) {
                    callback.onResult(Boolean.FALSE);
                    PermissionRequest.openSettings(getBaseContext(), deniedList);
                } else {
                    callback.onResult(Boolean.FALSE);
                }
            }
        });
    }
    /**
     * Receives BLE link changes for connects started from item taps or from auto-connect in
     * updateDeviceList.
     */
    private BleConnectCallback connectCallback = new BleConnectCallback<BleDeviceImpl>() {

        @Override
        public void onConnectionChanged(BleDeviceImpl bleData) {
            // Each change is first posted on MessageBus as message 1005, carrying the library's
            // connection state under "state".
            Message msg = new Message();
            msg.what = 1005;
            Bundle bundle = new Bundle();
            bundle.putInt("state", bleData.getConnectionState());
            msg.setData(bundle);
            MessageBus.getDefault().post(msg);
            // DeviceUtils.connectState uses 0 for none, 1 for connecting and 2 for connected; item
            // taps are ignored while it is 1.
            if (bleData.isConnecting()) {
                DeviceUtils.connectState = 1;
                if (showType == null) {
                    iconView.setVisibility(View.GONE);
                }
                updateDeviceList(bleData);
            } else if (bleData.isConnected()) {
                setStatusTextRes(R.string.connected);
                updateStatusIcon();
                DeviceUtils.connectState = 2;
                DeviceUtils.deviceName = bleData.getBleName();
                isBle = true;
                DeviceUtils.saveDevice(ConnectActivity.this, bleData.getBleName(), bleData.getBleAddress());

                // onBack runs 300 ms later, after the row below has been refreshed to Connected.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onBack(null);
                    }
                }, 300);
                updateDeviceList(bleData);
            } else if (bleData.isDisconnected()) {
                Log.d("TAG", "onDeviceDisconnected: ble");
                DeviceUtils.connectState = 0;
                if (showType == null) {
                    iconView.setVisibility(View.GONE);
                }
                connectingIndex = -1;
                setStatusTextRes(R.string.disconnected);
                updateStatusIcon();
            }
        }

        // Resetting connectState to 0 allows taps and auto-connect again, and the row is redrawn
        // with the device's current state.
        @Override
        public void onConnectFailed(BleDeviceImpl bleData, int errorCode) {
            super.onConnectFailed(bleData, errorCode);
            DeviceUtils.connectState = 0;
            if (showType == null) {
                iconView.setVisibility(View.GONE);
            }
            updateDeviceList(bleData);
        }

        // A cancelled connect resets the state but does not redraw the row.
        @Override
        public void onConnectCancel(BleDeviceImpl bleData) {
            super.onConnectCancel(bleData);
            DeviceUtils.connectState = 0;
            if (showType == null) {
                iconView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * A null dev rebuilds SPP rows from AppState.sppDevices, and a non-null dev inserts or updates
     * that device's BLE row. Either way the list is rebound at the end, and a newly added row that
     * matches lastAddress may start an auto-connect.
     */
    private void updateDeviceList(BleDeviceImpl dev) {

        if(dev == null) {
            Map<String, Map<String, String>> sppDevices = AppState.getInstance().sppDevices;
            for (Map.Entry<String, Map<String, String>> entry : sppDevices.entrySet()) {
                Map<String, String> sppInfo = entry.getValue();
                String key = entry.getKey();
                HashMap newItem = new HashMap();
                newItem.put("ItemTitle", sppInfo.get("name"));
                newItem.put("ItemText", sppInfo.get("state"));
                newItem.put("mac", key);
                newItem.put("isBle", "0");
                Log.d("扫描到的SPP设备111", "updateBtList: " + sppInfo.get("name") + "," + sppDevices.size());

                // The currently connected SPP address is skipped, so no row for it is added or
                // replaced in this pass.
                if (appState.connectedAddress != null && key.equalsIgnoreCase(appState.connectedAddress)) {
                    Log.d("扫描到的SPP设备", "updateBtList: " + sppInfo.get("name") + "," + appState.connectedAddress);
                } else {
                    newItem.put("ItemImage", R.drawable.device_disconnected);
                    boolean alreadyInList = false;
                    // Matches on mac across all rows, BLE and SPP, and replaces the first match in
                    // place.
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (((HashMap)deviceList.get(i)).get("mac").equals(key)) {
                            deviceList.set(i, newItem);
                            alreadyInList = true;
                            break;
                        }
                    }
                    if (!alreadyInList) {
                        deviceList.add(newItem);
                        Log.d("连接蓝牙设备0", "updateBtList: " + lastAddress + "," + newItem.get("mac").toString() + "," + isUserPutIn);
                        // Auto-connect only happens for a newly added row, with no connection in
                        // progress, the extra not set, no SPP link open, and a mac equal to
                        // lastAddress.
                        if (DeviceUtils.connectState == 0 && !isUserPutIn) {
                            if (lastAddress != null && lastAddress.length() > 0 && appState.connectedAddress == null) {
                                if (lastAddress.equals(newItem.get("mac").toString())) {
                                    selectedItem = newItem;
                                    appState.connect(sppInfo.get("name"), lastAddress);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Log.d("界面测试1", "updateBtList: " + dev.getBleName());
            HashMap newItem = new HashMap();
            // Any state other than DISCONNECT or CONNECTING is shown as "Connected".
            String stateText = (dev.getConnectionState() == BleDevice.DISCONNECT) ? "Disconnected" :
                    (dev.getConnectionState() == BleDevice.CONNECTING) ? "Connecting" : "Connected";
            newItem.put("ItemTitle", dev.getBleName());
            newItem.put("mac", dev.getBleAddress());
            newItem.put("ItemText", stateText);
            newItem.put("isBle", "1");
            if (dev.isConnected()) {
                newItem.put("ItemImage", R.drawable.device_connected);
            } else {
                newItem.put("ItemImage", R.drawable.device_disconnected);
            }
            boolean isExistedDevice = false;
            // A matching BLE row is replaced but keeps its old title. A BLE row with a null title
            // or mac also sets isExistedDevice, and that also stops the add below.
            for (int i = 0; i < deviceList.size(); i++) {
                HashMap prevItem = (HashMap)deviceList.get(i);
                String itemIsBle = (String)prevItem.get("isBle");
                if (!itemIsBle.equals("1")) continue;
                String itemTitle = (String)prevItem.get("ItemTitle");
                String itemMac = (String)prevItem.get("mac");
                if(itemTitle != null && itemMac != null) {
                    if (!itemMac.equals(dev.getBleAddress())) continue;
                    newItem.put("ItemTitle", prevItem.get("ItemTitle"));
                    deviceList.set(i, newItem);
                    Log.d("界面测试3", "updateBtList: " + dev.getBleName());
                }
                isExistedDevice = true;
            }
            if (!isExistedDevice) {
                Log.d("界面测试2", "updateBtList: " + lastAddress + "," + newItem.get("mac").toString());
                deviceList.add(newItem);
                // The BLE auto-connect needs the same conditions as the SPP one, except that the
                // check is for zero BLE connections instead of no SPP link.
                if (DeviceUtils.connectState == 0 && !isUserPutIn) {
                    if (lastAddress != null && lastAddress.length() > 0) {
                        if (ble.getConnectedDevices().size() == 0) {
                            if (lastAddress.equals(newItem.get("mac").toString())) {
                                selectedItem = newItem;
                                Log.d("连接蓝牙设备1", "updateBtList: " + lastAddress);
                                ble.connect(lastAddress, connectCallback);
                            }
                        }
                    }
                }
            }
        }
        // A new adapter over the same list replaces the old one; the item click handler reads rows
        // back through whichever adapter is set.
        listView.setAdapter(new SimpleAdapter(this, deviceList, R.layout.device_item,
                new String[]{"ItemTitle", "ItemText", "ItemImage"},
                new int[]{R.id.item_title, R.id.item_text, R.id.item_image}));
        Log.d("扫描到的SPP设备2222", "刷新");
    }

    /**
     * Posts creation to the UI thread, so bannerAnimator stays null until that runnable runs; each
     * turn takes 1500 ms at a constant speed and repeats until cancelled.
     */
    public void startBannerLoadingAnim() {
        if (bannerAnimator == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bannerAnimator = ObjectAnimator.ofFloat(bannerImage, "rotation", 0f, 360f);
                    bannerAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    bannerAnimator.setDuration(1500);
                    bannerAnimator.setInterpolator(new LinearInterpolator());
                    bannerAnimator.start();
                    Log.d("PowerDrive", "startBannerLoadingAnim: ");
                }
            });
        }
    }

    /**
     * The cancel runs on the calling thread, while the reset to 0° is posted to the UI thread.
     */
    public void stopBannerLoadingAnim() {
        if (bannerAnimator != null) {
            bannerAnimator.cancel();
            bannerAnimator = null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bannerImage.setRotation(0f);
            }
        });
        Log.d("PowerDrive", "stopBannerLoadingAnim: ");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The icon exits the whole app when nothing is connected: it finishes every collected
        // activity and calls System.exit. Otherwise it only removes this activity from
        // ActivityCollector.
        if (!ActivityCollector.activities.contains(this)) ActivityCollector.add(this);
        applySystemInsets(R.id.connect_root);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceUtils.connectState == 0) {
                    for (Activity activity : ActivityCollector.activities) {
                        activity.finish();
                    }
                    Log.d("程序退出", "onClick: ");
                    System.exit(0);
                } else {
                    ActivityCollector.remove(ConnectActivity.this);
                }
            }
        });

        // The two saved lists are read in parallel, and the last entry of each is taken as the
        // previous device.
        ArrayList<String> names = DeviceUtils.getSavedNames(ConnectActivity.this);
        ArrayList<String> addrs = DeviceUtils.getSavedAddresses(this);

        if (names.size() > 0) {
            lastName = names.get(names.size() - 1);
            lastAddress = addrs.get(addrs.size() - 1);
        }

        Log.d("设备管理界面", "names = : " + lastName);
        Log.d("设备管理界面", "addrs = : " + lastAddress);
        titleView.setText("CONNECT");
        setTitleText(R.string.connect_title);
        deviceList.clear();
        Intent intent = getIntent();
        // Note the extra key is "isUserPutin" while the field is isUserPutIn.
        showType = intent.getStringExtra("showType");
        isBle = intent.getBooleanExtra("isBle" , false);
        isUserPutIn = intent.getBooleanExtra("isUserPutin" , false);
        if (showType != null) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        progressBar = findViewById(R.id.progress_bar);
        bannerImage = findViewById(R.id.banner_image);
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBannerClick();
            }
        });

        Log.e("listView11111", "111");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("isBleItemTitle" , "onItemClick: " + DeviceUtils.connectState + "," + showType);
                // Taps are ignored while a BLE connect is in progress.
                if(DeviceUtils.connectState == 1)
                {
                    return;
                }
                ListView iv = findViewById(R.id.list_view);
                SimpleAdapter adapter = (SimpleAdapter) iv.getAdapter();    //这个adapter与setAdapter的是同一个，是以也可以getItem
                HashMap data = (HashMap) adapter.getItem(position);
                selectedItem = data;    //点击之后，将HashMap对象赋给定义的全局HashMap对象，方便下面获取数据
                String itemTitle = data.get("ItemTitle").toString();
                String itemMac = data.get("mac").toString();
                String itemisBle = data.get("isBle").toString();
                Log.d("isBleItemTitle" , "onItemClick: " + itemisBle + "," + itemTitle);
                // SPP tap: any BLE links are dropped first. Tapping the already connected SPP
                // address does nothing; otherwise the current SPP link is closed before
                // connecting.
                if (!itemisBle.equals("1")) { // SPP
                    if(ble != null)
                    {
                        if(ble.getConnectedDevices().size() > 0)
                        {
                            ble.disconnectAll();
                        }
                    }
                    if (appState.connectedAddress != null) {
                        if (appState.connectedAddress.equals(itemMac)) {
                            return;
                        }
                        appState.disconnect();
                    }
                    Log.d("SPP测试连接", "onItemClick: " + itemTitle);
                    appState.connect(itemTitle, itemMac);
                } else { // BLE
                    if (appState.connectedAddress != null)
                    {
                        appState.disconnect();
                    }
                    // BLE tap: any SPP link is closed. Existing BLE links are disconnected and the
                    // new connect runs 200 ms later; with none, it connects at once.
                    if(ble != null && ble.getConnectedDevices().size() > 0)
                    {
                        ble.disconnectAll();
                        connectingIndex = position;
                        String address = data.get("mac").toString();
                        new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                ble.connect(address , connectCallback);
                            }
                        }, 200);
                    }
                    else
                    {
                        connectingIndex = position;
                        String address = data.get("mac").toString();
                        ble.connect(address , connectCallback);
                    }
                }
            }
        });
        Log.e("listView", "" + listView.getCount());

        // SPP state changes redraw the status and SPP rows on the UI thread, while onScanResult
        // calls updateDeviceList directly on the caller's thread.
        appState.stateListener = new AppState.StateListener() {
            @Override
            public void onStateChanged() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (appState.connectedAddress == null) {
                            setStatusTextRes(R.string.disconnected);
                        } else {
                            setStatusTextRes(R.string.connected);
                        }
                        updateStatusIcon();
                        updateDeviceList(null);
                    }
                });
            }

            @Override
            public void onScanFinished() {

            }

            @Override
            public void onScanResult() {
                Log.e("PowerDrive", "called OnScanResult");
                updateDeviceList(null);
            }
        };
        appState.setConnectListener(new AppState.ConnectListener() {
            @Override
            public void onDeviceConnected(String name ,String address) {
                // Marks the link as SPP, so onBack passes false through DeviceUtils.isBle.
                isBle = false;
                // appState.deviceName is preferred over the callback's name; when both are null or
                // empty, DeviceUtils.deviceName keeps its previous value.
                String btName = appState.deviceName;
                if(btName != null && !btName.equals(""))
                {
                    DeviceUtils.deviceName = btName;
                }
                else
                {
                    if(name != null)
                    {
                        DeviceUtils.deviceName = name;
                    }
                }
                Log.d("测试连接" , "onDeviceConnected: " + DeviceUtils.deviceName + "," + address + "," + appState.deviceName + "," + name);
                DeviceUtils.saveDevice(ConnectActivity.this, DeviceUtils.deviceName, address);
                Log.d("测试连接" , "onDeviceConnected: 111");
                // The entry is marked Connected before the refresh; updateDeviceList skips the
                // connected address, so its existing row is left unchanged.
                if (AppState.getInstance().sppDevices.containsKey(address)) {
                    AppState.getInstance().sppDevices.get(address).put("state", "Connected");
                    updateDeviceList(null);
                }
                onBack(null);
            }

            @Override
            public void onDeviceDisconnected(String address) {
                Log.d("测试连接", "onDeviceDisconnected: ");
                if (showType == null) {
                    iconView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onConnectFailed(String address) {
                if (showType == null) {
                    iconView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes this activity from ActivityCollector so the icon's finish loop no longer reaches
        // it.
        super.onDestroy();
        ActivityCollector.remove(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before requestPermissions, because onPermissionsGranted passes
        // ActivityHolder.current to AppState.
        ActivityHolder.current = this;
        overrideStatus = true;
        // An open SPP connection is checked first, then any BLE connection; either counts as
        // connected.
        if(appState.connection != null)
        {
            setStatusTextRes(R.string.connected);
        }
        else
        {
            if(ble.getConnectedDevices().size() > 0)
            {
                setStatusTextRes(R.string.connected);
            }
            else
            {
                setStatusTextRes(R.string.disconnected);
            }
        }
        updateStatusIcon();
        if (!permissionRequested) {
            permissionRequested = true;
            requestPermissions();
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen stops both classic discovery and the BLE scan; the scan's onStop
        // callback also resets the banner.
        super.onStop();
        currentActivity = null;
        overrideStatus = false;
        AppState.getInstance().stopDiscovery();
        if(ble != null)
        {
            ble.stopScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onBack(View view) {

        Log.d("isBleItemTitle" , "onBack: " + "连接返回");
        // Empties the collector list without finishing its activities; the CLEAR_TASK flag below
        // removes them from the task.
        ActivityCollector.activities.clear();
        DeviceUtils.isBle = isBle;
        Intent intent = new Intent(this, bleControlActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // 在新任务中启动并清空原任务栈
        startActivity(intent);
    }
    /**
     * Lets checkLocationPermission hand its result back to startScan.
     */
    public interface ResultCallback {
        void onResult(Boolean result);
    }
}
