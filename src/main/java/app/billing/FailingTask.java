/*
 * Runnable whose run always throws NullPointerException, because it throws null; the constructor
 * keeps nothing.
 */
package app.billing;

public final class FailingTask implements Runnable {
    public FailingTask(SignInCallbacks signInCallbacks) {
    }

    @Override
    public final void run() {
        throw null;
    }
}
