/*
 * Runs the registration request off the UI thread and hands its outcome back to the UI thread. run
 * posts the URL-encoded form as UTF-8 with a 15 s connect timeout and a 30 s read timeout. It
 * reads the body from the error stream for codes of 400 and up and parses that body as JSON. The
 * request counts as a success only for HTTP 200 with a status of 1. The reply's message is
 * translated, and any exception swaps in a translated network-error text; result is assigned
 * before the UiTask is created.
 */
package com.dorvania.client;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The registration request, run on its own thread: posts the form to the register endpoint and
 * hands the outcome to UiTask mode 1 on the UI thread. On success result is the LoginActivity,
 * which LoginActivity.deliver takes back to the login panel.
 */
public final class LoginCallback implements Runnable {
    public final LoginActivity activity;
    public final String url;
    public final String form;
    /**
     * Stays null unless the request succeeded.
     */
    public Object result;

    public LoginCallback(LoginActivity activity, String url, String form) {
        this.activity = activity;
        this.url = url;
        this.form = form;
    }

    @Override
    public final void run() {
        boolean ok = false;
        String message;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Accept", "application/json");
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(this.form.getBytes(StandardCharsets.UTF_8));
            outputStream.close();
            int responseCode = connection.getResponseCode();
            // For codes of 400 and up the body comes from the error stream, which can be null; a
            // null stream gives an empty body on the next line.
            InputStream responseStream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = responseStream != null ? new String(DownloadActivity.readBytes(responseStream), StandardCharsets.UTF_8) : "";
            connection.disconnect();
            JSONObject reply = null;
            // A body that is not a JSON object, including an empty one, leaves reply null, which
            // makes ok false and the message empty.
            try {
                reply = new JSONObject(body);
            } catch (Throwable ignored) {
            }
            // Example: HTTP 200 with {"status":1} succeeds, while HTTP 200 with status 0 or no
            // status fails, and so does any other code even with a valid reply.
            ok = responseCode == 200 && reply != null && reply.optInt("status", 0) == 1;
            // An empty message lets UiTask show its default text.
            message = reply != null ? ClientUtils.translate(reply.optString("message", "")) : "";
            Log.i("dorvania", "[reg] HTTP " + responseCode + (ok ? " ok" : ""));
        } catch (Throwable e) {
            Log.w("dorvania", "[reg] " + e);
            message = ClientUtils.translate("Network error. Please try again.");
        }
        if (ok) {
            this.result = this.activity;
        }
        // The task goes to the UI thread so it can touch views; it gets this callback, the outcome
        // and the message.
        this.activity.runOnUiThread(new UiTask(this, ok, message));
    }
}
