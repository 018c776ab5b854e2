/*
 * Base for calls run against a client record. Subclasses report the features a call needs, run it
 * on the record's client, and send failures, exceptions or stored results back to their caller.
 * featureId is fixed by each subclass's constructor.
 */
package app.billing;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import connection.Feature;

public abstract class ApiCall {
    public final int featureId;

    public abstract Feature[] getFeatures(ClientRecord record);

    public abstract boolean needsFeatures(ClientRecord record);

    public abstract void runOnClient(ClientRecord record) throws DeadObjectException;

    public abstract void setException(RuntimeException runtimeException);

    public abstract void setFailure(Status status);

    public abstract void storeResult(ProductQueryResult result, boolean value);

    public ApiCall(int i) {
        this.featureId = i;
    }

    /**
     * Builds a Status with code 19 and a message of the exception's simple class name and
     * localized message. A missing message gives text such as "RemoteException: null".
     */
    public static Status fromRemoteException(RemoteException remoteException) {
        String message = remoteException.getClass().getSimpleName() + ": " + remoteException.getLocalizedMessage();
        return new Status(19, message, null, null);
    }
}
