// A small replacement of FastBle's notify callback as this app uses it (over android.bluetooth); delivered on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    /** The client configuration descriptor was written: notifications are on. */
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** One notification from the characteristic, with its value. */
    public abstract void onCharacteristicChanged(byte[] data);
}
