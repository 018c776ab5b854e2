/*
 * Robolectric tests that drive LoginActivity against an in-process GameServer and check the
 * results in three places: the widgets, the "dorvania_login" shared preferences, and the
 * ranenv.txt key=value file written for the game. Each test gets a fresh server with the
 * activity's SERVER_IDS, adds accounts or sets gate fields, then opens the screen and taps its
 * views. Work that finishes on other threads is awaited with waitFor, which idles the main looper
 * between polls so posted results get delivered. The helpers are static and package-visible, so
 * LoginSettingsTest reuses them.
 */
package com.dorvania.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The login screen's jobs: log in, pick a server, create an account, new player. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Created anew before each test. Accounts, states, recommended and serverTime must be set
     * before open() to appear in the first gate status; its requests list records each call as
     * "METHOD host path".
     */
    GameServer server;

    @Before public void startServer() throws Exception {
        server = new GameServer(LoginActivity.SERVER_IDS, null);
        GameServer.install();
    }

    @After public void stopServer() {
        // The locale is process-wide static state, so it is reset to English here; otherwise a
        // language picked in one test would break the English texts expected by the next.
        server.stop();
        ClientUtils.setLocale("en");
    }

    // ---- helpers ----

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, sleeping 50 ms between tries, so about 10 s in all. Each round
        // idles the main looper so callbacks posted from worker threads run, and the sleep is
        // skipped once the condition holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) Thread.sleep(50);
        }
        // A last idle after the loop flushes work posted during the final sleep, so a condition
        // that turns true at the very end still passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in 10 s", done.getAsBoolean());
    }

    /** The screen as DownloadActivity opens it, once the gate status has arrived. */
    static LoginActivity open() throws InterruptedException {
        // setup() takes the activity through create, start and resume. The wait then lasts until
        // statusLoading clears, meaning the gate reply has been handled and server states, loads
        // and the recommended index are filled.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> !a.statusLoading);
        return a;
    }

    static SharedPreferences prefs(android.content.Context a) {
        // Mode 0 is private mode. This is the same preferences file the activity reads the saved
        // account and selected server from.
        return a.getSharedPreferences("dorvania_login", 0);
    }

    static Map<String, String> env(LoginActivity a) throws Exception {
        Map<String, String> m = new HashMap<>();
        // Each line is split at its first '=', so a value may itself contain '='. Lines with no
        // '=', or with '=' as the first character, are skipped, and a repeated key keeps its last
        // value; for example "RAN_AUTO_USER=hero" maps RAN_AUTO_USER to hero.
        for (String line : Files.readAllLines(new File(a.envFile, "ranenv.txt").toPath()))
            if (line.indexOf('=') > 0) m.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
        return m;
    }

    /** The first view under root showing exactly this text. */
    static TextView find(View root, String text) {
        // Depth-first and pre-order, so a parent matches before its children. The compare is
        // exact, spaces included, which is why callers pass labels such as "CREATE ACCOUNT"
        // verbatim; the result is null when nothing matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    static Intent started(LoginActivity a) throws InterruptedException {
        // peek leaves the intent queued while waiting, and get then removes it, so a second call
        // waits for the next started activity.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    static void login(LoginActivity a, String user, String pass) {
        a.usernameField.setText(user);
        a.passwordField.setText(pass);
        // The click is not awaited; callers wait afterwards through started() or loginInProgress.
        a.loginButton.performClick();
    }

    long requests(String request) {
        // Counts exact matches, duplicates included, so tests can prove that repeated taps sent
        // only one request.
        return server.requests.stream().filter(request::equals).count();
    }

    // ---- log in ----

    @Test public void loginStartsTheGameWithTheAccountInRanenv() throws Exception {
        server.addAccount("fury", "hero", "Secr3t!", "12345", 0);
        LoginActivity a = open();
        // Row 1 of the picker is Fury, which is why the env later holds "Fury", index "1" and host
        // "fury".
        a.serverButton.performClick();
        ((ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).getChildAt(1).performClick();
        a.passwordField.setText("Secr3t!");
        // The eye button toggles: the first click shows the password in plain text, and the second
        // masks it again.
        a.eyeButton.performClick();
        assertTrue(a.passwordField.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        a.eyeButton.performClick();
        assertTrue(a.passwordField.getTransformationMethod() instanceof PasswordTransformationMethod);
        // Remember me starts ticked, so this login saves the account in the preferences.
        assertTrue(a.rememberBox.getText().toString().startsWith("☑"));

        login(a, "hero", "Secr3t!");
        Intent next = started(a);
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, requests("POST fury /api/login"));
        assertTrue(a.isFinishing());
        assertEquals("hero", prefs(a).getString("saved_username", null));
        assertEquals("Secr3t!", prefs(a).getString("saved_password", null));
        Map<String, String> env = env(a);
        assertEquals("hero", env.get("RAN_AUTO_USER"));
        assertEquals("Secr3t!", env.get("RAN_AUTO_PASS"));
        assertEquals("Fury", env.get("RAN_AUTO_SERVER"));
        assertEquals("1", env.get("RAN_AUTO_SERVER_IDX"));
        assertEquals("fury", env.get("RAN_AUTO_SERVER_HOST"));
        // The offset comes from the server_time in the login reply; this only checks that it is
        // within a minute of the local clock.
        assertTrue(Math.abs(Long.parseLong(env.get("RAN_CLOCK_OFFSET"))) < 60000);
        assertEquals("1", env.get("RAN_MOBILE_HIDPI")); // the settings go with it
    }

    /** Remember me: a saved account fills the form; unticked, a login forgets it. A reply without
     *  server_time leaves no clock offset from an earlier login. */
    @Test public void rememberMeOffForgetsTheSavedAccount() throws Exception {
        server.addAccount("havoc", "hero", "Secr3t!", "12345", 0);
        // With serverTime off the login reply carries no server_time. The static offset is preset
        // to 98765 as if an earlier login had set it, and the env must then show 0, not that stale
        // value.
        server.serverTime = false;
        LoginActivity.clockOffset = 98765;
        // The account is written through the application context before the activity exists, so
        // the form is filled when the activity is created.
        prefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("saved_username", "hero")
                .putString("saved_password", "Secr3t!").commit();
        LoginActivity a = open();
        assertEquals("hero", a.usernameField.getText().toString());
        assertEquals("Secr3t!", a.passwordField.getText().toString());
        a.rememberBox.performClick();
        assertTrue(a.rememberBox.getText().toString().startsWith("☐"));
        a.loginButton.performClick();
        started(a);
        assertNull(prefs(a).getString("saved_username", null));
        assertNull(prefs(a).getString("saved_password", null));
        // The default passed here is true, so this passes only if false was actually stored.
        assertFalse(prefs(a).getBoolean("remember_username", true));
        assertEquals("0", env(a).get("RAN_CLOCK_OFFSET"));
    }

    /** LoginClickListener 13: empty fields, a wrong password, taps while a login runs. */
    @Test public void loginChecksEmptyFieldsWrongPasswordAndRepeatTaps() throws Exception {
        server.addAccount("havoc", "hero", "Secr3t!", "12345", 0);
        LoginActivity a = open();
        // The three cases are an empty username, a whitespace-only username (treated as empty) and
        // an empty password; each one is refused before any request goes out.
        for (String[] f : new String[][] {{"", "x"}, {"   ", "x"}, {"hero", ""}}) {
            login(a, f[0], f[1]);
            assertEquals("Enter username and password.", a.loginError.getText().toString());
            assertEquals(View.VISIBLE, a.loginError.getVisibility());
        }
        login(a, "hero", "wrong");
        // A submit that passes the local checks hides the error while the request runs.
        assertEquals(View.GONE, a.loginError.getVisibility());
        a.loginButton.performClick(); // still in progress: ignored
        waitFor(() -> !a.loginInProgress);
        assertEquals("Invalid credentials.", a.loginError.getText().toString());
        assertEquals(View.VISIBLE, a.loginError.getVisibility());
        // Exactly one login request, even though the button was tapped twice.
        assertEquals(1, requests("POST havoc /api/login"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    // ---- server pick ----

    @Test public void serverPickerShowsGateStatusAndRefusesMaintenance() throws Exception {
        // Index 1 follows SERVER_IDS order (havoc, fury, strife), so fury is put into maintenance.
        server.states[1] = "maintenance";
        server.recommended = "strife";
        LoginActivity a = open();
        a.serverButton.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) shadowOf(d).getView();
        // Each label is the name, then the state in capitals when the server is not open
        // (otherwise the load), then RECOMMENDED when that applies.
        assertEquals("Havoc  ·  SMOOTH", ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("Fury  ·  MAINTENANCE", ((TextView) rows.getChildAt(1)).getText().toString());
        assertEquals("Strife  ·  BUSY  ·  RECOMMENDED", ((TextView) rows.getChildAt(2)).getText().toString());

        // A maintenance row is refused: the dialog stays open and the selection stays at 0.
        rows.getChildAt(1).performClick();
        assertTrue(d.isShowing());
        assertEquals(0, a.selectedServer);
        rows.getChildAt(2).performClick();
        assertFalse(d.isShowing());
        // The chosen label is copied onto the button with " ▾" appended.
        assertEquals("Strife  ·  BUSY  ·  RECOMMENDED  ▾", a.serverButton.getText().toString());
    }

    /** DispatchTask 9: open / maintenance / soon, load levels, recommended only when open and not full. */
    @Test public void gateStatusRules() throws Exception {
        LoginActivity a = open(); // all open, loads low/normal/busy, havoc recommended
        assertEquals(0, a.recommendedServer);
        // The reply lists servers out of order and adds "chaos". The results are placed by
        // SERVER_IDS order, and the arrays stay three long. A load is kept only for a server
        // reported "open", so havoc ("soon", low) and fury (maintenance) get -1 and strife gets 3.
        gate(a, "strife", "havoc", "soon", "low", "fury", "maintenance", "normal", "strife", "open", "full",
                "chaos", "open", "low");
        assertArrayEquals(new int[] {0, 2, 0}, a.serverStates); // soon keeps an open server open
        assertArrayEquals(new int[] {-1, -1, 3}, a.serverLoads);
        assertEquals(-1, a.recommendedServer); // full
        // Fury goes from maintenance to soon, giving state 1. Havoc is open with busy load, giving
        // 2. Strife is open with a null load, giving -1.
        gate(a, "fury", "havoc", "open", "busy", "fury", "soon", "low", "strife", "open", null);
        assertArrayEquals(new int[] {0, 1, 0}, a.serverStates);
        assertArrayEquals(new int[] {2, -1, -1}, a.serverLoads);
        assertEquals(-1, a.recommendedServer); // not open
        assertEquals("Havoc  ·  BUSY", a.serverLabel(0));
        assertEquals("Fury  ·  SOON", a.serverLabel(1));
        // Strife is open, but its load is null, so it cannot be recommended.
        gate(a, "strife", "strife", "open", null);
        assertEquals(-1, a.recommendedServer); // no load known
        gate(a, "havoc", "havoc", "open", "busy");
        assertEquals(0, a.recommendedServer);
        assertEquals("Havoc  ·  BUSY  ·  RECOMMENDED", a.serverLabel(0));

        // No mirror answered: nothing changes, the waiting tasks still run.
        boolean[] ran = {false};
        // statusLoading is forced on so runWhenIdle queues the task instead of running it at once.
        a.statusLoading = true;
        a.runWhenIdle(() -> ran[0] = true);
        assertFalse(ran[0]);
        // A DispatchTask with a null reply stands for no gate answer. It still runs the queued
        // task and clears loading, and the earlier states and recommended index stay.
        new app.billing.DispatchTask(9, new androidx.activity.ResultTask(a, null, 0), null).run();
        assertTrue(ran[0]);
        assertFalse(a.statusLoading);
        assertEquals(0, a.recommendedServer);
        assertArrayEquals(new int[] {0, 1, 0}, a.serverStates);
    }

    /** Delivers a gate reply (recommended, then id/state/load triples) as the gate thread does. */
    static void gate(LoginActivity a, String recommended, String... s) throws Exception {
        // Takes the arguments as id, state and load triples, so a length that is not a multiple of
        // three overruns the array.
        org.json.JSONArray servers = new org.json.JSONArray();
        for (int i = 0; i < s.length; i += 3)
            servers.put(new org.json.JSONObject().put("id", s[i]).put("state", s[i + 1])
                    .put("load", s[i + 2] == null ? org.json.JSONObject.NULL : s[i + 2]));
        org.json.JSONObject o = new org.json.JSONObject().put("servers", servers).put("recommended", recommended);
        // Runs synchronously on the test thread, so the activity fields can be asserted straight
        // after.
        new app.billing.DispatchTask(9, new androidx.activity.ResultTask(a, null, 0), o).run();
    }

    // ---- create an account ----

    static void fill(LoginActivity a, String... values) {
        // Values go to the fields by index, and any field beyond the values given is blanked, so
        // fill(a) clears the whole form. The order used is username, email, password and its
        // confirm, pincode and its confirm, security key and its confirm.
        for (int i = 0; i < a.registerFields.length; i++) a.registerFields[i].setText(i < values.length ? values[i] : "");
    }

    static String message(LoginActivity a) {
        return a.registerMessage.getText().toString();
    }

    static CaptchaBridge bridge(LoginActivity a) {
        // This is the object registered on the WebView under "CaptchaBridge", the one the captcha
        // page's script calls.
        return (CaptchaBridge) shadowOf(a.webView).getJavascriptInterface("CaptchaBridge");
    }

    /** The captcha page calls the bridge from its own thread. */
    static void fromPage(Runnable call) throws InterruptedException {
        // The join waits at most 10 s. The bridge must hand its result to the main thread itself,
        // and callers then idle the looper through waitFor.
        Thread t = new Thread(call);
        t.start();
        t.join(10000);
    }

    /** The server picker's CREATE ACCOUNT button. */
    static void openRegister(LoginActivity a) {
        a.serverButton.performClick();
        // The button is found by its text inside the picker dialog's view.
        find(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView(), "CREATE ACCOUNT").performClick();
    }

    /** The form's server takes the captcha, the request and the login form, also when the gate
     *  then takes the chosen one away; the password goes as typed. */
    @Test public void createAccountWithCaptchaFillsTheLoginForm() throws Exception {
        LoginActivity a = open();
        openRegister(a);
        assertEquals(View.VISIBLE, a.registerPanel.getVisibility());
        assertEquals(View.GONE, a.loginPanel.getVisibility());
        // The captcha page follows the sign-up server, which starts as the selected server, havoc.
        assertEquals("https://havoc.service-host.example/captcha.html", shadowOf(a.webView).getLastLoadedUrl());
        a.registerServers[1].performClick();
        assertEquals("https://fury.service-host.example/captcha.html", shadowOf(a.webView).getLastLoadedUrl());
        // Fury goes into maintenance, so the form moves to the recommended strife (index 2) and
        // reloads its captcha.
        gate(a, "strife", "havoc", "open", "low", "fury", "maintenance", null, "strife", "open", "low");
        assertEquals("Strife", a.registerServers[2].getText().toString());
        assertEquals(2, a.signUpServer);
        assertEquals("https://strife.service-host.example/captcha.html", shadowOf(a.webView).getLastLoadedUrl());

        // The password keeps a trailing space, to show it is sent and stored untrimmed.
        fill(a, "newbie", "n@x.example", "pass1 ", "pass1 ", "54321", "54321", "908172", "908172");
        a.signUpButton.performClick();
        assertEquals("Creating account...", message(a));
        // Without a token, sign-up asks the page for one through getToken() and waits for the
        // bridge.
        assertEquals("getToken()", shadowOf(a.webView).getLastEvaluatedJavascript());
        fromPage(() -> bridge(a).token("turnstile-token"));
        waitFor(() -> !a.registerInProgress);
        assertEquals("Account created! You can now log in.", message(a));
        assertEquals(1, requests("POST strife /api/register"));
        GameServer.Account acc = server.accounts("strife").get("newbie");
        assertNotNull(acc);
        assertEquals("pass1 ", acc.password);
        assertEquals("54321", acc.pincode);
        assertEquals("n@x.example", acc.email);
        assertEquals("newbie", a.usernameField.getText().toString());
        assertEquals("", a.registerFields[2].getText().toString()); // secrets cleared

        // The switch back to the login panel is delayed, so the looper clock is moved on 1.6 s.
        // The login server then becomes the sign-up server, 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(View.GONE, a.registerPanel.getVisibility());
        assertEquals(View.VISIBLE, a.loginPanel.getVisibility());
        assertEquals(2, a.selectedServer);
        login(a, "newbie", "pass1 ");
        assertEquals(GameActivity.class.getName(), started(a).getComponent().getClassName());
    }

    /** LoginClickListener 6: the field checks in their order; taps while busy are ignored. */
    @Test public void registrationFieldChecks() throws Exception {
        LoginActivity a = open();
        openRegister(a);
        // Each row holds the expected message followed by the field values. Each row clears the
        // check before it and breaks the next, so the order of the checks is tested. The first row
        // has only seven values, so the eighth field is blank.
        String[][] cases = {
                {"Please fill in all fields.", "u", "e@x", "p", "p", "11111", "11111", "908172"},
                {"Passwords do not match.", "u", "e@x", "p", "q", "11111", "11112", "908172", "908173"},
                {"Pincodes do not match.", "u", "e@x", "p", "p", "11111", "11112", "908172", "908173"},
                {"Pincode must be at least 5 characters.", "u", "e@x", "p", "p", "1111", "1111", "908172", "908173"},
                {"Security keys do not match.", "u", "e@x", "p", "p", "11111", "11111", "908172", "908173"},
                {"Security key must be exactly 6 digits.", "u", "e@x", "p", "p", "11111", "11111", "90817", "90817"},
                {"Security key is too easy. Please choose another.", "u", "e@x", "p", "p", "11111", "11111", "123456", "123456"},
                {"Creating account...", "u", "e@x", "p", "p", "11111", "11111", "908172", "908172"}};
        for (String[] c : cases) {
            fill(a, java.util.Arrays.copyOfRange(c, 1, c.length));
            a.signUpButton.performClick();
            assertEquals(c[0], message(a));
        }
        // The valid row started a registration that waits for a captcha token.
        assertTrue(a.registerInProgress);
        fill(a);
        // While registration is busy, even an empty form is ignored, and no register request is
        // sent because no token ever arrived.
        a.signUpButton.performClick();
        assertEquals("Creating account...", message(a));
        assertEquals(0, requests("POST havoc /api/register"));
    }

    /** Captcha error, the reCAPTCHA fallback token given first, and a refused registration. */
    @Test public void registrationCaptchaErrorAndServerRefusal() throws Exception {
        // The username already exists on havoc, so the server refuses the registration.
        server.addAccount("havoc", "taken", "x", "11111", 0);
        LoginActivity a = open();
        openRegister(a);
        fill(a, "taken", "e@x", "p", "p", "11111", "11111", "908172", "908172");
        a.signUpButton.performClick();
        fromPage(() -> bridge(a).error("timeout"));
        waitFor(() -> !a.registerInProgress);
        // A bridge error ends the attempt, shows this message and clears registerInProgress.
        assertEquals("Captcha failed. Please try again.", message(a));

        // gtoken stores a fallback token ahead of time; tokenField records which form field name
        // it goes under.
        fromPage(() -> bridge(a).gtoken("recaptcha-token"));
        waitFor(() -> "g-recaptcha-response".equals(a.tokenField));
        a.signUpButton.performClick(); // the token is there: sent at once
        waitFor(() -> !a.registerInProgress);
        assertEquals("Username already taken.", message(a));
        // The refused request leaves the existing account untouched. The form keeps the username,
        // clears the password and stays open.
        assertEquals("x", server.accounts("havoc").get("taken").password);
        assertEquals("taken", a.registerFields[0].getText().toString());
        assertEquals("", a.registerFields[2].getText().toString());
        assertEquals(View.VISIBLE, a.registerPanel.getVisibility());
    }

    // ---- new player ----

    @Test public void newPlayerIsOfferedTheRecommendedServer() throws Exception {
        server.recommended = "fury";
        // Built without open(), so the guest tap may come before the gate status and the overlay
        // is awaited.
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        a.guestButton.performClick();
        waitFor(() -> a.overlayView != null);
        assertNotNull(find(a.overlayView, "RECOMMENDED SERVER FOR NEW PLAYERS"));
        // The button shows the recommended server's name in capitals. Choosing it closes the
        // overlay and opens sign-up on that server.
        find(a.overlayView, "FURY").performClick();
        assertNull(a.overlayView);
        assertEquals(View.VISIBLE, a.registerPanel.getVisibility());
        assertEquals(1, a.signUpServer);
        assertEquals("https://fury.service-host.example/captcha.html", shadowOf(a.webView).getLastLoadedUrl());
    }

    @Test public void newPlayerWithASavedAccountLogsIn() throws Exception {
        server.addAccount("strife", "hero", "Secr3t!", "12345", 0);
        // A saved account plus a saved server index of 2 (strife).
        prefs(org.robolectric.RuntimeEnvironment.getApplication()).edit().putString("saved_username", "hero")
                .putString("saved_password", "Secr3t!").putInt("selected_server", 2).commit();
        LoginActivity a = open();
        // The username field is cleared to show that the guest path logs in with the saved
        // account, not with the form.
        a.usernameField.setText("");
        a.guestButton.performClick();
        assertEquals(GameActivity.class.getName(), started(a).getComponent().getClassName());
        assertEquals("hero", env(a).get("RAN_AUTO_USER"));
        assertEquals("strife", env(a).get("RAN_AUTO_SERVER_HOST"));
        assertNull(a.overlayView);
    }
}
