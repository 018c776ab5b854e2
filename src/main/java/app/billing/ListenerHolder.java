/*
 * Immutable holder grouping a register call, an integer request code and a listener reference so
 * they travel together.
 */
package app.billing;

import service.ListenerRef;

public final class ListenerHolder {
    public final RegisterCall callHolder;
    public final int requestCode;
    public final ListenerRef listener;

    public ListenerHolder(RegisterCall registerCall, int i, ListenerRef listenerRef) {
        this.callHolder = registerCall;
        this.requestCode = i;
        this.listener = listenerRef;
    }
}
