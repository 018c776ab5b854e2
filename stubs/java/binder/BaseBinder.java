// Stand-in for Play services' base Binder stub (superclass of app.billing.SignInCallbacks).
package binder;

import android.os.Binder;

public class BaseBinder extends Binder {
    public BaseBinder(int kind) {
    }
}
