/*
 * Wraps one remote request as an ApiCall with id 2. It sends the request through a ServiceClient
 * and completes or fails a TaskSource. A dead binder is rethrown to the caller of runOnClient,
 * other remote errors become a status-based exception, and runtime errors are set directly on the
 * task. storeResult records the task in the caller's map and queues a main-executor listener on
 * it.
 */
package app.billing;

import android.os.DeadObjectException;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

import connection.Feature;
import connection.StatusMapper;
import tasks.ListenerEntry;
import tasks.MainExecutor;
import tasks.TaskExecutors;
import tasks.TaskImpl;
import tasks.TaskSource;

import java.util.Map;
import java.util.Objects;

public final class RegisterCall extends ApiCall {
    public final TaskSource resultCallback;
    public final ServiceClient serviceClient;
    public final StatusMapper key;

    public RegisterCall(ServiceClient serviceClient, TaskSource taskSource, StatusMapper statusMapper) {
        super(2);
        this.resultCallback = taskSource;
        this.serviceClient = serviceClient;
        this.key = statusMapper;
        // A ServiceClient whose busy flag is set is rejected, so for an accepted client
        // needsFeatures returns false unless busy changes later.
        if (serviceClient.busy) {
            throw new IllegalArgumentException("Best-effort write calls cannot pass methods that should auto-resolve missing features.");
        }
    }

    @Override
    public final boolean needsFeatures(ClientRecord record) {
        return this.serviceClient.busy;
    }

    @Override
    public final Feature[] getFeatures(ClientRecord record) {
        // Meaningful only for a ServiceClient built with a feature array, where lockOrFeatures
        // holds that array.
        return (Feature[]) this.serviceClient.lockOrFeatures;
    }

    @Override
    public final void setFailure(Status status) {
        com.google.android.gms.common.api.b connectionError;
        Objects.requireNonNull(this.key);
        // The exception type depends on whether the status's c field is set: h_2 when it is
        // non-null, b otherwise.
        if (status.c != null) {
            connectionError = new com.google.android.gms.common.api.h_2(status);
        } else {
            connectionError = new com.google.android.gms.common.api.b(status);
        }
        this.resultCallback.setException(connectionError);
    }

    @Override
    public final void setException(RuntimeException runtimeException) {
        this.resultCallback.setException(runtimeException);
    }

    @Override
    public final void runOnClient(ClientRecord record) throws DeadObjectException {
        TaskSource taskSource = this.resultCallback;
        try {
            this.serviceClient.sendRequest(record.client, taskSource);
        } catch (DeadObjectException e) {
            throw e;
        } catch (RemoteException e) {
            setFailure(ApiCall.fromRemoteException(e));
        } catch (RuntimeException e) {
            setException(e);
        }
    }

    @Override
    public final void storeResult(ProductQueryResult billingResult, boolean value) {
        ((Map) billingResult.target).put(this.resultCallback, Boolean.valueOf(value));
        ProductQueryResult result = new ProductQueryResult(0, billingResult, this.resultCallback);
        TaskImpl task = this.resultCallback.task;
        Objects.requireNonNull(task);
        MainExecutor executor = TaskExecutors.main;
        // The listener entry runs on the main executor; notifyListeners is called immediately
        // after it is enqueued.
        ListenerEntry entry = new ListenerEntry(executor, result);
        task.listeners.enqueue(entry);
        task.notifyListeners();
    }
}
