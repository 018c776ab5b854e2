/*
 * Plays two roles depending on the constructor. With no arguments it is a lock-guarded queue of
 * listeners drained by one caller at a time. With a CallWrapper and feature array it describes a
 * remote call whose request is sent one-way. busy marks a drain in progress in the first role and
 * auto-resolve in the second, and queue and lockOrFeatures change meaning the same way.
 */
package app.billing;

import android.os.DeadObjectException;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import connection.Feature;
import internal.Checks;
import internal.ParcelableRequest;
import service.RemoteClient;
import service.ServiceProxy;
import tasks.QueuedListener;
import tasks.Task;
import tasks.TaskSource;

import java.util.ArrayDeque;
import java.util.Objects;

public final class ServiceClient {
    /** Lock for the listener queue, or the features of a call. */
    public final Object lockOrFeatures;
    /**
     * Holds an ArrayDeque of listeners, created on first enqueue, or a CallWrapper in the call
     * role.
     */
    public Object queue;
    public boolean busy;

    public ServiceClient() {
        this.lockOrFeatures = new Object();
    }

    public void sendRequest(com.google.android.gms.common.api.a apiClient, TaskSource taskSource) throws RemoteException {
        // The request comes from the wrapper nested inside the CallWrapper in queue; a null inner
        // wrapper fails here, before any connection check.
        CallWrapper wrapper = (CallWrapper) ((CallWrapper) this.queue).target;
        Objects.requireNonNull(wrapper);
        com.google.android.gms.common.internal.a gmsClient = (RemoteClient) apiClient;
        IInterface service;
        // State checks and the service read happen under the client's lock, so they see one
        // consistent state: state 5 throws DeadObjectException, and any other unconnected state
        // throws IllegalStateException.
        synchronized (gmsClient.f) {
            if (gmsClient.m == 5) {
                throw new DeadObjectException();
            }
            if (!gmsClient.h()) {
                throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
            }
            IInterface connected = gmsClient.j;
            Checks.checkNotNullMessage(connected, "Client is connected but service is null");
            service = (IInterface) connected;
        }
        ServiceProxy proxy = (ServiceProxy) service;
        Parcel parcel = Parcel.obtain();
        // Parcel layout: interface token, then an int flag, 0 for no request, or 1 followed by the
        // request's own parcel data.
        parcel.writeInterfaceToken(proxy.descriptor);
        ParcelableRequest request = (ParcelableRequest) wrapper.target;
        if (request == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            request.writeToParcel(parcel, 0);
        }
        try {
            // one-way call
            proxy.remote.transact(1, parcel, null, 1);
        } finally {
            // Recycling in finally returns the parcel to the pool even if transact throws.
            parcel.recycle();
        }
        // The task completes with a null result right after the send, without waiting for a reply;
        // if transact throws, this line is skipped.
        taskSource.task.complete(null);
    }

    public void enqueue(QueuedListener listener) {
        synchronized (this.lockOrFeatures) {
            if (this.queue == null) {
                this.queue = new ArrayDeque<>();
            }
            ((ArrayDeque) this.queue).add(listener);
        }
    }

    /**
     * busy is set under the lock, so only one caller drains; later callers return at once.
     * Listeners run outside the lock, so other threads can enqueue meanwhile, and the current
     * drainer picks up anything added before the queue empties.
     */
    public void drain(Task task) {
        synchronized (this.lockOrFeatures) {
            if (this.queue == null || this.busy) {
                return;
            }
            this.busy = true;
        }
        while (true) {
            QueuedListener listener;
            synchronized (this.lockOrFeatures) {
                listener = (QueuedListener) ((ArrayDeque) this.queue).poll();
                // busy is cleared in the same locked step that sees the empty queue, so no enqueue
                // can slip in between the empty check and the reset.
                if (listener == null) {
                    this.busy = false;
                    return;
                }
            }
            listener.handle(task);
        }
    }

    public ServiceClient(CallWrapper wrapper, Feature[] features, boolean autoResolve) {
        this.queue = wrapper;
        this.lockOrFeatures = features;
        // busy is true only when a feature array is given and auto-resolve is requested;
        // RegisterCall rejects such clients.
        this.busy = features != null && autoResolve;
    }
}
