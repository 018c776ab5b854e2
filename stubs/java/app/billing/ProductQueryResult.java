// Stand-in for Play Billing's result holders as app.billing.DispatchTask and the app use them:
// a product query result (c = details, d = unfetched products), the setup report of a billing
// client (target = the client) and a Play services call result (target = its map).
package app.billing;

import com.google.android.gms.internal.play_billing.x_2;

import tasks.TaskSource;

public final class ProductQueryResult {
    public Object target;
    public Object c;
    public Object d;

    public ProductQueryResult(x_2 details, x_2 unfetched) {
        this.c = details;
        this.d = unfetched;
    }

    public ProductQueryResult(Object target) {
        this.target = target;
    }

    public ProductQueryResult(int kind, ProductQueryResult owner, TaskSource source) {
        this.target = owner.target;
        this.c = source;
    }
}
