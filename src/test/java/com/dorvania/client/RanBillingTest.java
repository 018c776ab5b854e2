/*
 * Robolectric tests for RanBilling inside GameActivity: the E-Points shop sheet and the checks
 * that decide whether an owned purchase is consumed. Each test writes ranenv.txt, clears
 * RanBilling's singleton by reflection and builds a fresh GameActivity. Status and verify requests
 * reach either GameServer (through RAN_AUTO_SERVER_HOST) or a local HttpServer that replies from a
 * queue and records request bodies. Purchases are placed in BillingClientImpl.owned. Outcomes are
 * read from toasts, from lines logged under the "engine" tag, and from whether the owned list was
 * emptied.
 */
package com.dorvania.client;

import static com.dorvania.client.LoginActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RanBillingTest {
    /**
     * Kept so tearDown can take the activity through destroy.
     */
    private ActivityController<GameActivity> game;
    /** A test-served status / verify endpoint: answers "code body" in turn, keeps the bodies it got. */
    private HttpServer api;
    /**
     * Each request takes the next queued "code body" answer. A test must queue one answer per
     * expected request, because remove() throws when the queue is empty.
     */
    private final ConcurrentLinkedQueue<String> answers = new ConcurrentLinkedQueue<>();
    /**
     * Synchronized because the server's handler thread adds bodies while the test thread reads
     * them.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which start() reads back from getAddress().
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", ex -> {
            asked.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] a = answers.remove().split(" ", 2);
            byte[] body = a[1].getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, which tells HttpExchange there is no response
            // body.
            ex.sendResponseHeaders(Integer.parseInt(a[0]), body.length == 0 ? -1 : body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        api.start();
    }

    @After
    public void tearDown() {
        api.stop(0);
        // The owned list is static, so purchases left by one test are cleared before the next.
        BillingClientImpl.owned.clear();
        if (game != null) game.pause().stop().destroy();
    }

    // The game screen of a new process (its billing is a per-process singleton), logged in per env.
    private GameActivity start(String env) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Each "@" in the env text becomes the local server's base address, so
        // "RAN_IAP_VERIFY_API=@/verify" points verify requests at this test's server.
        Files.writeString(new File(dir, "ranenv.txt").toPath(), env.replace("@", "http://127.0.0.1:" + api.getAddress().getPort()));
        java.lang.reflect.Field billing = RanBilling.class.getDeclaredField("sInstance");
        billing.setAccessible(true);
        // Clearing sInstance makes the next activity create a new RanBilling that reads the env
        // just written.
        billing.set(null, null);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // Runs the startup work GameActivity posted, such as the first billing setup.
        shadowOf(Looper.getMainLooper()).idle();
        return game.get();
    }

    static void waitToast(String text) throws InterruptedException {
        // Compares the latest toast only, so an earlier toast with the same text would also
        // satisfy it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    // Opens the shop as the engine does and waits for a newly shown sheet.
    static AlertDialog openShop(GameActivity a) throws InterruptedException {
        // The previous dialog is captured so that a sheet still showing from an earlier call is
        // not taken for the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        RanBilling.openShop(a);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("E-Points Shop", shadowOf(sheet).getTitle().toString());
        return sheet;
    }

    static List<String> rows(AlertDialog d) {
        List<String> out = new ArrayList<>();
        for (CharSequence s : shadowOf(d).getItems()) out.add(s.toString());
        return out;
    }

    static Purchase owned(String product, String token) throws Exception {
        // Builds the store JSON from the arguments; for example owned("points100", "tok-1") gives
        // order id "GPA.tok-1", product "com.dorvania.ranonline.points100" and token "tok-1".
        Purchase p = new Purchase("{\"orderId\":\"GPA." + token + "\",\"productId\":\"com.dorvania.ranonline." + product
                + "\",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}");
        BillingClientImpl.owned.add(p);
        return p;
    }

    static boolean engineGot(String line) {
        // Exact match against messages logged under the "engine" tag, such as "nativeSetEpoints
        // 250".
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("engine")) if (i.msg.equals(line)) return true;
        return false;
    }

    @Test
    public void shopShowsSheetAndCheckPendingSendsPurchaseToServer() throws Exception {
        // Only this test and the status test need GameServer, so they create it themselves and
        // stop it in finally.
        GameServer server = new GameServer(LoginActivity.SERVER_IDS, null);
        GameServer.install();
        try {
            server.addAccount("fury", "hero", "secret", "1234", 250);
            GameActivity a = start("RAN_AUTO_USER=hero\nRAN_AUTO_PASS=secret\nRAN_AUTO_SERVER_HOST=fury\n");
            AlertDialog sheet = openShop(a);
            assertTrue(server.requests.contains("POST fury /api/iap_status"));
            assertTrue("balance from the status", engineGot("nativeSetEpoints 250"));
            // The stand-in store has no catalogue: no prices, and a row cannot be bought.
            assertEquals(List.of("100 E-Points   (price loading)", "500 E-Points   (price loading)",
                    "1000 E-Points   (price loading)"), rows(sheet));
            // Without product details a row cannot be bought, and the tap only shows this toast.
            shadowOf(sheet).clickOnItem(0);
            waitToast("Store not ready yet, try again in a moment.");

            owned("points100", "tok-1");
            sheet = openShop(a);
            // Check pending verifies the owned purchase with fury, where no store order is known.
            sheet.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // "Check pending"
            waitToast("Purchase could not be verified.");
            assertTrue(server.requests.contains("POST fury /api/iap_verify_google"));
            assertTrue("a refused purchase is consumed", BillingClientImpl.owned.isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void verifyAnswerDecidesConsumeDeferOrReject() throws Exception {
        start("RAN_AUTO_USER=hero\nRAN_AUTO_PASS=secret\nRAN_IAP_VERIFY_API=@/verify\n");
        Object[][] cases = {
                // product, answer, toast, consumed
                {"points100", "200 {\"status\":1,\"data\":{\"epoints\":1350}}",
                        "Purchase complete. Your E-Points have been updated.", true},
                {"points100", "503 ", "Could not reach the server. Your purchase is safe and will finish automatically.", false},
                {null, "200 {\"status\":0,\"message\":\"Waiting for Google.\",\"data\":{\"pending\":1}}", "Waiting for Google.", false},
                {null, "404 ", "Purchase could not be verified.", true},
                {"points500", "200 {\"status\":1,\"data\":{\"recovery_applied\":300,\"recovery_remaining\":50}}",
                        "Refund recovery applied: 300 E-Points recovered, 200 E-Points added. 50 E-Points still owed.", true},
        };
        // A row without a product reuses the purchase left by the case before. 503 and pending
        // leave tok-1 owned, so cases 1 to 3 all verify tok-1 and the 404 then consumes it; each
        // case sends exactly one request.
        for (int i = 0; i < cases.length; i++) {
            if (cases[i][0] != null) owned((String) cases[i][0], "tok-" + i);
            answers.add((String) cases[i][1]);
            // Each call verifies every owned purchase once, taking one queued answer.
            RanBilling.onResume(); // as GameActivity.onResume: owned purchases are verified again
            waitToast((String) cases[i][2]);
            // The case's toast text doubles as the failure message.
            assertEquals(cases[i][2].toString(), cases[i][3], BillingClientImpl.owned.isEmpty());
        }
        assertTrue(engineGot("nativeSetEpoints 1350"));
        // The first request body carries the username from the env and the purchase's product,
        // token and order id.
        JSONObject sent = new JSONObject(asked.get(0));
        assertEquals("hero", sent.getString("username"));
        assertEquals("com.dorvania.ranonline.points100", sent.getString("product_id"));
        assertEquals("tok-0", sent.getString("purchase_token"));
        assertEquals("GPA.tok-0", sent.getString("order_id"));
        // Five cases, one purchase owned at a time, so five requests in all.
        assertEquals(5, asked.size());
    }

    @Test
    public void statusPausesShopOrAsksToRecoverOwedPoints() throws Exception {
        GameServer server = new GameServer(LoginActivity.SERVER_IDS, null);
        GameServer.install();
        try {
            // A paused account makes the status close the shop to purchases.
            GameServer.Account hero = server.addAccount("havoc", "hero", "secret", "1234", 0);
            hero.paused = true;
            GameActivity a = start("RAN_AUTO_USER=hero\nRAN_AUTO_PASS=secret\nRAN_AUTO_SERVER_HOST=havoc\n");
            AlertDialog sheet = openShop(a);
            assertEquals("E-Points top-up is temporarily unavailable. Please try again later.", shadowOf(sheet).getMessage().toString());
            // A paused shop shows only the message and the Check pending button.
            assertNull("no product rows", sheet.getListView());
            assertEquals("Check pending", sheet.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

            server.accounts("havoc").remove("hero");  // no answer (401): the shop stays open
            assertEquals(3, rows(openShop(a)).size());

            server.accounts("havoc").put("hero", hero);
            hero.paused = false;
            // With 150 owed, opening the shop shows a toast about the debt.
            hero.owed = 150;
            sheet = openShop(a);
            waitToast("Refund recovery: 150 E-Points are owed from a refunded purchase. Your next purchase repays this first.");
            // Row 1 is the 500-point pack. Its confirm splits the points 150 to repayment and 500
            // − 150 = 350 usable.
            shadowOf(sheet).clickOnItem(1);
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("500 E-Points", shadowOf(confirm).getTitle().toString());
            assertEquals("You recently had a store refund. From this 500 E-Points purchase, 150 E-Points will recover"
                    + " the refunded points and 350 E-Points will remain usable.", shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Continue"
            waitToast("Store not ready yet, try again in a moment.");
            // One status request per openShop, three opens in all.
            assertEquals(3, server.requests.stream().filter("POST havoc /api/iap_status"::equals).count());
        } finally {
            server.stop();
        }
    }
}
