/*
 * Cable selection screen: a picker offers lengths from 1 to 10 ft. onCalculate reads the gauge for
 * the chosen length from appState.cableGauges under the current device name and shows it in a
 * message. The picker values are indices 0 to 9, which index both the labels and the gauge array.
 */
package com.ixridex.powerdrive2;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

public class SetCableActivity extends BaseActivity {

    NumberPicker cableLengthPicker;

    /**
     * Does nothing without a device name or a gauge array for it, or when the chosen index is past
     * the array's end. Example: the picker at index 2 ("3 ft") shows gauges[2].
     */
    public void onCalculate(View view) {
        Log.e("main1","666");
        if (appState.deviceName != null) {
            String gauges [] = appState.cableGauges.get(appState.deviceName);
            int lengthIndex = cableLengthPicker.getValue();

            if (gauges == null || lengthIndex >= gauges.length)
                return;
            if( lengthIndex < gauges.length){
                Log.e("main1","555");
            BaseActivity.showMessage(null, "We suggest you to choose a " + gauges[lengthIndex]
                    + " gauge connection cable to satisfy the usage.", 0);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContent(R.layout.activity_set_cable);
        titleView.setText("CABLE SELECTION");

        cableLengthPicker = this.findViewById(R.id.cable_length_picker);

        // Index i is labelled (i + 1) ft, so 0 shows "1 ft" and 9 shows "10 ft".
        String dataList [] = new String[10];
        for (int i = 0 ; i < 10 ; i++) {
            dataList[i] = (i + 1) + " ft";
        }

        cableLengthPicker.setMaxValue(9);
        cableLengthPicker.setMinValue(0);
        cableLengthPicker.setWrapSelectorWheel(false);
        cableLengthPicker.setDisplayedValues(dataList);
        cableLengthPicker.setFocusable(false);
        // Starts at index 2, the 3 ft entry.
        cableLengthPicker.setValue(2);

        // Disables every child of the picker; for EditText children it also blocks typing and
        // focus, so a length can only be picked by scrolling. Non-EditText children throw
        // ClassCastException at the cast, and the empty catch skips them.
        int count = cableLengthPicker.getChildCount();
        for (int i = 0 ; i < count; i ++) {
            cableLengthPicker.getChildAt(i).setEnabled(false);
            try {
                EditText editText = (EditText)cableLengthPicker.getChildAt(i);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        ((EditText)v).setInputType(InputType.TYPE_NULL);
                    }
                });
                editText.setInputType(InputType.TYPE_NULL);
                editText.setFocusable(false);
            }catch (Exception e){

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseActivity.currentActivity = this;
    }
}
