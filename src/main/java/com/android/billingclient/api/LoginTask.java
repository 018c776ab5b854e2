/*
 * Does the login screen's background and callback work. Mode 4 builds a JSON body from the
 * username and password and posts it to the login endpoint of the server picked in LoginActivity.
 * It then reduces the reply to one error string, null on success, and posts that back to the UI
 * thread. Modes 3 and 5 only hand their two strings to the activity, as an alert or as the captcha
 * token for a waiting sign-up.
 */
package com.android.billingclient.api;

import android.util.Log;

import app.billing.DispatchTask;

import com.dorvania.client.BackgroundTask;
import com.dorvania.client.CaptchaBridge;
import com.dorvania.client.ClientUtils;
import com.dorvania.client.DownloadActivity;
import com.dorvania.client.LoginActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The login screen's own work, chosen by the mode: 3 shows the delete-account reply (owner is the
 * BackgroundTask, text the title, extra the message), 4 is the login request on its own thread (owner
 * is the LoginActivity, text the username, extra the password), 5 takes a captcha token on the UI
 * thread (owner is the CaptchaBridge, text the token, extra its form field name).
 */
public final class LoginTask implements Runnable {
    /**
     * Only 3 and 4 are matched; every other value, not just 5, runs the captcha branch.
     */
    public final int mode;
    public final String text;
    public final String extra;
    public final Object owner;

    /**
     * Stores the values unchanged; what text and extra mean depends on mode, and the work starts
     * only when run() is called.
     */
    public LoginTask(Object owner, String text, String extra, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 3: {
                // The owner must be a BackgroundTask whose own owner is the LoginActivity,
                // otherwise the casts throw ClassCastException.
                LoginActivity activity = (LoginActivity) ((BackgroundTask) this.owner).owner;
                activity.showAlert(this.text, this.extra);
                break;
            }
            case 4: {
                LoginActivity activity = (LoginActivity) this.owner;
                String error;
                try {
                    JSONObject request = new JSONObject();
                    request.put("username", this.text);
                    request.put("password", this.extra);
                    // selectedServer indexes SERVER_IDS; LoginActivity clamps it to 0..2 when it
                    // reads it from the preferences.
                    String host = LoginActivity.SERVER_IDS[activity.selectedServer];
                    HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + ".service-host.example/api/login").openConnection();
                    // A connect timeout after 15 s or a read timeout after 30 s throws, and the
                    // catch below turns it into the unreachable-server message.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(request.toString().getBytes(StandardCharsets.UTF_8));
                    outputStream.close();
                    int responseCode = connection.getResponseCode();
                    // Codes of 400 and above read the error stream, so a JSON message from a
                    // failed request is still parsed; a null stream gives an empty body.
                    InputStream responseStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    String body = responseStream != null ? new String(DownloadActivity.readBytes(responseStream), StandardCharsets.UTF_8) : "";
                    connection.disconnect();
                    JSONObject reply = null;
                    try {
                        // A body that is not JSON leaves reply null, and then only the HTTP code
                        // decides the error.
                        reply = new JSONObject(body);
                    } catch (Throwable ignored) {
                    }
                    String serverMessage = reply != null ? reply.optString("message", "") : "";
                    // Success needs all three: HTTP 200, a parsed reply and status 1. For example,
                    // 200 with status 0 and message "Banned" gives the translated "Banned", while
                    // 200 with status 0 and no message falls to "Login failed (HTTP 200)".
                    if (responseCode == 200 && reply != null && reply.optInt("status", 0) == 1) {
                        // The offset lets the game use the server's clock; a reply without it gives none.
                        JSONObject data = reply.optJSONObject("data");
                        // Example: server_time 5000 while the device clock reads 3000 gives an
                        // offset of 2000 ms.
                        LoginActivity.clockOffset = data != null && data.has("server_time")
                                ? data.optLong("server_time") - System.currentTimeMillis() : 0;
                        error = null;
                    } else if (responseCode == 401 || responseCode == 403) {
                        error = ClientUtils.translate("Invalid credentials.");
                    } else if (responseCode == 200 && !serverMessage.isEmpty()) {
                        error = ClientUtils.translate(serverMessage);
                    } else {
                        // For example, HTTP 500 becomes "Login failed (HTTP 500)".
                        error = ClientUtils.format("Login failed (HTTP %d)", Integer.valueOf(responseCode));
                    }
                    Log.i("dorvania", "[login] " + host + ": HTTP " + responseCode + (error == null ? " ok" : ""));
                } catch (Throwable e) {
                    Log.w("dorvania", "[login] " + e);
                    error = ClientUtils.translate("Could not reach the login server.");
                }
                // Hands the error, null on success, to DispatchTask kind 10 on the UI thread,
                // since this branch runs off it.
                activity.runOnUiThread(new DispatchTask(10, this, error));
                break;
            }
            default: {
                // A registration that waited for the token is sent now.
                LoginActivity activity = ((CaptchaBridge) this.owner).activity;
                // Both values are stored before the check, so submitRegistration reads the new
                // token and its field name.
                activity.pendingToken = this.text;
                activity.tokenField = this.extra;
                // With no sign-up in progress the token is only kept.
                if (activity.registerInProgress) {
                    activity.submitRegistration();
                }
                break;
            }
        }
    }
}
