// A small replacement of FastBle's scan state as this app uses it.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
