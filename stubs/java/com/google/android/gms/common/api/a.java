// Stand-in for Play services' API client (Api.Client) as app.billing's GoogleApi-style classes
// use it. No job reaches it.
package com.google.android.gms.common.api;

import internal.AccountAccessor;

import java.util.Set;

public interface a {
    boolean m();

    void g(AccountAccessor accessor, Set scopes);

    Set l();

    void j(String reason);
}
