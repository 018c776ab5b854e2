// Stand-in for Play services' Task: the result of an asynchronous call, which completes once with
// a result or an exception. Listeners run on the main thread.
package tasks;

public abstract class Task implements AsyncResult {

    /** The failure, or null if the task succeeded or is still running. */
    public abstract Exception getException();

    /** The result, or null if the task failed or is still running. */
    public abstract Object getResult();

    /** Calls the listener with the result on the main thread once the task has succeeded. */
    public abstract Task addOnSuccessListener(SuccessListener listener);
}
