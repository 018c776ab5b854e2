// Stand-in for a Play services API base class (superclass of app.billing.ApiFailure).
package com.google.android.gms.common.api;

public class g {
}
