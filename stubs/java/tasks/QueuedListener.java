// Stand-in for Play services' queued task listener: an entry of the app.billing.ServiceClient
// queue, handed the task once it is complete.
package tasks;

public interface QueuedListener {
    void handle(Task task);
}
