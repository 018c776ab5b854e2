// Stand-in for Play services' Preconditions.
package internal;

import android.os.Handler;
import android.os.Looper;

public final class Checks {
    /**
     * Unlike Play services' Preconditions, which returns the checked reference, this returns
     * nothing.
     */
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException("null reference");
        }
    }

    public static void checkNotNullMessage(Object value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
    }

    public static void checkHandler(Handler handler) {
        if (Looper.myLooper() != handler.getLooper()) {
            throw new IllegalStateException("Must be called on the handler thread");
        }
    }
}
