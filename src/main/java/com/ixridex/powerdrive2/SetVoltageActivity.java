/*
 * Voltage settings screen with three rows: low-voltage alarm, low-voltage protection and
 * over-voltage protection, each with an enable switch and a threshold seek bar. Parallel arrays
 * hold each row's title, switch state, current value and range. refreshItems turns them into maps
 * for ParamListAdapter, whose listener writes back by widget tag and also sets the matching
 * appState enabled flag. onApply takes the row from the tapped view's tag and sends that row's
 * threshold from a background thread, up to three times, until appState.pendingCommand clears.
 */
package com.ixridex.powerdrive2;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SetVoltageActivity extends BaseActivity {

    private String titles[];
    private boolean switchStates[];
    private float currentValues[];
    private float minValues[];
    private float maxValues[];
    boolean applying = false;
    ArrayList itemList = null;

    /**
     * Copies the row's value into its appState threshold before calling the matching send: 0 is
     * the alarm, 1 low-voltage protection, and any other index over-voltage protection.
     */
    private void sendThreshold(int index) {
        if (index == 0) {
            appState.lowVoltageAlarmThreshold = currentValues[0];
            appState.sendLowVoltageAlarm(true);
        } else if (index == 1) {
            appState.lowVoltageProtectionThreshold = currentValues[1];
            appState.sendLowVoltageProtection(true);
        } else {
            appState.overVoltageProtectionThreshold = currentValues[2];
            appState.sendOverVoltageProtection(true);
        }
    }

    private void refreshItems() {
        // Item order must match the array order, since tags index both the arrays and itemList.
        itemList = new ArrayList();

        for (int i = 0 ; i < titles.length ; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("ItemTitle", titles[i]);
            item.put("ItemSwitch", switchStates[i]);
            item.put("Cur", currentValues[i]);
            item.put("Min", minValues[i]);
            item.put("Max", maxValues[i]);
            item.put("Unit", "v");
            itemList.add(item);
        }

        ParamListAdapter adapter = new ParamListAdapter(this, itemList,
                new ParamListAdapter.ParamListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                        Integer index = (Integer)buttonView.getTag();
                        switchStates[index] = value;

                        // Sets only the appState flag; thresholds are sent separately through
                        // onApply.
                        if (index == 0)
                            appState.lowVoltageAlarmEnabled = value;
                        else if (index == 1)
                            appState.lowVoltageProtectionEnabled = value;
                        else if (index == 2)
                            appState.overVoltageProtectionEnabled = value;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        Integer index = (Integer)seekBar.getTag();
                        // each seek bar step is 0.1 V
                        float fValue = minValues[index] + (float)value / 10;
                        currentValues[index] = fValue;
                        // Updates the shared item map so the row's "Cur" entry follows the seek
                        // bar.
                        Map<String, Object> item = (Map<String, Object>)itemList.get(index);

                        item.put("Cur", fValue);
                    }
                });

        listView.setAdapter(adapter);
    }

    public void onApply(View view) {
        if (applying)
            return;

        applying = true;
        // The tapped view must carry the row index as an Integer tag; it is read before the thread
        // starts.
        final Integer thresholdIndex = (Integer)view.getTag();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to three sends 3 s apart. "Setting completed" appears only when
                // pendingCommand is null after a wait, and no message appears if all three
                // attempts pass without that.
                for (int i = 0; i < 3; i++) {
                    sendThreshold(thresholdIndex);
                    try {
                        Thread.sleep(3000);
                    } catch (Exception ignored) {

                    }
                    if (appState.pendingCommand == null)
                    {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showMessage(null, "Setting completed", 0);
                            }
                        });
                        break;
                    }
                }
                // Cleared on both outcomes, so the next tap can send again.
                applying = false;
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("LOW/OVER VOLTAGE");
        titleView.setTextSize(22);

        titles = new String[] {
                "LOW VOLTAGE ALARM THRESHOLD",
                "LOW VOLTAGE PROTECTION THRESHOLD",
                "OVER VOLTAGE PROTECTION THRESHOLD"
        };

        switchStates = new boolean[] {
                appState.lowVoltageAlarmEnabled, appState.lowVoltageProtectionEnabled, appState.overVoltageProtectionEnabled
        };

        currentValues = new float[] {
                appState.lowVoltageAlarmThreshold, appState.lowVoltageProtectionThreshold, appState.overVoltageProtectionThreshold
        };

        // Ranges per row: alarm 11 to 11.5 V, low protection 9.5 to 11 V, over protection 15 to 16
        // V.
        minValues = new float[] {
                11, 9.5f, 15
        };

        maxValues = new float[]{
                11.5f, 11, 16
        };

        refreshItems();
    }

    /**
     * Handler for a switch view carrying an Integer tag; it stores the state at that index and
     * rebuilds the list.
     */
    public void onSettingChange(View view) {
        Switch sw = (Switch)view;
        Integer index = (Integer)view.getTag();
        switchStates[index] = sw.isChecked();
        refreshItems();
    }
}
