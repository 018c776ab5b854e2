/*
 * Sells consumable E-Point packs through Google Play Billing and consumes a purchase only after
 * the game server has answered its verify request. init creates the single instance and connects;
 * openShop posts a task to the main thread, and showSheet checks the store channel, connects and
 * queries product details when needed, then fetches the pause and refund-debt status before the
 * sheet is built. Purchases arrive through onPurchasesUpdated or reconcile and go through handle
 * to verify, which starts one thread per purchase token. onVerified then consumes the purchase,
 * defers it or rejects it based on the server reply. Login and endpoint settings are looked up in
 * the env file under dataDir on each use.
 */
package com.dorvania.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.billing.DispatchTask;
import app.billing.ParamsBuilder;
import app.options.PendingPurchasesOptions;
import app.support.EmptyStub;

import com.android.billingclient.api.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Google Play Billing for E-Points, kept as a singleton. Only active in the Play build -- the
 * channel is read from {@code assets/store_channel.txt} -- so other builds never open the shop.
 *
 * <p>Every purchase is verified server-side by the {@code /api/iap_verify_google} endpoint; the
 * token is only consumed once the server gives a definitive answer. {@code /iap_status} is the
 * paused kill switch and the refund-recovery ledger; without a login or a status API the shop
 * stays open.
 */
public final class RanBilling implements com.android.billingclient.api.PurchasesUpdatedListener {

    private static final String TAG = "shopclient";

    /** Consumable product IDs, in the order shown in the shop sheet. */
    static final String[] PRODUCT_IDS = {
        "com.dorvania.ranonline.points100",
        "com.dorvania.ranonline.points500",
        "com.dorvania.ranonline.points1000",
    };
    /** E-Points granted per product. */
    static final int[] POINTS = {100, 500, 1000};

    /** Applies the verified balance to the live native session. */
    public static native void nativeSetEpoints(int balance);

    /**
     * Created by the first init call only, so a later init with a different Activity keeps the
     * first one in activity and dataDir.
     */
    private static RanBilling sInstance;

    public final Activity activity;
    private final File dataDir;
    /**
     * Main-looper handler: toasts and sheet refreshes are posted here so the verify and status
     * threads can trigger them.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    private com.android.billingclient.api.BillingClient client;
    /**
     * Read from several threads; connect, queryProducts, buy and reconcile all return early, or
     * reconnect, while this is false.
     */
    volatile boolean ready;
    /**
     * Set before a product-details query is sent so repeated calls from showSheet or buy do not
     * stack queries.
     */
    volatile boolean querying;
    /** Product id -> details (price + offer token), keyed once queried. */
    final Map<String, com.android.billingclient.api.ProductDetails> details = new HashMap<>();
    /** Purchase tokens currently being verified, so a re-delivered PURCHASED state doesn't double-post. */
    private final Set<String> inFlight = new HashSet<>();
    /**
     * Never reset in this class, so the pending-payment toast appears at most once per instance.
     */
    private boolean pendingToastShown;

    /** Kill switch + refund-recovery debt, refreshed when the shop opens. */
    public boolean paused;
    /**
     * Server-supplied pause text; pauseNotice falls back to a generic message when this is null or
     * empty.
     */
    public String pauseMessage;
    /**
     * Outstanding refund-recovery debt in E-Points; confirmBuy uses it to explain the split,
     * onVerified overwrites it after a recovery, and fetchStatus resets it to 0 without a login.
     */
    public int owed;

    /** The currently shown shop sheet, tracked so we dismiss it before opening another. */
    AlertDialog sheet;

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    public static void init(Activity act, File dataDirectory) {
        // Every call reconnects, but connect returns at once when the client is already ready or
        // still connecting.
        if (sInstance == null) sInstance = new RanBilling(act, dataDirectory);
        sInstance.connect();
    }

    public static void onResume() {
        RanBilling s = sInstance;
        // Runs on each resume so purchases deferred earlier (no login, server error, retry or
        // pending) get verified again.
        if (s != null) s.reconcile();
    }

    public static void openShop(Activity act) {
        RanBilling s = sInstance;
        // A no-op before init; posting lets callers on any thread open the sheet.
        if (s == null) return;
        s.ui.post(new BillingUiTask(s, 0));
    }

    private RanBilling(Activity act, File dataDirectory) {
        this.activity = act;
        this.dataDir = dataDirectory;
    }

