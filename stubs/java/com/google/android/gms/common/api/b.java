// Stand-in for Play services' ApiException: a call that failed with a Status.
package com.google.android.gms.common.api;

public class b extends Exception {
    public b(Status status) {
        super(status.a + ": " + status.b);
    }
}
