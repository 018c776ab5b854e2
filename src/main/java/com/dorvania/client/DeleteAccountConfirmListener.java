/*
 * Checks the delete-account form once it is confirmed. If a field is empty it shows an alert;
 * otherwise it starts the deletion on a background thread for the chosen server.
 */
package com.dorvania.client;

import android.content.DialogInterface;
import android.widget.EditText;

public final class DeleteAccountConfirmListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;
    public final EditText pinField;
    public final EditText passwordField;
    public final EditText usernameField;
    public final int serverIndex;

    public DeleteAccountConfirmListener(LoginActivity activity, int serverIndex, EditText usernameField, EditText passwordField, EditText pinField) {
        this.activity = activity;
        this.serverIndex = serverIndex;
        this.usernameField = usernameField;
        this.passwordField = passwordField;
        this.pinField = pinField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String du = this.usernameField.getText().toString().trim();
        String dp = this.passwordField.getText().toString();
        String dpin = this.pinField.getText().toString().trim();
        // The username and PIN are trimmed, but the password is checked as typed, so a password
        // made only of spaces counts as filled. Any empty field stops here and leaves the dialog's
        // work undone.
        if (du.isEmpty() || dp.isEmpty() || dpin.isEmpty()) {
            this.activity.showAlert(ClientUtils.translate("Delete Account"), ClientUtils.translate("Username, password and security PIN are all required."));
            return;
        }
        // The stored index is reduced modulo SERVER_COUNT before indexing, so it always falls
        // inside SERVER_IDS.
        String target = LoginActivity.SERVER_IDS[this.serverIndex % LoginActivity.SERVER_COUNT];
        // The network work runs off the main thread in BackgroundTask mode 0 on a thread named for
        // account deletion, and this click returns at once.
        new Thread(new BackgroundTask(this.activity, du, dp, dpin, target, 0), "ran-delete-account").start();
    }
}
