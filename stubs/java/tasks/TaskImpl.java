// Stand-in for Play services' Task implementation: completes once, wakes TaskWaiter.await and
// hands each queued listener to app.billing.ServiceClient, the library's listener queue.
package tasks;

import app.billing.ServiceClient;

public final class TaskImpl extends Task {
    public final Object lock = new Object();
    public final ServiceClient listeners = new ServiceClient();
    public boolean complete;
    public Object result;
    public Exception exception;

    public void complete(Object result) {
        finish(result, null);
    }

    public void fail(Exception exception) {
        finish(null, exception);
    }

    private void finish(Object result, Exception exception) {
        synchronized (this.lock) {
            if (this.complete) {
                throw new IllegalStateException("Task is already complete");
            }
            this.complete = true;
            this.result = result;
            this.exception = exception;
            this.lock.notifyAll();
        }
        this.listeners.drain(this);
    }

    /** Hands the queued listeners the task if it is complete; otherwise they wait for it. */
    public void notifyListeners() {
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        this.listeners.drain(this);
    }

    @Override
    public Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    @Override
    public Object getResult() {
        synchronized (this.lock) {
            return this.result;
        }
    }

    @Override
    public Task addOnSuccessListener(SuccessListener listener) {
        this.listeners.enqueue(new ListenerEntry(TaskExecutors.main, listener));
        notifyListeners();
        return this;
    }
}
