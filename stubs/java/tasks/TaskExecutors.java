// Stand-in for Play services' TaskExecutors: the shared main-thread executor.
package tasks;

public final class TaskExecutors {
    public static final MainExecutor main = new MainExecutor();
}
