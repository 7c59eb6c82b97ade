/*
 * Passcode change screen. onChangePassword checks that the old, new and confirm entries each have
 * four characters and that new equals confirm, then passes old and new to appState.changePasscode.
 * A background thread then polls appState.passcodeResult once a second for up to ten seconds while
 * a progress dialog shows. A result of "OK" in any case reports success, any other non-null result
 * reports a wrong existing passcode, and no result reports no response.
 */
package com.ixridex.powerdrive2;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class SetPasswordActivity extends BaseActivity {

    EditText oldPasscodeInput;
    EditText newPasscodeInput;
    EditText confirmPasscodeInput;

    public void onChangePassword(View view) {
        String oldPass = this.oldPasscodeInput.getText().toString();
        String newPass = this.newPasscodeInput.getText().toString();
        String confirmPass = this.confirmPasscodeInput.getText().toString();

        // Only the length is checked here; the fields are tested in the order old, new, confirm,
        // and the first failing one gets the error and focus.
        if (oldPass.length() != 4) {
            this.oldPasscodeInput.setError("Need 4 numbers");
            this.oldPasscodeInput.requestFocus();
            return;
        }

        if (newPass.length() != 4) {
            this.newPasscodeInput.setError("Need 4 numbers");
            this.newPasscodeInput.requestFocus();
            return;
        }

        if (confirmPass.length() != 4) {
            this.confirmPasscodeInput.setError("Need 4 numbers");
            this.confirmPasscodeInput.requestFocus();
            return;
        }

        if (!newPass.equals(confirmPass)) {
            this.confirmPasscodeInput.setError("The new passcode are not match");
            this.confirmPasscodeInput.requestFocus();
            return;
        }

        appState.changePasscode(oldPass, newPass);

        final ProgressDialog progressdialog = ProgressDialog.show(this, null, "Resting passcode");

        // The wait runs off the UI thread so the dialog can show; dialog and messages are handled
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                // Sleeps before each check, so the first read comes after 1 s and the last after
                // about 10 s.
                for (int i = 0; i < 10; i ++) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    // The first non-null result ends polling and decides the message.
                    if (appState.passcodeResult != null) {
                        success = true;

                        SetPasswordActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                progressdialog.dismiss();
                                if (appState.passcodeResult.equalsIgnoreCase("OK")) {
                                    showMessage(null, "The passcode been reset successfully.", 0);
                                }
                                else
                                    showMessage(null, "The exist passcode you key in is incorrect, please re-key in again.", 2);
                            }
                        });
                        break;
                    }
                }
                // Reached only when all ten checks saw a null result.
                if (success == false)
                    SetPasswordActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressdialog.dismiss();
                            SetPasswordActivity.this.showToastMessage("No response, please try again later.");
                        }
                    });
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContent(R.layout.activity_set_password);
        titleView.setText("RESET THE PASSCODE");
        oldPasscodeInput = this.findViewById(R.id.old_passcode_input);
        newPasscodeInput = this.findViewById(R.id.new_passcode_input);
        confirmPasscodeInput = this.findViewById(R.id.confirm_passcode_input);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
