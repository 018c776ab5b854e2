// Stand-in for Play services' ConnectionResult: an error code (0 = success).
package connection;

public final class ConnectionStatus {
    public final int errorCode;

    public ConnectionStatus(int errorCode, Object resolution, Object message) {
        this.errorCode = errorCode;
    }
}
