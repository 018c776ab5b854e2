/*
 * Reacts to a server picked from the delete-account list. It builds a confirmation dialog with
 * username, password and PIN fields and a warning naming that server. It then hands the fields and
 * the server index to the listener that performs the deletion.
 */
package com.dorvania.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

public final class DeleteAccountDialogListener implements DialogInterface.OnClickListener {
    public final LoginActivity activity;
    public final ArrayList<Integer> indices;

    public DeleteAccountDialogListener(LoginActivity activity, ArrayList<Integer> indices) {
        this.activity = activity;
        this.indices = indices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The tapped row is mapped back to the real server index through the list that built the
        // dialog. For example, with only servers 0 and 2 enabled, row 1 gives server 2.
        int server = this.indices.get(which);
        Object[] objArr = new Object[1];
        // The server name fills the single %s in the warning message and is reduced modulo
        // SERVER_COUNT like the index.
        objArr[0] = LoginActivity.SERVER_NAMES[server % LoginActivity.SERVER_COUNT];
        LoginActivity activity = this.activity;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // The padding is converted from dp to pixels by the activity, 20 at the sides, 8 at the
        // top and none at the bottom.
        box.setPadding(activity.dp(20.0f), activity.dp(8.0f), activity.dp(20.0f), 0);
        EditText du = new EditText(activity);
        du.setHint(ClientUtils.translate("Username"));
        du.setSingleLine(true);
        EditText dp = new EditText(activity);
        dp.setHint(ClientUtils.translate("Password"));
        dp.setSingleLine(true);
        // The password field masks its text, and the PIN field takes digits only and is also
        // masked.
        dp.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText dpin = new EditText(activity);
        dpin.setHint(ClientUtils.translate("Security PIN"));
        dpin.setSingleLine(true);
        dpin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The username is prefilled from the login screen, trimmed, so only the password and PIN
        // usually need typing.
        du.setText(activity.usernameField.getText().toString().trim());
        box.addView(du);
        box.addView(dp);
        box.addView(dpin);
        // The confirm listener reads the three fields only when Delete is pressed. Cancel passes
        // null, so the dialog just closes.
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).setTitle(ClientUtils.translate("Delete Account?")).setMessage(ClientUtils.format("This permanently deletes your account, characters and items on %s. It cannot be undone. Enter your username, password and security PIN to confirm.", objArr)).setView(box).setPositiveButton(ClientUtils.translate("Delete"), new DeleteAccountConfirmListener(activity, server, du, dp, dpin)).setNegativeButton(ClientUtils.translate("Cancel"), null).show();
    }
}
