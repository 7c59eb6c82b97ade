/*
 * Application subclass that, on process start, stores itself in a static field, registers activity
 * lifecycle callbacks and then configures and initializes the BLE library. The callbacks watch
 * only bleControlActivity, setting a static flag when it stops and clearing it when it starts, so
 * getBleControlStopped can report whether that screen is currently stopped. The BLE setup allows
 * at most one connection, no auto-connect and no retries, with a 10 s connect timeout and a 20 s
 * scan. It fixes the service and characteristic UUIDs and has the library build PowerDriveDevice
 * objects.
 */
package com.ixridex.powerdrive2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.BleLog;
import cn.com.heaton.blelibrary.ble.model.BleFactory;
import cn.com.heaton.blelibrary.ble.utils.UuidUtils;

import com.ixridex.powerdrive2.BleControl.bleControlActivity;

import common.DeviceWrapperCallback;
import common.PowerDriveDevice;

import java.util.UUID;

public class MainActivity extends Application {

    /* Application instance, globally */
    private static MainActivity instance;

    /**
     * Starts false and changes only through the callbacks below.
     */
    private static boolean bleControlStopped;

    private static class LifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // An exact class comparison, so only bleControlActivity itself, not a subclass,
            // changes the flag.
            if (activity.getClass().equals(bleControlActivity.class)) {
                bleControlStopped = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (activity.getClass().equals(bleControlActivity.class)) {
                bleControlStopped = true;
            }
        }

    }

    /**
     * Returns the flag written by the lifecycle callbacks, which Android runs on the main thread.
     */
    public static boolean getBleControlStopped() {
        return bleControlStopped;
    }

    private void initBle() {
        Ble.Options options = Ble.options();

        options.setLogBleEnable(false);//设置是否输出打印蓝牙日志
        options.setThrowBleException(false);//设置是否抛出蓝牙异常
        options.setLogTAG("AndroidBLE1111");//设置全局蓝牙操作日志TAG

        options.setAutoConnect(false);//设置是否自动连接
        options.setIgnoreRepeat(true);//设置是否过滤扫描到的设备(已扫描到的不会再次扫描)
        options.setConnectFailedRetryCount(0);//连接异常时的重试次数
        options.setConnectTimeout(10 * 1000);//设置连接超时时长
        options.setScanPeriod(20 * 1000);//设置扫描时长
        options.setMaxConnectNum(1);//最大连接数量

        // Short 16-bit ids fd00 to fd03 are expanded into full 128-bit UUIDs for the service and
        // the write, read and notify characteristics.
        options.setUuidService(UUID.fromString(UuidUtils.uuid16To128("fd00")));//设置主服务的uuid
        options.setUuidWriteCha(UUID.fromString(UuidUtils.uuid16To128("fd01")));//设置可写特征的uuid
        options.setUuidReadCha(UUID.fromString(UuidUtils.uuid16To128("fd02")));
        options.setUuidNotifyCha(UUID.fromString(UuidUtils.uuid16To128("fd03")));

        // Every device the library creates from an address and name is a PowerDriveDevice.
        options.setFactory(new BleFactory() {  //自定义BleDevice
            @Override
            public PowerDriveDevice create(String address, String name) {
                return new PowerDriveDevice(address, name);
            }

        });
        options.setBleWrapperCallback(new DeviceWrapperCallback());
        // Uses the static instance, so it must be set before this runs; both callbacks only log,
        // and a failure code is not acted on.
        options.create(instance, new Ble.InitCallback() {

            @Override
            public void failed(int failedCode) {
                BleLog.e("MainApplication","初始化失败："+failedCode);
                Log.d("MainApplication", "初始化失败: ");
            }

            @Override
            public void success() {
                BleLog.e("MainApplication","初始化成功");
                Log.d("MainApplicationMainApplication", "初始化成功: ");
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede initBle(), which passes this instance to the BLE library.
        instance = this;
        this.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        //初始化蓝牙
        initBle();
    }
}
