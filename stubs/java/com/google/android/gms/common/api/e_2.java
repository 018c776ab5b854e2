// Stand-in for Play services' connection-callbacks interface (implemented by
// app.billing.SignInCallbacks).
package com.google.android.gms.common.api;

public interface e_2 {
}
