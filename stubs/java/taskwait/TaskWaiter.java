// Stand-in for Play services' Tasks.await: blocks until the task completes (at most 30 s), then
// returns its result or throws its failure.
package taskwait;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import tasks.AsyncResult;
import tasks.TaskImpl;

public final class TaskWaiter {
    public static Object await(AsyncResult result) throws Exception {
        TaskImpl task = (TaskImpl) result;
        long deadline = System.currentTimeMillis() + 30000L;
        synchronized (task.lock) {
            while (!task.complete) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new TimeoutException("Timed out waiting for Task");
                }
                task.lock.wait(left);
            }
        }
        if (task.exception != null) {
            throw new ExecutionException(task.exception);
        }
        return task.result;
    }
}
