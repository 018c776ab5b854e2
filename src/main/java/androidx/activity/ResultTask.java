package androidx.activity;

import app.billing.DispatchTask;

import android.content.Intent;
import android.content.IntentSender;

import com.dorvania.client.LoginActivity;
import com.dorvania.client.VerifyPurchaseTask;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Runs one of three jobs chosen by kind: 0 reports a send failure, 1 fetches server status
 * off the UI thread, any other value reports a purchase verification.
 */
public final class ResultTask implements Runnable {
    public final int kind;

    public final Object target;
    public final int index;
    public final Serializable payload;

    public ResultTask(final Object target, final int index, final Serializable payload, final int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    /**
     * Always uses job 1, so the payload must be a URL string or null.
     */
    public ResultTask(final LoginActivity activity, final String url, final int index) {
        this.kind = 1;
        this.target = activity;
        this.payload = url;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // Result code 0 is Activity.RESULT_CANCELED; the exception travels in the extra.
                var intent = new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", (IntentSender.SendIntentException) this.payload);
                ((b) this.target).dispatchResult(this.index, 0, intent);
                break;
            }
            case 1: {
                final var activity = (LoginActivity) this.target;
                final String statusUrl = (String) this.payload;
                JSONObject jobj = null;

                if (statusUrl == null || statusUrl.isEmpty()) {
                    // Tries up to three hosts and stops at the first non-null result. For example,
                    // index 2 tries hosts 2, 0 and 1. A negative index gives a negative array index.
                    for (int i = 0; i < 3 && jobj == null; ++i) {
                        // Rotate the start index across the mirror hosts
                        String domain = LoginActivity.mirrorSubdomains[(this.index + i) % 3];

                        String url = "https://" + domain + ".mirror.example/api/server_status";

                        jobj = LoginActivity.fetchJson(activity, url);
                    }
                } else {
                    jobj = LoginActivity.fetchJson(activity, statusUrl);
                }

                // Send the result back to the UI thread; it is null if every attempt failed.
                activity.runOnUiThread(new DispatchTask(9, this, jobj));
                break;
            }
            default: {
                final var task = (VerifyPurchaseTask) this.target;
                task.billing.onVerified(task.purchase, this.index, (String) this.payload);
            }
        }
    }
}
