// Stand-in for Play services' connection-failed-listener interface (implemented by
// app.billing.SignInCallbacks).
package com.google.android.gms.common.api;

public interface f_2 {
}
