// Stand-in for Play services' ResolvableApiException: an ApiException whose Status carries a
// resolution.
package com.google.android.gms.common.api;

public class h_2 extends b {
    public h_2(Status status) {
        super(status);
    }
}
