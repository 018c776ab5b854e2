/*
 * Routes every button on the login screen through one listener. The action number, fixed at
 * construction, picks the behavior: account deletion, update controls, quitting, language choice,
 * registration, switching between the login and register panels, password visibility, the remember
 * toggle, guest login, normal login, and by default the privacy page. Most branches read or change
 * fields of the shared LoginActivity. The login and guest flags it holds are set before work
 * starts, so later taps return early.
 */
package com.dorvania.client;

import android.app.AlertDialog;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;

import com.google.android.play.core.appupdate.AppUpdateManager;

import java.util.ArrayList;

public final class LoginClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final int action;

    public LoginClickListener(LoginActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        final LoginActivity activity = this.activity;
        switch (this.action) {
            case 0:
                // Only enabled servers are listed, and picks keeps their real indices so the next
                // dialog can map a tapped row back to its server.
                ArrayList<Integer> picks = new ArrayList<>();
                for (int i = 0; i < LoginActivity.SERVER_COUNT; i++) {
                    if (activity.isServerEnabled(i)) {
                        picks.add(i);
                    }
                }
                String[] sl = new String[picks.size()];
                for (int k = 0; k < sl.length; k++) {
                    sl[k] = LoginActivity.SERVER_NAMES[picks.get(k)];
                }
                new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).setTitle(ClientUtils.translate("Delete account on which server?")).setItems(sl, new DeleteAccountDialogListener(activity, picks)).setNegativeButton(ClientUtils.translate("Cancel"), null).show();
                return;
            case 1:
                LoginActivity.launchUpdateFlow(activity);
                return;
            case 2:
                // Tries to finish an update that is already downloaded. If there is no update
                // manager or completeUpdate throws, it asks for the update again.
                AppUpdateManager appUpdateManager = activity.appUpdateManager;
                if (appUpdateManager != null) {
                    try {
                        appUpdateManager.completeUpdate();
                        return;
                    } catch (Throwable completeError) {
                    }
                }
                LoginActivity.requestAppUpdate(activity);
                return;
            case 3:
                // Closes this activity together with the activities below it in the same task.
                activity.finishAffinity();
                return;
            case 4:
                // immediateUpdate is set before requestAppUpdate runs, so that call can read it.
                activity.immediateUpdate = true;
                LoginActivity.requestAppUpdate(activity);
                return;
            case 5:
                // Find the language setting among the settings entries.
                int languageIdx = -1;
                // Scans the first 29 settings entries for the envKey RAN_LANG. If none matches,
                // languageIdx stays -1 and no dialog is shown.
                SettingEntry[] languageEntries = ClientUtils.settings;
                for (int i2 = 0; i2 < 29; i2++) {
                    if ("RAN_LANG".equals(languageEntries[i2].envKey)) {
                        languageIdx = i2;
                        break;
                    }
                }
                if (languageIdx >= 0) {
                    // The entry's labels are the shown choices, and the pick listener gets the
                    // same array plus the entry index to resolve a tapped row.
                    String[] languageNames = languageEntries[languageIdx].labels;
                    new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).setTitle(ClientUtils.translate("Language")).setItems(languageNames, new LanguagePickListener(activity, languageIdx, languageNames)).setNegativeButton(ClientUtils.translate("Cancel"), null).show();
                    return;
                }
                return;
            case 6:
                // While a registration is running, this action does nothing.
                if (!activity.registerInProgress) {
                    // The register fields are read by position: 0 is the username, 2 and 3 the
                    // password and its repeat, 4 and 5 the PIN and its repeat, and 6 and 7 the
                    // security key and its repeat. Field 1 is only checked for being empty.
                    String ru = activity.fieldText(0);
                    String re = activity.fieldText(1);
                    String rp = activity.fieldText(2);
                    String rpr = activity.fieldText(3);
                    String rpin = activity.fieldText(4);
                    String rpinr = activity.fieldText(5);
                    String rsec = activity.fieldText(6);
                    String rsecr = activity.fieldText(7);
                    // The checks stop at the first failure and show it as an error. For example,
                    // key 12345 fails the exact-6-digits rule before the easy-key check is
                    // reached.
                    if (ru.isEmpty() || re.isEmpty() || rp.isEmpty() || rpr.isEmpty() || rpin.isEmpty() || rpinr.isEmpty() || rsec.isEmpty() || rsecr.isEmpty()) {
                        activity.showMessage(ClientUtils.translate("Please fill in all fields."), true);
                        return;
                    }
                    if (!rp.equals(rpr)) {
                        activity.showMessage(ClientUtils.translate("Passwords do not match."), true);
                        return;
                    }
                    if (!rpin.equals(rpinr)) {
                        activity.showMessage(ClientUtils.translate("Pincodes do not match."), true);
                        return;
                    }
                    if (rpin.length() < 5) {
                        activity.showMessage(ClientUtils.translate("Pincode must be at least 5 characters."), true);
                        return;
                    }
                    if (!rsec.equals(rsecr)) {
                        activity.showMessage(ClientUtils.translate("Security keys do not match."), true);
                        return;
                    } else if (!rsec.matches("[0-9]{6}")) {
                        activity.showMessage(ClientUtils.translate("Security key must be exactly 6 digits."), true);
                        return;
                    } else if (rsec.equals("123456") || rsec.equals("654321")) {
                        activity.showMessage(ClientUtils.translate("Security key is too easy. Please choose another."), true);
                        return;
                    } else {
                        // The busy state and progress message are set on both paths.
                        activity.setRegisterBusy(true);
                        activity.showMessage(ClientUtils.translate("Creating account..."), false);
                        // Without a token yet, ask the web view for one first.
                        if (activity.pendingToken == null || activity.pendingToken.isEmpty()) {
                            // The script's result is not used here. This branch returns without
                            // submitting, so submission has to follow once a token arrives.
                            activity.webView.evaluateJavascript("getToken()", null);
                            return;
                        } else {
                            activity.submitRegistration();
                            return;
                        }
                    }
                } else {
                    return;
                }
            case 7:
                LoginActivity.openRegistration(activity);
                return;
            case 8:
                // The register panel may be null. The login panel is hidden either way, and focus
                // then moves to the register fields.
                if (activity.registerPanel != null) {
                    activity.prepareRegisterPanel();
                    activity.registerPanel.setVisibility(View.VISIBLE);
                }
                activity.loginPanel.setVisibility(View.GONE);
                activity.focusRegisterFields();
                return;
            case 9:
                // Hides the register panel if it exists and shows the login panel again.
                if (activity.registerPanel != null) {
                    activity.registerPanel.setVisibility(View.GONE);
                }
                activity.loginPanel.setVisibility(View.VISIBLE);
                return;
            case 10:
                // Flips the visibility flag and swaps the transformation method. The cursor
                // selection is saved first and restored afterward, clamped to the text length, and
                // it is skipped when either end is negative.
                boolean show = !activity.passwordVisible;
                activity.passwordVisible = show;
                int selStart = activity.passwordField.getSelectionStart();
                int selEnd = activity.passwordField.getSelectionEnd();
                activity.passwordField.setTransformationMethod(show ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                int len = activity.passwordField.length();
                if (selStart >= 0 && selEnd >= 0) {
                    activity.passwordField.setSelection(Math.min(selStart, len), Math.min(selEnd, len));
                }
                activity.updatePasswordToggle();
                return;
            case 11:
                // Toggles the remember flag and redraws the checkbox from it.
                activity.rememberChecked = !activity.rememberChecked;
                activity.refreshRememberCheckbox();
                return;
            case 12:
                // A saved account is used at once. Otherwise guestPending is set and the button
                // dimmed before scheduling, so later taps return early.
                if (!activity.guestPending) {
                    if (activity.hasSavedAccount()) {
                        activity.useSavedAccount();
                        return;
                    }
                    activity.guestPending = true;
                    activity.guestButton.setAlpha(0.5f);
                    // The same UiAction instance is handed to runWhenIdle and also posted to run
                    // after 2000 ms on the guest button.
                    Runnable guestLogin = new UiAction(0, activity);
                    activity.runWhenIdle(guestLogin);
                    activity.guestButton.postDelayed(guestLogin, 2000);
                    return;
                }
                return;
            case 13:
                // Taps are ignored while a login is running. A required update blocks login with
                // an error instead.
                if (!activity.loginInProgress) {
                    if (activity.updateRequired) {
                        activity.showLoginError(ClientUtils.translate("Update required to play"));
                        return;
                    }
                    // The username is trimmed, but the password is used exactly as typed.
                    String username = activity.usernameField.getText().toString().trim();
                    String password = activity.passwordField.getText().toString();
                    if (username.isEmpty() || password.isEmpty()) {
                        activity.showLoginError(ClientUtils.translate("Enter username and password."));
                        return;
                    }
                    // The flag is set and the button dimmed before the thread starts, and the
                    // error line is cleared with null.
                    activity.loginInProgress = true;
                    activity.loginButton.setAlpha(0.5f);
                    activity.showLoginError(null);
                    new Thread(new com.android.billingclient.api.LoginTask(activity, username, password, 4), "gameclient-login").start();
                    return;
                }
                return;
            default:
                // Any other action number opens the privacy policy page.
                activity.openUrl("https://gameclient.example/legal/privacy.html");
                return;
        }
    }
}
