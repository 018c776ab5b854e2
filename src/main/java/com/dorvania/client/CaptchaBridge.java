package com.dorvania.client;

import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * JS bridge for the login/register captcha page; hands each callback from the JS thread to the UI thread.
 */
public final class CaptchaBridge {
    public final LoginActivity activity;

    public CaptchaBridge(LoginActivity activity) { this.activity = activity; }

    /**
     * JavascriptInterface calls arrive off the UI thread, so both the token and its form field
     * name are handed on before touching the activity. Only the token length is logged, never the
     * token.
     */
    public final void submitToken(final String token, final String fieldName) {
        Log.i("dorvania", "[reg] captcha token via " + fieldName + " (" + (token == null ? 0 : token.length()) + " chars)");
        activity.runOnUiThread(new com.android.billingclient.api.LoginTask(this, token, fieldName, 5));
    }

    /** Cloudflare Turnstile token. */
    @JavascriptInterface public void token(String token) { submitToken(token, "cf-turnstile-response"); }

    /** Fallback: reCAPTCHA token, sent after Turnstile failed. */
    @JavascriptInterface public void gtoken(String token) {
        Log.w("dorvania", "[reg] turnstile failed, using the reCAPTCHA fallback");
        submitToken(token, "g-recaptcha-response");
    }

    /**
     * An error carries no token; the message is only logged before the UI task runs.
     */
    @JavascriptInterface public void error(String msg) {
        Log.w("dorvania", "[reg] captcha error: " + msg);
        activity.runOnUiThread(new UiAction(2, this));
    }
}
