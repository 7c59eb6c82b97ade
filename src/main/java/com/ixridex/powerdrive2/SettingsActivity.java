/*
 * Shows the device settings as a seven-row list and routes taps and switch changes. buildItems
 * turns the current appState fields into one map per row and hands them, with a switch callback,
 * to ItemListAdapter. Rows 0 and 3 carry switches whose new state is written to the device on a
 * worker thread, while rows 1, 2, 4, 5 and 6 open a sub-screen. The list is rebuilt on every
 * resume and whenever appState reports changed settings, so values edited elsewhere show up here.
 */
package com.ixridex.powerdrive2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import common.ItemListAdapter;

import core.AppState;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsActivity extends BaseActivity {

    /**
     * Guards the switch handler: while true, switch changes are ignored, and the worker thread
     * sets it to false when its send loop ends.
     */
    private boolean updating = false;
    /**
     * Rebuilds the whole row list from appState and replaces the adapter. The row order is fixed,
     * and both the click handler in onCreate and the switch tags depend on these positions.
     */
    private void buildItems() {
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> item0 = new HashMap<String, Object>();
        item0.put("ItemTitle", "INVERT ALARM");
        item0.put("ItemSwitch", appState.invertAlarm);
        items.add(item0);

        HashMap<String, Object> item1 = new HashMap<String, Object>();
        item1.put("ItemTitle", "PHONE ALARM");
        // The mark reads "on" when the phone alarm is either enabled or armed, and "Off" only when
        // both flags are false.
        item1.put("ItemMark", (appState.phoneAlarmEnabled || appState.phoneAlarmArmed) ? "on" : "Off");
        items.add(item1);

        HashMap<String, Object> item2 = new HashMap<String, Object>();
        item2.put("ItemTitle", "LOW/OVER VOLTAGE PROTECTION");
        // Any one of the three protection flags is enough to show "on"; for example, the low
        // voltage alarm alone gives "on".
        item2.put("ItemMark", (appState.lowVoltageProtect || appState.overVoltageProtect || appState.lowVoltageAlarm) ? "on" : "Off");
        items.add(item2);

        HashMap<String, Object> item3 = new HashMap<String, Object>();
        item3.put("ItemTitle", "LOW NOISE MODE");
        item3.put("ItemSwitch", appState.lowNoiseMode);
        item3.put("ItemText", "Fan will run at low speed with low noise mode selected. Only select this mode with low output power and/or ambient temperatures. Exeeding limits will cause over temperature protection to trip.");
        items.add(item3);

        HashMap<String, Object> item4 = new HashMap<String, Object>();
        item4.put("ItemTitle", "TURN OFF TIMER");
        item4.put("ItemMark", appState.turnOffTimerEnabled ? "on" : "Off");
        items.add(item4);

        // Rows 5 and 6 carry only a title and act purely as links to their sub-screens.
        HashMap<String, Object> item5 = new HashMap<String, Object>();
        item5.put("ItemTitle", "CABLE SELECTION");
        items.add(item5);

        HashMap<String, Object> item6 = new HashMap<String, Object>();
        item6.put("ItemTitle", "RESET THE PASSCODE");
        items.add(item6);

        ItemListAdapter adapter = new ItemListAdapter(this, items, new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

                // Only tags 0 and 3 are acted on, the same positions as the two rows that carry an
                // ItemSwitch value; other tags have no effect.
                final Integer tag = (Integer) buttonView.getTag();
                if (tag == 0 || tag == 3) {
                    if (updating) return;
                    // The writes and their pauses run off the UI thread so that toggling a switch
                    // does not block the screen.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // send the setting up to three times, stopping once disconnected
                            for (int i = 0; i < 3; ++i) {
                                if (tag == 0)
                                    appState.setInvertAlarm(isChecked);
                                else if (tag == 3)
                                    appState.setLowNoiseMode(isChecked);
                                // Each attempt waits 5 s before checking the connection. A steady
                                // connection therefore gives three writes over about 15 s, while a
                                // dropped one ends the loop after the first pause in which
                                // connection is found null.
                                try {
                                    Thread.sleep(5000);
                                } catch (Exception e) {}
                                if (appState.connection == null) break;
                            }
                            updating = false;
                        }
                    }).start();
                }
            }
        });

        listView.setAdapter(adapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView.setText("Settings");
        SettingsActivity activity = this;
        // Indexes follow the row order in buildItems; taps on rows 0 and 3, the switch rows, open
        // nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

                if (index == 1) { // phone alarm
                    Intent intent = new Intent(activity, SetPhoneAlarmActivity.class);
                    activity.startActivity(intent);

                } else if (index == 2) {
                    Intent intent = new Intent(activity, SetVoltageActivity.class);
                    activity.startActivity(intent);

                } else if (index == 4) {// turn off timer
                    Intent intent = new Intent(activity, SetTurnOffActivity.class);
                    activity.startActivity(intent);

                } else if (index == 5) {
                    Intent intent = new Intent(activity, SetCableActivity.class);
                    activity.startActivity(intent);

                } else if (index == 6) {
                    Intent intent = new Intent(activity, SetPasswordActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        // Rebuilds the list whenever appState reports a settings change, so marks and switches
        // follow the device.
        appState.setSettingsListener(new AppState.SettingsListener() {
            @Override
            public void onSettingsChanged() {
                buildItems();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
        // Rebuilding here picks up values changed in the sub-screens opened from this list.
        buildItems();
    }
}
