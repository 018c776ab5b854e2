/*
 * Pairs a non-null connection status with an integer error code; the null check runs before either
 * field is stored.
 */
package app.billing;

import connection.ConnectionStatus;
import internal.Checks;

public final class ConnectionError {

    public final ConnectionStatus connectionResult;

    public final int errorCode;

    public ConnectionError(ConnectionStatus connectionStatus, int i) {
        Checks.checkNotNull(connectionStatus);
        this.connectionResult = connectionStatus;
        this.errorCode = i;
    }
}
