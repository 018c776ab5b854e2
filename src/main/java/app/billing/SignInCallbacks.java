/*
 * Abstract binder base implementing two callback interfaces, passing 0 to BaseBinder, with a
 * SignInHelper field for subclasses.
 */
package app.billing;

import binder.BaseBinder;

public abstract class SignInCallbacks extends BaseBinder implements com.google.android.gms.common.api.e_2,
        com.google.android.gms.common.api.f_2 {

    public SignInHelper callbacks;

    protected SignInCallbacks() {
        super(0);
    }
}
