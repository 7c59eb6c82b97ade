package com.ixridex.powerdrive2.BleControl;

import com.ixridex.powerdrive2.HomeActivity;

/**
 * The control screen that a connection opens: the home controls (power, settings, status,
 * testing, connect) for the connected device.
 */
public class bleControlActivity extends HomeActivity {
}
