// Stand-in for Play Billing's BillingClientImpl: a store with no catalogue that answers unpaid.
// Connecting succeeds, the product query finds nothing, every purchase flow ends with the user
// cancelling, and the owned purchases are only those a test puts in owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import app.billing.DispatchTask;
import app.billing.ProductQueryResult;
import app.support.EmptyStub;

import com.dorvania.client.BillingListener;
import com.google.android.gms.internal.play_billing.x_2;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class BillingClientImpl extends c_2 {
    /** The store's owned, unconsumed purchases: empty unless a test adds one. */
    public static final List<Purchase> owned = new CopyOnWriteArrayList<>();

    public final Object a_2 = new Object();
    /** Connection state: 0 = disconnected, 1 = connecting, 2 = connected. */
    public int b;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    BillingClientImpl(a builder) {
        super(builder);
    }

    /** Connects and reports setup OK on the main thread. */
    public void d(BillingClientStateListener listener) {
        synchronized (this.a_2) {
            this.A_3 = listener;
            this.b = 2;
        }
        this.handler.post(new DispatchTask(8, new h_2(0, ""), new ProductQueryResult(this)));
    }

    @Override
    public void c(QueryProductDetailsParams params, BillingListener listener) {
        // No catalogue: no details, and every requested product is unfetched.
        ProductQueryResult result = new ProductQueryResult(x_2.e, new x_2(params.a.toArray()));
        this.handler.post(() -> listener.onProductsQueried(new h_2(0, ""), result));
    }

    @Override
    public BillingResult b(Activity activity, BillingFlowParams params) {
        // The flow opens, then the user cancels (1 = USER_CANCELED).
        this.handler.post(new DispatchTask(4, new h_2(1, "User canceled."), this));
        return new h_2(0, "");
    }

    @Override
    public void a(i_2 params, EmptyStub listener) {
        owned.removeIf(purchase -> purchase.c().equals(params.a));
    }

    public synchronized ExecutorService e() {
        if (this.executor == null) {
            this.executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "billing");
                thread.setDaemon(true);
                return thread;
            });
        }
        return this.executor;
    }

    public Handler k() {
        return this.handler;
    }

    /** The result reported when an async call cannot be started. */
    public BillingResult n() {
        return D_2.i;
    }

    /**
     * Runs the call on the executor and cancels it, running onTimeout, if it is still going near
     * the timeout. Returns null if the call could not be started.
     */
    public static Future f(Callable call, long timeout, Runnable onTimeout, Handler handler, ExecutorService executor) {
        try {
            Future future = executor.submit(call);
            handler.postDelayed(new DispatchTask(5, onTimeout, future), (long) (timeout * 0.95));
            return future;
        } catch (Exception e) {
            com.google.android.gms.internal.play_billing.v_2.i("BillingClient", "Async task throws exception!", e);
            return null;
        }
    }
}
