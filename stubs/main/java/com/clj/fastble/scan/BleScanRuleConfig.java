// A small replacement of FastBle's scan rule as this app uses it: a device mac filter, the scan timeout and connectGatt's autoConnect.
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    private final boolean autoConnect;
    private final String deviceMac;
    private final long scanTimeOut;

    private BleScanRuleConfig(Builder builder) {
        autoConnect = builder.autoConnect;
        deviceMac = builder.deviceMac;
        scanTimeOut = builder.scanTimeOut;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /** Only this device is reported when non-empty. */
    public String getDeviceMac() {
        return deviceMac;
    }

    /** Milliseconds; zero or less scans until cancelScan. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private boolean autoConnect = false;
        private String deviceMac;
        private long scanTimeOut = 10000;

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            this.deviceMac = mac;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(this);
        }
    }
}
