/*
 * Turn-off timer screen with one row: a switch for appState.timerEnabled and a seek bar for the
 * hours from 0 to 24 in half-hour steps. The arrays titles, switchStates, currentValues, minValues
 * and maxValues run in parallel, one entry per row. refreshItems turns them into item maps for a
 * ParamListAdapter whose listener writes back by the widget's tag. onApply sends the hours from a
 * background thread, retrying while appState.pendingCommand stays set.
 */
package com.ixridex.powerdrive2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SetTurnOffActivity extends BaseActivity {

    private String titles[];
    private boolean switchStates[];
    private float currentValues[];
    private float minValues[];
    private float maxValues[];
    /**
     * Static reference to the most recently created instance, set in onCreate.
     */
    public static Activity instance;
    /**
     * Stops onApply from starting a second sender thread while one is still running; the thread
     * clears it when done.
     */
    boolean applying = false;
    /**
     * Kept so the progress listener updates the "Cur" entry of the same map the adapter was given.
     */
    ArrayList itemList = null;

    private void refreshItems() {
        itemList = new ArrayList();

        for (int i = 0 ; i < titles.length ; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("ItemTitle", titles[i]);
            item.put("ItemSwitch", switchStates[i]);
            item.put("Cur", currentValues[i]);
            item.put("Min", minValues[i]);
            item.put("Max", maxValues[i]);
            item.put("Unit", "hr");
            itemList.add(item);
        }

        ParamListAdapter adapter = new ParamListAdapter(this, itemList,
                new ParamListAdapter.ParamListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                        Integer index = (Integer)buttonView.getTag();
                        // The switch updates both the local state and appState.timerEnabled at
                        // once.
                        switchStates[index] = value;
                        appState.timerEnabled = value;
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                        Integer index = (Integer)seekBar.getTag();
                        // each seek bar step is half an hour
                        float fValue = minValues[index] + value / 2;
                        if (value % 2 == 1) {
                            fValue += 0.5;
                        }
                        currentValues[index] = fValue;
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

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to three sends, 3 s apart. "Setting completed" is shown after the first wait,
                // before pendingCommand is checked, and the loop ends early once pendingCommand is
                // null.
                for (int i = 0; i < 3; i++) {
                    // Copies the chosen hours into appState before every send.
                    appState.timerHours = currentValues[0];
                    appState.sendTimer(true);

                    try {
                        Thread.sleep(3000);
                    } catch (Exception ignored) {

                    }

                    if (i == 0) SetTurnOffActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            showMessage(null, "Setting completed", 0);
                        }
                    });
                    if (appState.pendingCommand == null)
                        break;
                }
                applying = false;
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        titleView.setText("TURN OFF TIMER");
        titleView.setTextSize(22);

        // A single row, so index 0 is the only tag value used.
        titles = new String[] {
                "TIMER OFF",
        };

        switchStates = new boolean[] {
                appState.timerEnabled
        };

        currentValues = new float[] {
                appState.timerHours,
        };

        minValues = new float[] {
                0,
        };

        maxValues = new float[]{
                24,
        };

        refreshItems();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.currentActivity = this;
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
