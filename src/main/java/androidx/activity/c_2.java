/*
 * Mutable holder for one session configuration, null until a caller assigns it.
 */
package androidx.activity;

import app.billing.SessionConfig;

public final class c_2 {
    public SessionConfig a;
}
