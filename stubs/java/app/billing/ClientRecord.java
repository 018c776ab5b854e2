// Stand-in for Play services' GoogleApiManager client record: one API client, its registered
// listeners and its manager. No job reaches it.
package app.billing;

import java.util.HashMap;
import java.util.Map;

import connection.ConnectionStatus;

public final class ClientRecord {
    public ApiManager manager;
    public com.google.android.gms.common.api.a client;
    public final Map listeners = new HashMap();

    public void handleFailure(ConnectionStatus status, Object cause) {
    }
}
