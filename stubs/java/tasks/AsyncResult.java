// Stand-in for the handle a Play services call returns (the integrity token request's result):
// every Task is one, and TaskWaiter.await takes it.
package tasks;

public interface AsyncResult {
}
