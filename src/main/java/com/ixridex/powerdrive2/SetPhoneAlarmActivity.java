/*
 * Phone alarm settings list built from appState. Its rows, in order, are the vibration switch, the
 * sound switch, three tone choices, the power-on notification switch and a text row. Switch
 * changes are routed by the switch's tag index, and taps on tone rows pick a tone; both write
 * through appState setters. Leaving the screen stops any tone that is playing as a preview.
 */
package com.ixridex.powerdrive2;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import common.AlarmListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SetPhoneAlarmActivity extends BaseActivity {

    /**
     * Rebuilds the whole list and a new adapter on each call, so switches and checks show appState
     * at that moment. The row order is what the listeners rely on: 0 vibration, 1 sound, 2 to 4
     * tones 0 to 2, 5 notification.
     */
    private void refreshAlarmList() {
        ArrayList<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        Map<String, Object> item1 = new HashMap<String, Object>();
        item1.put("ItemTitle", "VIBRATION");
        item1.put("ItemSwitch", appState.vibrationEnabled);
        dataList.add(item1);
        Map<String, Object> item2 = new HashMap<String, Object>();
        item2.put("ItemTitle", "SOUND");
        item2.put("ItemSwitch", appState.soundEnabled);
        dataList.add(item2);
        Map<String, Object> item3 = new HashMap<String, Object>();
        item3.put("ItemTitle", "Tone1");
        item3.put("ItemChecked", (appState.toneIndex == 0));
        dataList.add(item3);
        Map<String, Object> item4 = new HashMap<String, Object>();
        item4.put("ItemTitle", "Tone2");
        item4.put("ItemChecked", (appState.toneIndex == 1));
        dataList.add(item4);
        Map<String, Object> item5 = new HashMap<String, Object>();
        item5.put("ItemTitle", "Tone3");
        item5.put("ItemChecked", (appState.toneIndex == 2));
        dataList.add(item5);
        Map<String, Object> item6 = new HashMap<String, Object>();
        item6.put("ItemTitle", "POWER ON NOTIFICATION");
        item6.put("ItemSwitch", appState.powerOnNotificationEnabled);
        dataList.add(item6);
        Map<String, Object> item7 = new HashMap<String, Object>();
        item7.put("ItemText", "Audible notification when inverter power up and is working correctly.");
        dataList.add(item7);

        AlarmListAdapter adapter = new AlarmListAdapter(this, dataList,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean value) {
                        // The tag is read as the row index in dataList; indexes other than 0, 1
                        // and 5 are ignored.
                        Integer index = (Integer)buttonView.getTag();

                        if (index == 0) {
                            appState.setVibrationEnabled(value);
                        } else if (index == 1) {
                            appState.setSoundEnabled(value);
                            // Turning sound off also stops the selected tone.
                            if (value == false)
                                appState.playTone(appState.toneIndex, false);
                        } else if (index == 5) {
                            appState.setPowerOnNotificationEnabled(value);
                        }
                    }
                });
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("PHONE ALARM");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // only the three tone rows (positions 2 to 4) are selectable
                if (position < 2 || position > 4)
                    return;
                // While sound is off, tone rows cannot be changed.
                if (appState.soundEnabled == false)
                    return;

                // Example: tapping position 3 while toneIndex is 0 stops tone 0, selects tone 1,
                // plays it and redraws; tapping the tone already selected does nothing.
                if (appState.toneIndex != position - 2) {
                    appState.playTone(appState.toneIndex, false);
                    appState.setToneIndex(position - 2);
                    appState.playTone(appState.toneIndex, true);

                    refreshAlarmList();
                }
            }
        });

        refreshAlarmList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the tone preview whenever the screen leaves the foreground.
        appState.playTone(appState.toneIndex, false);
    }
}
