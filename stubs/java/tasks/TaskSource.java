// Stand-in for Play services' TaskCompletionSource: the producer side of a TaskImpl.
package tasks;

public final class TaskSource {
    public final TaskImpl task = new TaskImpl();

    public void setResult(Object result) {
        this.task.complete(result);
    }

    public void setException(Exception exception) {
        this.task.fail(exception);
    }
}
