/*
 * Holds one sign-in attempt's state and forwards its outcome to the matching client record in
 * ApiManager. Fields are typed Object because the two constructors fill them differently: one with
 * the manager, API client and key, the other with a context, billing object and query result.
 * signedIn starts false and is set by DispatchTask case 0 on success.
 */
package app.billing;

import android.content.Context;

import com.dorvania.client.RanBilling;

import connection.ConnectionStatus;
import internal.Checks;

public final class SignInHelper {
    public final Object client;
    public final Object callbacks;
    public final Object fallbackCallbacks;
    public boolean signedIn;
    public final Object apiClient;
    public final Object key;

    public SignInHelper(ApiManager manager, com.google.android.gms.common.api.a apiClient, ApiKey key) {
        this.client = manager;
        this.callbacks = null;
        this.fallbackCallbacks = null;
        this.signedIn = false;
        this.apiClient = apiClient;
        this.key = key;
    }

    /**
     * Posts rather than handling inline, so DispatchTask case 0 runs on the manager's handler
     * thread.
     */
    public void postConnectionResult(ConnectionStatus status) {
        ((ApiManager) this.client).handler.post(new DispatchTask(0, this, status));
    }

    public void onSignInFailed(ConnectionStatus status) {
        // Does nothing if the record for this key is gone; otherwise calls checkHandler with the
        // manager's handler, sends the failure text through j, then fails the record with the
        // status.
        ClientRecord record = (ClientRecord) ((ApiManager) this.client).clients.get((ApiKey) this.key);
        if (record != null) {
            Checks.checkHandler(record.manager.handler);
            com.google.android.gms.common.api.a recordClient = record.client;
            recordClient.j("onSignInFailed for " + recordClient.getClass().getName() + " with " + status);
            record.handleFailure(status, null);
        }
    }

    public SignInHelper(Context context, RanBilling ranBilling, ProductQueryResult productQueryResult) {
        this.apiClient = context;
        this.key = ranBilling;
        this.callbacks = productQueryResult;
        this.fallbackCallbacks = new com.android.billingclient.api.p_2(this, true);
        this.client = new com.android.billingclient.api.p_2(this, false);
    }
}
