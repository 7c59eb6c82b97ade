/*
 * Shows a three-row status list of battery voltage, output power and product temperature, each
 * with an icon chosen from its reading. buildStatusList reads appState, picks a drawable for each
 * reading's band and binds titles, texts and images through a SimpleAdapter. onCreate builds the
 * list once, registers a voltage listener that rebuilds it on each new reading, and opens the
 * voltage chart from the first row. onDestroy removes that listener.
 */
package com.ixridex.powerdrive2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import core.AppState;

import java.util.ArrayList;
import java.util.HashMap;

public class StatusActivity extends BaseActivity {

    /**
     * Builds all three rows from scratch each time and swaps in a new adapter, so it runs in full
     * for every reading, not just for the one that changed.
     */
    private void buildStatusList() {
        int id;
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        id = R.drawable.battery_unknown;
        float voltage = appState.batteryVoltage;
        // Voltage bands are about 0.08 to 0.09 V wide between 12.0 and 12.6. For example, 12.30 is
        // not below 12.26 but is below 12.35, so it gets LEVEL_4. From 12.52 up, a full or
        // charging battery included, it gets LEVEL_7.
        if (voltage < 12) {
            id = R.drawable.battery_level_0;
        } else if (voltage < 12.09) {
            id = R.drawable.battery_level_1;
        } else if (voltage < 12.17) {
            id = R.drawable.battery_level_2;
        } else if (voltage < 12.26) {
            id = R.drawable.battery_level_3;
        } else if (voltage < 12.35) {
            id = R.drawable.battery_level_4;
        } else if (voltage < 12.43) {
            id = R.drawable.battery_level_5;
        } else if (voltage < 12.52) {
            id = R.drawable.battery_level_6;
        } else {
            id = R.drawable.battery_level_7;
        }

        HashMap<String, Object> item0 = new HashMap<String, Object>();
        item0.put("ItemTitle", "CAR BATTERY VOLTAGE");
        item0.put("ItemImage", id);
        // The text shows the raw float with a "v" suffix; for example, 12.4 becomes "12.4v".
        item0.put("ItemText", appState.batteryVoltage + "v");
        items.add(item0);


        // Power bands are 10 wide: below 20 gives level 0, each step of 10 up to 90 adds one
        // level, and 90 or more gives level 8. For example, 45 is not below 40 but is below 50, so
        // it gets level 3.
        float power = appState.outputPower;
        if (power < 20) {
            id = R.drawable.power_level_0;
        } else if (power < 30) {
            id = R.drawable.power_level_1;
        } else if (power < 40) {
            id = R.drawable.power_level_2;
        } else if (power < 50) {
            id = R.drawable.power_level_3;
        } else if (power < 60) {
            id = R.drawable.power_level_4;
        } else if (power < 70) {
            id = R.drawable.power_level_5;
        } else if (power < 80) {
            id = R.drawable.power_level_6;
        } else if (power < 90) {
            id = R.drawable.power_level_7;
        } else {
            id = R.drawable.power_level_8;
        }

        HashMap<String, Object> item1 = new HashMap<String, Object>();
        item1.put("ItemTitle", "OUTPUT POWER");
        item1.put("ItemImage", id);
        item1.put("ItemText", appState.outputPower + "%");
        items.add(item1);

        // Temperature has three bands: below 113 is low, above 122 is high, and 113 to 122
        // inclusive keeps temp_normal. For example, 118 stays normal.
        id = R.drawable.temp_normal;
        float tempF = appState.productTemp;
        if (tempF < 113) {
            id = R.drawable.temp_low;
        } else if (tempF > 122) {
            id = R.drawable.temp_high;
        }

        HashMap<String, Object> item2 = new HashMap<String, Object>();
        item2.put("ItemTitle", "PRODUCT TEMP");
        item2.put("ItemImage", id);
        // The temperature row shows only its icon; its text is left empty.
        item2.put("ItemText", "");
        items.add(item2);

        // SimpleAdapter pairs keys and view ids by position, so ItemTitle goes to item_title,
        // ItemText to item_text and ItemImage to item_image.
        SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.status_item, new String[]{"ItemTitle", "ItemText", "ItemImage"}, new int[]{R.id.item_title, R.id.item_text, R.id.item_image});
        listView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView.setText("Status");
        buildStatusList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // Only the battery voltage row, index 0, opens a detail screen, the voltage chart.
                if (index == 0) {
                    Intent intent = new Intent(StatusActivity.this, StatusVoltageActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Any of the three readings triggers a full rebuild of the list, until onDestroy.
        appState.setVoltageListener(new AppState.VoltageListener() {
            @Override
            public void onBatteryVoltage(float voltage) {
                buildStatusList();
            }

            @Override
            public void onOutputPower(float power) {
                buildStatusList();
            }

            @Override
            public void onProductTemp(float tempF) {
                buildStatusList();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on each resume so that this shared field points at this screen while it is in front.
        currentActivity = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener here stops new readings from rebuilding the list of a destroyed
        // screen.
        appState.setVoltageListener(null);
    }

}
