/*
 * Runs one of two UI jobs, chosen by the constructor that built it. Mode 0 shows the chat action
 * menu for a tapped name on the game screen. Mode 1 reports a registration result on the login
 * screen. The fields are shared between modes: title holds the menu title or the result detail,
 * and flag chooses Unblock over Block or marks success.
 */
package com.dorvania.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public final class UiTask implements Runnable {
    public final Object context;
    public final String title;
    public final boolean flag;
    public final int mode;

    public UiTask(GameActivity activity, String title, boolean highlight) {
        this.mode = 0;
        this.context = activity;
        this.title = title;
        this.flag = highlight;
    }

    public UiTask(LoginCallback callback, boolean flag, String detail) {
        this.mode = 1;
        this.context = callback;
        this.flag = flag;
        this.title = detail;
    }

    @Override
    public void run() {
        boolean flag = this.flag;
        String title = this.title;
        Object obj = this.context;
        switch (this.mode) {
            case 0:
                Activity activity = (GameActivity) obj;
                // Nothing is shown once the game screen is finishing, and a failure to build or
                // show the dialog is only logged.
                if (!activity.isFinishing()) {
                    try {
                        // The rows are Whisper, Block or Unblock, and Report, and
                        // ChatActionListener turns the row index into a one-based action.
                        new AlertDialog.Builder(activity).setTitle(title).setItems(new String[]{ClientUtils.translate("Whisper"), ClientUtils.translate(flag ? "Unblock" : "Block"), ClientUtils.translate("Report")}, new ChatActionListener()).setNegativeButton(ClientUtils.translate("Cancel"), null).show();
                        return;
                    } catch (Throwable dialogError) {
                        Log.w("gameclient", "[chat-tap] menu", dialogError);
                        return;
                    }
                }
                return;
            default:
                LoginCallback callback = (LoginCallback) obj;
                // The registration state is reset before either outcome: the busy flag is turned
                // off, the pending token is dropped, and the form is cleared.
                callback.activity.setRegisterBusy(false);
                callback.activity.pendingToken = null;
                callback.activity.clearRegistration();
                String message;
                if (flag) {
                    // A null or empty detail falls back to a translated default message. Otherwise
                    // the detail is shown as given.
                    if (title == null || title.isEmpty()) {
                        message = ClientUtils.translate("Account created! You can now log in.");
                    } else {
                        message = title;
                    }
                    callback.activity.showMessage(message, false);
                    callback.activity.usernameField.setText(callback.activity.registerFields[0].getText().toString());
                    // After 1600 ms, a UiAction built with this task runs on the root view.
                    callback.activity.rootView.postDelayed(new UiAction(1, this), 1600);
                    return;
                }
                if (title == null || title.isEmpty()) {
                    message = ClientUtils.translate("Registration failed. Please try again.");
                } else {
                    message = title;
                }
                // A failure is shown as an error message, and there is no delayed follow-up step.
                callback.activity.showMessage(message, true);
                return;
        }
    }
}