    /** True only when the bundled {@code store_channel.txt} asset names the Play channel. */
    private boolean isPlayChannel() {
        try {
            // Any failure, including a missing asset, yields false. The value is trimmed and
            // compared case-insensitively, so " Play\n" counts as the Play channel.
            InputStream in = activity.getAssets().open("store_channel.txt");
            String v = new String(readAll(in), StandardCharsets.UTF_8).trim();
            return "play".equalsIgnoreCase(v);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads the whole stream into memory in 4096-byte chunks, then closes it.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    // -------------------------------------------------------------------------
    // Billing client
    // -------------------------------------------------------------------------

    /** Opens the connection unless it is ready or still connecting. Safe to call repeatedly. */
    private void connect() {
        // Nothing to do while an existing client is connected.
        if (client != null && ready) return;
        if (client != null) {
            com.android.billingclient.api.BillingClientImpl impl =
                (com.android.billingclient.api.BillingClientImpl) client;
            int state;
            synchronized (impl.a_2) {
                state = impl.b;
            }
            // 1 = a connection attempt is already in progress
            if (state == 1) return;
        }
        // Failures are only logged; buy then reports billing as unavailable and calls connect
        // again.
        try {
            com.android.billingclient.api.a builder = new com.android.billingclient.api.a(activity);
            builder.c = this; // we are the PurchasesUpdatedListener
            builder.a = new PendingPurchasesOptions();
            builder.d = true;
            com.android.billingclient.api.BillingClientImpl created = builder.a();
            client = created;
            created.d(new BillingListener(this));
        } catch (Throwable t) {
            Log.w(TAG, "[iap] billing init failed", t);
        }
    }

    /** PurchasesUpdatedListener: new/cancelled/failed purchases, including pending ones. */
    @Override
    public void onPurchasesUpdated(
        com.android.billingclient.api.BillingResult r,
        List<Purchase> purchases
    ) {
        // With code 0 and a null list, neither 7 nor 1 matches, so "Purchase failed (0)" is shown.
        int code = r.a;
        if (code == 0 && purchases != null) {
            for (Purchase p : purchases) handle(p);
        } else if (code == 7) {
            // Item already owned: an earlier purchase is still unconsumed -- let reconcile() pick it up.
            reconcile();
        } else if (code != 1) {
            // Anything but a user cancel is reported.
            Log.w(TAG, "[iap] purchase update: " + code + " " + r.c);
            toast(ClientUtils.format("Purchase failed (%d).", code));
        }
    }

    // -------------------------------------------------------------------------
    // Products
    // -------------------------------------------------------------------------

    /** Queries product details so buttons can show a localized price. Safe to call repeatedly. */
    final void queryProducts() {
        // Returns early without a connected client or while a query is in flight; in those cases
        // querying stays unchanged.
        if (client == null || !ready || querying) return;
        querying = true;
        // One entry per id in PRODUCT_IDS, in shop order.
        List<com.android.billingclient.api.n_2> products = new ArrayList<>();
        for (String id : PRODUCT_IDS) {
            com.android.billingclient.api.i_2 product = new com.android.billingclient.api.i_2();
            product.a = id;
            if (id == null) {
                throw new IllegalArgumentException("Product id must be provided.");
            }
            products.add(new com.android.billingclient.api.n_2(product));
        }
        com.android.billingclient.api.QueryProductDetailsParams params =
            new com.android.billingclient.api.QueryProductDetailsParams();
        if (products.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        Set<String> types = new HashSet<>();
        // Every entry is typed "inapp", so the set holds one value and the same-type check always
        // passes.
        for (int i = 0; i < products.size(); i++) types.add("inapp");
        if (types.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        if ((params.a = com.google.android.gms.internal.play_billing.s_2.j(products)) == null) {
            throw new IllegalArgumentException("Product list must be set to a non empty list.");
        }
        com.android.billingclient.api.QueryProductDetailsParams query =
            new com.android.billingclient.api.QueryProductDetailsParams();
        query.a = params.a;
        client.c(query, new BillingListener(this));
    }

    /** Build "%d E-Points   price" row text. */
    private String label(int index) {
        // For index 1 with details loaded this gives "500 E-Points" followed by three spaces and
        // the store price; before details arrive, the translated "(price loading)" takes the
        // price's place.
        com.android.billingclient.api.ProductDetails d = details.get(PRODUCT_IDS[index]);
        String price =
            d != null && d.a() != null
                ? d.a().a
                : null;
        return (
            ClientUtils.format("%d E-Points", POINTS[index]) +
            (price != null ? "   " + price : "   " + ClientUtils.translate("(price loading)"))
        );
    }

    // -------------------------------------------------------------------------
    // Shop sheet
    // -------------------------------------------------------------------------

    final void showSheet() {
        // Order matters: channel check first, so non-Play builds never connect; then connect and
        // details query; the sheet itself is built only after the status fetch.
        if (activity.isFinishing()) return;
        if (!isPlayChannel()) {
            toast(ClientUtils.translate("E-Points top-up is available in the Google Play version of DGames Mobile."));
            return;
        }
        if (client == null || !ready) connect();
        if (details.isEmpty() && !querying) queryProducts();
        // Without a login or status URL, fetchStatus runs this task at once on the calling thread;
        // otherwise it runs after the background status request.
        fetchStatus(new BillingUiTask(this, 1));
    }

    final void refreshSheet() {
        // Posted so a caller on a background thread can rebuild the sheet on the main thread.
        ui.post(new BillingUiTask(this, 2));
    }

    final void renderSheet() {
        if (activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(ClientUtils.translate("E-Points Shop"));
        // While paused the sheet shows only the notice, so no purchase can start from it; "Check
        // pending" stays available.
        if (paused) {
            builder.setMessage(pauseNotice());
        } else {
            int count = PRODUCT_IDS.length;
            String[] rows = new String[count];
            for (int i = 0; i < count; i++) rows[i] = label(i);
            builder.setItems(rows, new ConfirmClickListener(this, 0));
        }
        builder.setNeutralButton(ClientUtils.translate("Check pending"), new ConfirmClickListener(this, 1));
        builder.setNegativeButton(ClientUtils.translate("Close"), null);
        // Dismisses the previous sheet so refreshes do not stack dialogs; a failure during
        // dismissal is ignored and the new sheet is still shown.
        try {
            Dialog current = sheet;
            if (current != null && current.isShowing()) sheet.dismiss();
        } catch (Throwable ignored) {}
        (sheet = builder.create()).show();
    }

    // -------------------------------------------------------------------------
    // Purchase flow
    // -------------------------------------------------------------------------

    /** Explains how a purchase is split when refund-recovery debt is outstanding, then buys. */
    final void confirmBuy(int index) {
        // Example: owed 300 and buying 500 gives 300 recovered and 200 usable; owed 800 and buying
        // 500 gives 500 recovered and 0 usable. With no debt the purchase starts directly.
        int debt = owed;
        if (debt <= 0) {
            buy(PRODUCT_IDS[index]);
            return;
        }
        int points = POINTS[index];
        int recovered = Math.min(debt, points);
        new AlertDialog.Builder(activity)
            .setTitle(ClientUtils.format("%d E-Points", points))
            .setMessage(
                ClientUtils.format(
                    "You recently had a store refund. From this %d E-Points purchase, %d E-Points will recover the refunded points and %d E-Points will remain usable.",
                    points,
                    recovered,
                    points - recovered
                )
            )
            .setNegativeButton(ClientUtils.translate("Cancel"), null)
            .setPositiveButton(ClientUtils.translate("Continue"), new ProductBuyListener(this, index))
            .show();
    }

    final void buy(String productId) {
        // Checks run in order: pause, billing connection, login, loaded product details. Each
        // failure shows a toast and starts no checkout.
        if (paused) {
            toast(pauseNotice());
            return;
        }
        if (client == null || !ready) {
            toast(ClientUtils.translate("Google Play Billing is not available right now."));
            connect();
            return;
        }
        // A login is required here even though the account value sent to checkout is only a hash
        // of it.
        String user =
            env("RAN_AUTO_USER");
        if (user == null || user.isEmpty()) {
            toast(ClientUtils.translate("Log in first."));
            return;
        }
        com.android.billingclient.api.ProductDetails pd =
            details.get(productId);
        // Details are missing until the query completes, so a new query is started and the user is
        // asked to retry.
        if (pd == null) {
            toast(ClientUtils.translate("Store not ready yet, try again in a moment."));
            queryProducts();
            return;
        }

        List<com.android.billingclient.api.e_2> offers =
            new ArrayList<>();
        // Packs the product's details and, when one is present, its offer token into a single
        // product entry for checkout.
        ParamsBuilder pdp = new ParamsBuilder(8, false);
        pdp.productDetails = pd;
        if (pd.a() != null) {
            String token = pd.a().b;
            if (token != null) pdp.offerToken = token;
        }
        offers.add(new com.android.billingclient.api.e_2(pdp));

        List<com.android.billingclient.api.e_2> productList = new ArrayList<>(offers);
        // Hex SHA-256 of the lowercased login, so "Alice" and "alice" map to the same 64-character
        // value; if hashing fails, sha256 returns an empty string.
        String accountId = sha256(user.toLowerCase());
        boolean empty = productList.isEmpty();
        if (empty) {
            throw new IllegalArgumentException("Details of the products must be provided.");
        }
        for (com.android.billingclient.api.e_2 item : productList) {
            if (item == null) {
                throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
            }
        }
        com.android.billingclient.api.BillingFlowParams flowParams =
            new com.android.billingclient.api.BillingFlowParams();
        flowParams.a = !empty && !productList.get(0).a.b.optString("packageName").isEmpty();
        flowParams.b = accountId;
        boolean hasOldPurchase = !TextUtils.isEmpty(null) || !TextUtils.isEmpty(null);
        boolean noExternalId = TextUtils.isEmpty(null);
        if (hasOldPurchase && !noExternalId) {
            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
        }
        flowParams.c = new EmptyStub();
        flowParams.e = new ArrayList<>();
        flowParams.d = com.google.android.gms.internal.play_billing.s_2.j(productList);

        // Only a failure to open checkout is reported here; the purchase outcome arrives later
        // through onPurchasesUpdated, since this object is the purchases listener.
        com.android.billingclient.api.BillingResult result = client.b(activity, flowParams);
        if (result.a != 0) {
            Log.w(TAG, "[iap] launchBillingFlow: " + result.a + " " + result.c);
            toast(ClientUtils.format("Could not open Google Play checkout (%d).", result.a));
        }
    }

    // -------------------------------------------------------------------------
    // Verify + consume
    // -------------------------------------------------------------------------

    final void handle(final Purchase p) {
        // 1 = purchased, 2 = pending (raw purchaseState 4)
        int state = p.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
        // Any raw state other than 4 is treated as purchased and sent for verification.
        switch (state) {
            case 1:
                verify(p);
                break;
            case 2:
                // Awaiting payment -- nothing to verify yet.
                if (!pendingToastShown) {
                    // The flag is set before the toast so a burst of pending updates shows a
                    // single notice.
                    pendingToastShown = true;
                    toast(
                        ClientUtils.translate(
                            "Payment pending -- your E-Points arrive once Google confirms it."
                        )
                    );
                }
                break;
            default:
                break;
        }
    }

    private void verify(final Purchase p) {
        // The token is the key for inFlight and for consumption; the product id is empty when the
        // purchase lists no products.
        final String token = p.c();
        final String productId = p.b().isEmpty() ? "" : (String) p.b().get(0);
        String user =
            env("RAN_AUTO_USER");
        String pass =
            env("RAN_AUTO_PASS");
        if (user == null || pass == null || user.isEmpty() || pass.isEmpty()) {
            // Not logged in right now: the purchase stays unconsumed and is retried by a later reconcile().
            Log.i(TAG, "[iap] deferring verify (not logged in) order=" + p.a());
            return;
        }
        // Locked because onVerified removes tokens from another thread. The token is added before
        // the thread starts, so a redelivered purchase returns here instead of posting twice.
        synchronized (inFlight) {
            if (!inFlight.add(token)) return; // already verifying this token
        }
        // One thread per purchase token; the task gets the credentials, product id and token read
        // above.
        new Thread(
            new VerifyPurchaseTask(this, user, pass, productId, token, p),
            "ran-iap-verify"
        )
            .start();
    }

    /**
     * @param httpCode HTTP status of the verify request; 0 or 5xx defers the purchase
     */
    public final void onVerified(Purchase p, int httpCode, String body) {
        // The token is released first, whatever the outcome, so a deferred purchase can be
        // verified again on the next reconcile.
        synchronized (inFlight) {
            inFlight.remove(p.c());
        }
        // An empty or non-JSON body leaves env null, giving status 0 and an empty message. For
        // example, a 200 reply with an unparseable body carries no retry or pending flag, so it
        // takes the rejection branch.
        JSONObject env = null;
        try {
            if (body != null && !body.isEmpty()) env = new JSONObject(body);
        } catch (Throwable ignored) {}

        int status = env != null
            ? env.optInt("status", 0)
            : 0;
        String msg = env != null
            ? env.optString("message", "")
            : "";
        JSONObject data = env != null
            ? env.optJSONObject("data")
            : null;
        boolean retry =
            data != null &&
            data.optInt("retry", 0) == 1;
        boolean pending =
            data != null &&
            data.optInt("pending", 0) == 1;

        // The server balance is pushed to the native session before consuming, and a failing
        // native call is only logged, so consumption still happens.
        if (status == 1) {
            if (data != null && data.has("epoints")) {
                try {
                    nativeSetEpoints(data.getInt("epoints"));
                } catch (Throwable t) {
                    Log.w(TAG, "[iap] nativeSetEpoints", t);
                }
            }
            // Consuming lets the same product be bought again; a deferred purchase skips this and
            // stays owned.
            consume(p);

            int recovery =
                data != null
                    ? data.optInt("recovery_applied", 0)
                    : 0;
            // Example: buying the 500 pack with recovery_applied 300 and recovery_remaining 0
            // shows "300 E-Points recovered, 200 E-Points added" and sets owed to 0.
            if (recovery > 0) {
                int remaining =
                    Math.max(0, data.optInt("recovery_remaining", 0));
                // Work out the grant for this product so refund recovery can be explained clearly.
                String pid = p.b().isEmpty() ? "" : (String) p.b().get(0);
                // A product id not in PRODUCT_IDS leaves grant at 0, so the message reports 0
                // added.
                int grant = 0;
                for (int i = 0; i < PRODUCT_IDS.length; i++) {
                    if (PRODUCT_IDS[i].equals(pid)) grant = POINTS[i];
                }
                // owed is updated only when a recovery was applied; otherwise it keeps the last
                // status value.
                owed = remaining;
                msg =
                    ClientUtils.format(
                        "Refund recovery applied: %d E-Points recovered, %d E-Points added.",
                        recovery,
                        Math.max(0, grant - recovery)
                    ) +
                    (
                        remaining > 0
                            ? " " + ClientUtils.format("%d E-Points still owed.", remaining)
                            : ""
                    );
            }
            if (msg.isEmpty()) msg = ClientUtils.translate("Purchase complete. Your E-Points have been updated.");
            toast(msg);
            Log.i(TAG, "[iap] verified order=" + p.a() + " pid=" + p.b());
        } else if (httpCode == 0 || httpCode >= 500 || retry || pending) {
            // No answer, server error, or the server explicitly asked us to retry/wait on
            // Google. Do NOT consume -- the purchase stays owned and is picked up again by
            // reconcile() on a later resume.
            if (msg.isEmpty())
                msg = ClientUtils.translate("Could not reach the server. Your purchase is safe and will finish automatically.");
            // A server-supplied message takes precedence over the generic one in this branch as
            // well.
            toast(msg);
            Log.i(TAG, "[iap] verify deferred (HTTP " + httpCode + ") order=" + p.a() + " msg=" + msg);
        } else {
            // A definitive rejection: consume it.
            consume(p);
            // Reached for any non-success reply below 500 without retry or pending flags, for
            // example a 400 with status 0.
            if (msg.isEmpty()) msg = ClientUtils.translate("Purchase could not be verified.");
            toast(msg);
            Log.w(TAG, "[iap] verify REJECTED (HTTP " + httpCode + ") order=" + p.a() + " msg=" + msg);
        }
    }

    /**
     * Without a client nothing is consumed; the purchase stays owned and comes back through a
     * later reconcile.
     */
    private void consume(Purchase p) {
        if (client == null) return;
        String token = p.c();
        if (token == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        com.android.billingclient.api.i_2 params = new com.android.billingclient.api.i_2();
        params.a = token;
        client.a(params, new EmptyStub());
    }

    /**
     * Re-queries owned purchases (30 s timeout) so anything still unconsumed is verified again.
     * If the query cannot be started, the error is reported to the listener with an empty list.
     */
    final void reconcile() {
        // Without a connection nothing is re-queried; the next resume after connecting tries
        // again.
        if (client == null || !ready) return;
        BillingListener listener = new BillingListener(this);
        com.android.billingclient.api.BillingClientImpl impl =
            (com.android.billingclient.api.BillingClientImpl) client;
        if (
            com.android.billingclient.api.BillingClientImpl.f(
                new com.android.billingclient.api.v_2(impl, listener),
                30000L,
                new DispatchTask(impl, listener, 7, false),
                impl.k(),
                impl.e()
            ) == null
        ) {
            com.android.billingclient.api.BillingResult result = impl.n();
            impl.z(25, 9, result);
            // The failure is passed to the same listener type a successful query would use,
            // together with an empty purchase list.
            listener.onPurchasesUpdated(result, com.google.android.gms.internal.play_billing.x_2.e);
        }
    }

    // -------------------------------------------------------------------------
    // /iap_status -- kill switch + refund-recovery ledger
    // -------------------------------------------------------------------------

    /**
     * Refreshes {@link #paused} / {@link #owed}, then runs {@code then}. Without a login or a
     * status API the shop just stays open.
     */
    private void fetchStatus(final Runnable then) {
        // Credentials and URL are read fresh on each call, so a login made after init takes effect
        // the next time the shop opens.
        String user =
            env("RAN_AUTO_USER");
        String pass =
            env("RAN_AUTO_PASS");
        String url = statusUrl();
        if (
            user == null ||
            pass == null ||
            user.isEmpty() ||
            pass.isEmpty() ||
            url == null
        ) {
            // Without a login or status URL the shop opens unpaused with no debt, and then runs
            // synchronously on the calling thread.
            paused = false;
            owed = 0;
            then.run();
            return;
        }
        // The network request runs off the main thread; then is handed to the task along with the
        // credentials and URL.
        new Thread(new BackgroundTask(this, user, pass, url, then, 1), "ran-iap-status").start();
    }

    /** The /iap_verify_google endpoint for the account's region (override via RAN_IAP_VERIFY_API). */
    final String verifyUrl() {
        String override = env("RAN_IAP_VERIFY_API");
        if (override != null && !override.isEmpty()) return override;
        String host =
            env("RAN_AUTO_SERVER_HOST");
        String server =
            env("RAN_AUTO_SERVER");
        String region;
        if (host != null && !host.trim().isEmpty()) region = host.trim().toLowerCase();
        else if (server != null) {
            String s =
                server.trim().toLowerCase();
            region = (s.startsWith("havoc")) ? "havoc" : (s.startsWith("fury")) ? "fury" : "strife";
        } else region = "strife";
        return "https://" + region + ".game-portal.example/api/iap_verify_google";
    }

    private String statusUrl() {
        String override = env("RAN_IAP_STATUS_API");
        // A non-empty status override is used as is, even when the verify URL is also overridden.
        if (override != null && !override.isEmpty()) return override;
        String verify = verifyUrl();
        // Derive the status endpoint from the verify endpoint (same regional host).
        if (verify.endsWith("/iap_verify_google")) {
            // Example: ".../api/iap_verify_google" becomes ".../api/iap_status". A verify override
            // without that suffix yields null, which fetchStatus treats as having no status API.
            return verify.substring(0, verify.length() - "/iap_verify_google".length()) + "/iap_status";
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private String pauseNotice() {
        // Used both for the paused sheet and for the toast when buy is attempted while paused.
        String message = pauseMessage;
        if (message != null && !message.isEmpty()) return pauseMessage;
        return ClientUtils.translate("E-Points top-up is temporarily unavailable. Please try again later.");
    }

    /**
     * Calls readEnvFile on every lookup; values are trimmed, and a missing key gives null.
     */
    private String env(String k) {
        String v =
            (String) ClientUtils.readEnvFile(dataDir).get(k);
        return v != null
            ? v.trim()
            : null;
    }

    /**
     * Lowercase hex, two digits per byte, 64 characters for a SHA-256 digest; any failure returns
     * an empty string.
     */
    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(
                s.getBytes(StandardCharsets.UTF_8)
            );
            StringBuilder sb = new StringBuilder(64);
            for (byte b : d) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Posted to the main looper so the verify and status threads can call this directly.
     */
    final void toast(final String msg) {
        ui.post(new DispatchTask(11, this, msg));
    }
}
