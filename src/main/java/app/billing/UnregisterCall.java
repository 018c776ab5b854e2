/*
 * ApiCall with id 4 that removes the listener stored under a null key from a client record and
 * completes its TaskSource with Boolean.FALSE. Failures go to the same TaskSource: remote errors
 * become a status-based exception, and a dead binder is both reported and rethrown.
 */
package app.billing;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import connection.Feature;
import tasks.TaskSource;

public final class UnregisterCall extends ApiCall {
    public final TaskSource callback;

    public UnregisterCall(TaskSource taskSource) {
        super(4);
        this.callback = taskSource;
    }

    @Override
    public final boolean needsFeatures(ClientRecord record) {
        // A non-null entry under the null key throws ClassCastException; otherwise the call needs
        // no features.
        if (record.listeners.get(null) != null) {
            throw new ClassCastException();
        }
        return false;
    }

    @Override
    public final Feature[] getFeatures(ClientRecord record) {
        if (record.listeners.get(null) != null) {
            throw new ClassCastException();
        }
        return null;
    }

    @Override
    public final void setFailure(Status status) {
        com.google.android.gms.common.api.b result = new com.google.android.gms.common.api.b(status);
        this.callback.setException(result);
    }

    @Override
    public final void setException(RuntimeException runtimeException) {
        this.callback.setException(runtimeException);
    }

    @Override
    public final void runOnClient(ClientRecord record) throws DeadObjectException {
        try {
            removeClient(record);
        } catch (DeadObjectException e) {
            setFailure(ApiCall.fromRemoteException(e));
            throw e;
        } catch (RemoteException e) {
            setFailure(ApiCall.fromRemoteException(e));
        } catch (RuntimeException e) {
            this.callback.setException(e);
        }
    }

    public final void removeClient(ClientRecord record) throws RemoteException {
        // remove returns the removed value; a non-null value throws before the result is set, so
        // only an absent or null entry completes the task with false.
        if (record.listeners.remove(null) != null) {
            throw new ClassCastException();
        }
        this.callback.setResult(Boolean.FALSE);
    }

    @Override
    public final void storeResult(ProductQueryResult billingResult, boolean value) {
    }
}
