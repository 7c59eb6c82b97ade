/*
 * Starts battery and alternator tests on the device and shows their outcome. Both button handlers
 * pass a test number to startTest, which records the tapped button and asks appState to begin,
 * unless testState is already above zero. The result listener installed in onCreate posts its work
 * to the UI thread, shows a message or dialog there, and resets the recorded button's text.
 */
package com.ixridex.powerdrive2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import core.AppState;

public class TestingActivity extends BaseActivity {

    /**
     * The button whose text shows the latest result or error code. startTest sets it, and onCreate
     * sets it from testState.
     */
    private Button resultButton;

    private void startTest(int item, Button button){

        // When testState is above zero, a new tap is ignored and the recorded button stays the
        // same.
        if (appState.testState > 0) {
            return;
        }
        resultButton = button;
        appState.startTest(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleView.setText("Testing");
        inflateContent(R.layout.activity_testing);

        // When the screen is created while testState is set, it picks the button whose text is
        // restored: 1 selects result_button_1 and 2 selects result_button_2. Any other value
        // leaves resultButton unset, and no text is restored.
        int testItem = appState.testState;
        if (testItem == 1) {
            resultButton = findViewById(R.id.result_button_1);
        } else if (testItem == 2) {
            resultButton = findViewById(R.id.result_button_2);
        }

        if (resultButton != null) {
            resultButton.setText(""+appState.lastTestValue);
        }

        appState.testListener = new AppState.TestResultListener() {
            @Override
            public void onTestResult(int err, final String result) {
                Log.d("PowerDrive", "c:" + err + " result:" + result);

                TestingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This text goes back on the button after a result or a not-completed
                        // report; only a non-zero error code replaces it.
                        String buttonText = "Begin test";
                        if (result == null) {
                            // For example, a null result with err 3 shows "3" on the button.
                            if (err != 0) buttonText = "" + err;
                            else {
                                Log.d("PowerDrive", "test not completed");
                                // The help dialog appears only when helpEnabled is set; the button
                                // text is reset either way.
                                if (appState.helpEnabled)
                                    new AlertDialog.Builder(currentActivity).setMessage("Test not completed").setNeutralButton("Help", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            new AlertDialog.Builder(currentActivity).setMessage("1. Please go back to test again.\n2. If after re-test and still shows \"Test not completed\", please be sure that where you stand is with 20 feet from the control panel and test again.\n3. If after step 2 and still shows \"Test not completed\" please contact the technical service staff of the local distributor.").setPositiveButton("OK", null).create().show();
                                        }
                                    }).create().show();
                            }
                        } else {
                            // Result words map to a message level ignoring case: fair gives 1, bad
                            // gives 2, and any other text, such as "Good", gives 0.
                            int level = 0;
                            if (result.equalsIgnoreCase("fair")) {
                                level = 1;
                            } else if (result.equalsIgnoreCase("bad")) {
                                level = 2;
                            }
                            BaseActivity.showMessage("Test result:", result, level);
                        }
                        TestingActivity.this.resultButton.setText(buttonText);
                    }
                });

            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    public void startAlternatorTest(View view) {
        // The alternator button starts item 1 and the battery button starts item 0.
        startTest(1, (Button)view);
    }

    public void startBatteryTest(View view) {
        startTest(0, (Button)view);
    }

}
