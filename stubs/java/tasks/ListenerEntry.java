// Stand-in for Play services' listener entry: one listener of a task and the executor it runs on.
// app.billing.DispatchTask cases 1-3 deliver onComplete / onFailure / onSuccess from it.
package tasks;

import app.billing.DispatchTask;

public final class ListenerEntry implements QueuedListener {
    public final Object lock = new Object();
    public final MainExecutor executor;
    public final Object listener;

    public ListenerEntry(MainExecutor executor, Object listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void handle(Task task) {
        int taskId;
        if (this.listener instanceof CompleteListener) {
            taskId = 1;
        } else if (task.getException() != null) {
            if (!(this.listener instanceof FailureListener)) {
                return;
            }
            taskId = 2;
        } else {
            if (!(this.listener instanceof SuccessListener)) {
                return;
            }
            taskId = 3;
        }
        this.executor.execute(new DispatchTask(taskId, this, task));
    }
}
