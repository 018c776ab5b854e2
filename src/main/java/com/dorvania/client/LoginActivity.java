/*
 * Builds the whole login screen in code in onCreate and then keeps it in step with the gate
 * status, which ResultTask fetches on its own thread. Listener objects call back into the public
 * methods. serverStates, serverLoads and recommendedServer drive every server label and every
 * check of what can be picked. selectedServer is the login server and signUpServer the sign-up
 * server. Sign-up runs refreshForm to load the captcha page, then a token arrives through
 * CaptchaBridge, then submitRegistration posts the form on a thread. The setting choices, the
 * saved account and the Play update state are kept here and shown in overlays that start hidden.
 */
package com.dorvania.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;

import org.json.JSONObject;

/**
 * Login screen, built in code like DownloadActivity: the server choice with the gate's status,
 * sign-in, sign-up with a captcha, account deletion, language, settings and the Play in-app update.
 * Its choices live in the "dorvania_login" preferences and, for the game, in ranenv.txt.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Must equal the length of SERVER_IDS, SERVER_NAMES, serverStates, serverLoads and
     * registerServers, since loops up to SERVER_COUNT index all of them.
     */
    public static final int SERVER_COUNT = 3;
    /** Host names of the game servers; RanBilling takes the region from them. */
    public static final String[] SERVER_IDS = {"havoc", "fury", "strife"};
    /**
     * Same order as SERVER_IDS, so one index names and addresses a server.
     */
    public static final String[] SERVER_NAMES = {"Havoc", "Fury", "Strife"};
    /** The gate's load words, lightest first; index 3 is full. */
    public static final String[] loadLevels = {"low", "normal", "busy", "full"};
    /** The gate mirrors that serve /api/server_status. */
    public static final String[] mirrorSubdomains = {"gate1", "gate2", "gate3"};
    /** Words shown for a server: its load (0-3), then soon (4) and maintenance (5). */
    public static final String[] statusWords = {"SMOOTH", "NORMAL", "BUSY", "FULL", "SOON", "MAINTENANCE"};
    /** Server clock minus device clock, from the last login reply. */
    public static long clockOffset;
    /** True while the screen exists, so DownloadActivity resumes it. */
    public static boolean running;

    /**
     * Shared by all the view builders below; PANEL is partly see-through (alpha 209 of 255) over
     * the banner.
     */
    static final int RED = Color.parseColor("#d11423"), TITLE_RED = Color.parseColor("#ed1c24"),
            GREY = Color.parseColor("#9e9e9e"), FIELD = Color.argb(255, 44, 34, 36), PANEL = Color.argb(209, 18, 12, 13);

    /** Tasks that wait for the gate status; DispatchTask 9 runs them. */
    public final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    /** Per server: -1 unknown, 0 open, 1 soon, 2 maintenance. */
    public final int[] serverStates = {-1, -1, -1};
    /** Per server: an index of loadLevels, or -1 for no load. */
    public final int[] serverLoads = {-1, -1, -1};
    /** [0] the open server picker dialog, [1] its rows. */
    public final Object[] serverPicker = new Object[2];
    /**
     * -1 means none; isSelectable(-1) is false, so defaultServer skips an unset recommendation.
     */
    public int selectedServer, recommendedServer = -1, signUpServer = -1;
    /**
     * onResume compares it with SystemClock.elapsedRealtime(), so it must come from that same
     * clock.
     */
    public long statusTime;
    /**
     * statusLoading is true from the start of a gate fetch until its status is applied;
     * runWhenIdle queues tasks while it is. updateRequired, once set by setUpdateState(1), is
     * never cleared here.
     */
    public boolean statusLoading, loginInProgress, registerInProgress, rememberChecked, passwordVisible,
            guestPending, updateRequired, immediateUpdate;
    /** The data folder that holds ranenv.txt: external files dir, else files dir. */
    public File envFile;
    /**
     * choices[i] is the chosen label index of ClientUtils.settings[i]; onCreate keeps each one
     * within that setting's labels.
     */
    public int[] choices;
    /**
     * pendingToken is the captcha token and is cleared whenever a new captcha page loads; a null
     * tokenField makes submitRegistration use its default field name.
     */
    public String pendingToken, tokenField;
    /** The captcha page loaded in webView; null forces a reload. */
    public String captchaUrl;
    /**
     * Null when the Play update service could not be set up, and every update path checks for
     * that.
     */
    public AppUpdateManager appUpdateManager;
    public AppUpdateInfo appUpdateInfo;
    public InstallStateListener installListener;
    /**
     * overlayView is the recommended-server overlay; while it is non-null, onUndimmed does not
     * stack another.
     */
    public View rootView, loginPanel, registerPanel, loginButton, guestButton, updateOverlay, overlayView, settingsView;
    public EditText usernameField, passwordField;
    /**
     * Same order as the hints in onCreate: 0 username, 1 email, 2 password, 3 confirm, 4 pincode,
     * 5 confirm, 6 security key, 7 confirm.
     */
    public EditText[] registerFields;
    public WebView webView;
    public ImageView eyeButton;
    public TextView languageButton, serverButton, rememberBox, loginError, registerMessage, signUpButton, laterButton;
    /**
     * setUpdateState shows updateButtons by position, so their order is fixed.
     */
    public TextView[] registerServers, settingsTabs, updateButtons;
    public LinearLayout settingsPage;
    Typeface titleFont, boldFont, textFont;

    @Override public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The language is applied before any translate call, so every label is built in the chosen
        // language.
        ClientUtils.applyLanguage(this);
        running = true;
        // Display cutout handling is set only on Android P and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            Notifications.WindowFlags.applyDisplayCutout(lp);
            getWindow().setAttributes(lp);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // getExternalFilesDir returns null when shared storage is unavailable; internal storage is
        // used then.
        File ext = getExternalFilesDir(null);
        envFile = ext != null ? ext : getFilesDir();
        SharedPreferences prefs = getSharedPreferences("dorvania_login", MODE_PRIVATE);
        SettingEntry[] settings = ClientUtils.settings;
        choices = new int[settings.length];
        for (int i = 0; i < settings.length; i++) {
            // A stored index outside the labels falls back to the default. For example, a stored 5
            // for a setting with three labels becomes defaultIndex.
            int c = prefs.getInt(settings[i].key, settings[i].defaultIndex);
            choices[i] = c >= 0 && c < settings[i].labels.length ? c : settings[i].defaultIndex;
        }
        rememberChecked = prefs.getBoolean("remember_username", true);
        // Clamps to 0..2, so a stored 7 becomes 2 and a stored -1 becomes 0.
        selectedServer = Math.max(0, Math.min(SERVER_COUNT - 1, prefs.getInt("selected_server", 0)));

        // A missing font asset falls back to a system typeface instead of failing the screen.
        try { titleFont = Typeface.createFromAsset(getAssets(), "last_shuriken.ttf"); }
        catch (Exception e) { titleFont = Typeface.DEFAULT_BOLD; }
        try { boldFont = Typeface.createFromAsset(getAssets(), "poppins_bold.ttf"); }
        catch (Exception e) { boldFont = Typeface.DEFAULT_BOLD; }
        try { textFont = Typeface.createFromAsset(getAssets(), "poppins_regular.ttf"); }
        catch (Exception e) { textFont = Typeface.DEFAULT; }

        FrameLayout root = new FrameLayout(this);
        rootView = root;
        root.setBackgroundColor(Color.parseColor("#120c0d"));
        // Without the banner asset only the plain background colour shows.
        try {
            InputStream is = getAssets().open("LaunchBanner.png");
            ImageView bg = new ImageView(this);
            bg.setImageBitmap(android.graphics.BitmapFactory.decodeStream(is));
            is.close();
            bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(bg, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } catch (Exception ignored) {}

        // The card: the screen width minus 70 dp, at most 420 dp, scrolling above the keyboard.
        int cardW = Math.min(getResources().getDisplayMetrics().widthPixels - dp(70), dp(420));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        FrameLayout holder = new FrameLayout(this);
        holder.setPadding(0, dp(48), 0, dp(24));
        scroll.addView(holder, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout card = column();
        card.setBackground(box(PANEL, 12));
        card.setPadding(dp(20), dp(16), dp(20), dp(16));
        // Example: 1080 px wide at density 3 gives 1080 - 210 = 870 against 1260, so the card is
        // 870 px.
        holder.addView(card, new FrameLayout.LayoutParams(cardW, WRAP_CONTENT, Gravity.CENTER));
        root.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Login panel.
        LinearLayout login = column();
        loginPanel = login;
        text(login, ClientUtils.translate("WELCOME BACK"), titleFont, 22, TITLE_RED);
        text(login, ClientUtils.translate("SIGN IN TO CONTINUE"), textFont, 12, GREY);
        text(login, ClientUtils.translate("SELECT SERVER"), boldFont, 11, GREY).setPadding(0, dp(10), 0, 0);
        // Uses the activity itself as listener, and onClick tells it from the Later button by
        // identity.
        serverButton = button(login, "", FIELD, this);
        // registerServers is still null here, so showServer sets the button text and returns
        // early.
        showServer(selectedServer);
        usernameField = field(login, "Username", 1);
        // Built without a parent so it can sit inside the frame with the eye button; 129 is the
        // text class with the password variation.
        passwordField = field(null, "Password", 129);
        passwordField.setCompoundDrawablesWithIntrinsicBounds(new RoundedBoxDrawable(dp(14), dp(16)), null, null, null);
        passwordField.setCompoundDrawablePadding(dp(8));
        // The 48 dp right padding keeps typed text clear of the 44 dp eye button.
        passwordField.setPadding(dp(12), dp(10), dp(48), dp(10));
        FrameLayout pw = new FrameLayout(this);
        pw.addView(passwordField, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        eyeButton = new ImageView(this);
        eyeButton.setPadding(dp(10), dp(10), dp(10), dp(10));
        eyeButton.setOnClickListener(new LoginClickListener(this, 10));
        pw.addView(eyeButton, new FrameLayout.LayoutParams(dp(44), dp(44), Gravity.END | Gravity.CENTER_VERTICAL));
        login.addView(pw, rowParams(8));
        updatePasswordToggle();
        // The saved username and password are filled in only when Remember Me is on.
        if (rememberChecked) {
            usernameField.setText(prefs.getString("saved_username", ""));
            passwordField.setText(prefs.getString("saved_password", ""));
        }
        rememberBox = text(login, "", textFont, 13, Color.WHITE);
        rememberBox.setPadding(0, dp(8), 0, dp(4));
        rememberBox.setOnClickListener(new LoginClickListener(this, 11));
        refreshRememberCheckbox();
        loginError = text(login, "", textFont, 12, TITLE_RED);
        loginError.setVisibility(View.GONE);
        loginButton = button(login, ClientUtils.translate("LOGIN"), RED, new LoginClickListener(this, 13));
        guestButton = button(login, ClientUtils.translate("New? Sign up"), FIELD, new LoginClickListener(this, 12));
        LinearLayout links = new LinearLayout(this);
        links.setGravity(Gravity.CENTER);
        link(links, "Privacy Policy", -1);
        link(links, "Delete Account", 0);
        link(links, "EXIT", 3);
        login.addView(links, rowParams(10));
        card.addView(login);

        // Register panel.
        LinearLayout reg = column();
        registerPanel = reg;
        // Hidden until openRegistration switches panels.
        reg.setVisibility(View.GONE);
        text(reg, ClientUtils.translate("CREATE ACCOUNT"), titleFont, 22, TITLE_RED);
        text(reg, ClientUtils.translate("PICK YOUR SERVER AND SIGN UP"), textFont, 12, GREY);
        LinearLayout servers = new LinearLayout(this);
        registerServers = new TextView[SERVER_COUNT];
        for (int i = 0; i < SERVER_COUNT; i++) {
            TextView v = text(null, "", boldFont, 12, Color.WHITE);
            v.setGravity(Gravity.CENTER);
            v.setPadding(0, dp(6), 0, dp(6));
            // Mode 1 with the button's index makes it the sign-up server choice.
            v.setOnClickListener(new IndexClickListener(this, i, 1));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
            // Every button but the first gets a 4 dp gap on its left.
            p.setMargins(i == 0 ? 0 : dp(4), 0, 0, 0);
            servers.addView(v, p);
            registerServers[i] = v;
        }
        reg.addView(servers, rowParams(10));
        String[] hints = {"Username", "Email", "Password", "Confirm Password", "Pincode", "Confirm Pincode",
                "Security Key (6 digits)", "Confirm Security Key"};
        // Text, email address, then masked text and masked digits.
        int[] types = {1, 33, 129, 129, 129, 129, 18, 18};
        registerFields = new EditText[hints.length];
        // The fields are created in hint order, which registerFields indices and
        // submitRegistration rely on.
        for (int i = 0; i < hints.length; i++) registerFields[i] = field(reg, hints[i], types[i]);
        webView = new WebView(this);
        // JavaScript is on so the captcha page can call the CaptchaBridge object, exposed under
        // the name "CaptchaBridge".
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new CaptchaBridge(this), "CaptchaBridge");
        webView.setBackgroundColor(Color.TRANSPARENT);
        reg.addView(webView, new LinearLayout.LayoutParams(MATCH_PARENT, dp(72)));
        registerMessage = text(reg, "", textFont, 12, Color.WHITE);
        registerMessage.setVisibility(View.GONE);
        signUpButton = button(reg, ClientUtils.translate("SIGN UP"), RED, new LoginClickListener(this, 6));
        button(reg, ClientUtils.translate("Back to login"), FIELD, new LoginClickListener(this, 9));
        card.addView(reg);

        // Top bar: language and settings.
        LinearLayout bar = new LinearLayout(this);
        int lang = languageIndex();
        // Shows the current language label with a dropdown mark; with no RAN_LANG setting the
        // button is blank.
        languageButton = text(bar, lang < 0 ? "" : settings[lang].labels[choices[lang]] + "  ▾", boldFont, 12, Color.WHITE);
        languageButton.setBackground(box(PANEL, 7));
        languageButton.setPadding(dp(12), dp(6), dp(12), dp(6));
        languageButton.setOnClickListener(new LoginClickListener(this, 5));
        TextView settingsButton = text(bar, ClientUtils.translate("SETTINGS"), boldFont, 12, Color.WHITE);
        settingsButton.setBackground(box(PANEL, 7));
        settingsButton.setPadding(dp(12), dp(6), dp(12), dp(6));
        ((LinearLayout.LayoutParams) settingsButton.getLayoutParams()).leftMargin = dp(8);
        // Index 0 with mode 2 opens the first settings tab.
        settingsButton.setOnClickListener(new IndexClickListener(this, 0, 2));
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.END);
        barParams.setMargins(0, dp(10), dp(12), 0);
        root.addView(bar, barParams);

        // Settings: tabs by ClientUtils.categoryNames, one page at a time, DONE saves.
        LinearLayout sc = column();
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        text(head, ClientUtils.translate("SETTINGS"), titleFont, 20, TITLE_RED).setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // Index -1 sends DONE down the save-and-close path of showSettingsPage.
        button(head, ClientUtils.translate("DONE"), RED, new IndexClickListener(this, -1, 2)).setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        sc.addView(head);
        LinearLayout tabs = new LinearLayout(this);
        settingsTabs = new TextView[ClientUtils.categoryNames.length];
        for (int i = 0; i < settingsTabs.length; i++) {
            settingsTabs[i] = segment(tabs, ClientUtils.translate(ClientUtils.categoryNames[i]));
            settingsTabs[i].setOnClickListener(new IndexClickListener(this, i, 2));
        }
        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.addView(tabs);
        sc.addView(tabScroll, rowParams(8));
        ScrollView pageScroll = new ScrollView(this);
        settingsPage = column();
        pageScroll.addView(settingsPage);
        // Zero height with weight 1 lets the page take the remaining height and scroll inside it.
        sc.addView(pageScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        // The settings overlay is the screen width minus 40 dp, capped at 560 dp.
        settingsView = overlay(sc, Math.min(getResources().getDisplayMetrics().widthPixels - dp(40), dp(560)), MATCH_PARENT);

        // Play update: the message tagged "msg" and the buttons of each state.
        LinearLayout uc = column();
        text(uc, ClientUtils.translate("Game Update"), titleFont, 18, TITLE_RED);
        // The tag lets setUpdateState find the message view without keeping a field for it.
        text(uc, "", textFont, 13, Color.WHITE).setTag("msg");
        // Positions 0 to 4 are optional UPDATE, required UPDATE, RESTART, EXIT and Later, matching
        // the shown array in setUpdateState.
        updateButtons = new TextView[] {
                button(uc, ClientUtils.translate("UPDATE"), RED, new LoginClickListener(this, 1)),
                button(uc, ClientUtils.translate("UPDATE"), RED, new LoginClickListener(this, 4)),
                button(uc, ClientUtils.translate("RESTART"), RED, new LoginClickListener(this, 2)),
                button(uc, ClientUtils.translate("EXIT"), FIELD, new LoginClickListener(this, 3)),
                laterButton = button(uc, ClientUtils.translate("Later"), FIELD, this)};
        updateOverlay = overlay(uc, cardW, WRAP_CONTENT);

        // Every overlay was added to root above, so it draws over the card.
        setContentView(root);

        // Gate status from a random mirror first; DispatchTask 9 applies it.
        statusLoading = true;
        // A null URL makes ResultTask go through all three mirrors, starting at the random index
        // 0..2.
        new Thread(new androidx.activity.ResultTask(this, null, new Random().nextInt(3)), "gameclient-gate").start();

        // Setting up the update manager can throw; it is then left null, which turns off every
        // update path.
        try {
            appUpdateManager = new AppUpdateManager(this);
            installListener = new InstallStateListener(this);
            appUpdateManager.registerListener(installListener);
        } catch (Throwable e) {
            Log.w("gameclient", "[update] play update unavailable: " + e);
            appUpdateManager = null;
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Without an update manager there is no update check.
        if (appUpdateManager == null) return;
        long own = 0;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists from P on; older versions read the int versionCode.
            own = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {}
        // The minimum version code comes from the knobs: ranremote.txt, overridden by ranenv.txt.
        long min = 0;
        try {
            // Entries from ranenv.txt replace those of the remote config with the same key.
            LinkedHashMap knobs = ClientUtils.readRemoteConfig(envFile, ClientUtils.readAppVersion(this));
            knobs.putAll(ClientUtils.readEnvFile(envFile));
            Object value = knobs.get("RAN_MIN_VERSION_CODE");
            // A missing or non-numeric value leaves min at 0 because the parse exception is
            // caught; " 42 " gives 42.
            if (value != null) min = Long.parseLong(((String) value).trim());
        } catch (Exception ignored) {}
        try {
            // Both version codes go to AppUpdateInfoListener along with the activity.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new AppUpdateInfoListener(this, own, min));
        } catch (Throwable e) {
            Log.w("gameclient", "[update] check failed: " + e);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (appUpdateManager != null) {
            try {
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new BillingListener(this));
            } catch (Throwable e) {
                Log.w("gameclient", "[update] resume check failed: " + e);
            }
        }
        // A gate status older than a minute, or none at all, is asked for again.
        if (!statusLoading && SystemClock.elapsedRealtime() - statusTime > 60000) {
            // The flag is set before the thread starts, so a second onResume cannot start a
            // parallel fetch; at startup it is already true from onCreate.
            statusLoading = true;
            new Thread(new androidx.activity.ResultTask(this, null, new Random().nextInt(3)), "gameclient-gate").start();
        }
    }

    @Override protected void onDestroy() {
        // Cleared so DownloadActivity no longer treats the screen as alive.
        running = false;
        if (appUpdateManager != null && installListener != null) {
            try { appUpdateManager.unregisterListener(installListener); } catch (Throwable ignored) {}
        }
        super.onDestroy();
    }

    /** Opens the server picker, or hides the update overlay (Later). */
    @Override public void onClick(View v) {
        // Besides serverButton, the only view that uses this listener is the Later button.
        if (v != serverButton) {
            updateOverlay.setVisibility(View.GONE);
            return;
        }
        LinearLayout list = column();
        list.setPadding(dp(20), dp(8), dp(20), 0);
        TextView[] rows = new TextView[SERVER_COUNT];
        // Mode 3 rows call pickServer for their index.
        for (int i = 0; i < SERVER_COUNT; i++) rows[i] = button(list, "", FIELD, new IndexClickListener(this, i, 3));
        button(list, ClientUtils.translate("CREATE ACCOUNT"), RED, new LoginClickListener(this, 7));
        // The rows are stored before the dialog so refreshPicker can relabel them while it is
        // open.
        serverPicker[1] = rows;
        serverPicker[0] = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle(ClientUtils.translate("SELECT SERVER")).setView(list)
                .setNegativeButton(ClientUtils.translate("Cancel"), null).show();
        // Fills in the row labels at once instead of leaving them empty until the next status.
        refreshPicker();
    }

    // ---- servers ----

    public static JSONObject fetchJson(LoginActivity activity, String url) {
        // Returns null when the activity is finishing, on any code other than 200, and on any
        // exception, so callers treat null as failure.
        if (activity.isFinishing()) return null;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestProperty("Accept", "application/json");
            try {
                // A non-200 reply skips the return, and the finally block still disconnects.
                if (c.getResponseCode() == 200)
                    return new JSONObject(new String(DownloadActivity.readBytes(c.getInputStream()), StandardCharsets.UTF_8));
            } finally { c.disconnect(); }
        } catch (Exception e) {
            Log.w("dorvania", "[gate] GET " + url + ": " + e);
        }
        return null;
    }

    public static int indexOf(String[] values, String value) {
        // Returns the first match, or -1 when no element equals value.
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return -1;
    }

    /** Open by the last known status. */
    public boolean isServerAvailable(int i) {
        // With the states -1 unknown, 0 open, 1 soon and 2 maintenance, only 0 counts here; state
        // 1 is enabled and not selectable, state -1 is enabled and selectable.
        return i >= 0 && i < SERVER_COUNT && serverStates[i] == 0;
    }

    /** Not under maintenance, so it can answer account requests. */
    public boolean isServerEnabled(int i) {
        return i >= 0 && i < SERVER_COUNT && serverStates[i] != 2;
    }

    /** Can be picked to log in or sign up: open, or no status yet. */
    public boolean isSelectable(int i) {
        return i >= 0 && i < SERVER_COUNT && serverStates[i] <= 0;
    }

    /** The recommended server, else the login server, else the first one that can be picked. */
    public int defaultServer() {
        if (isSelectable(recommendedServer)) return recommendedServer;
        if (isSelectable(selectedServer)) return selectedServer;
        for (int i = 0; i < SERVER_COUNT; i++) if (isSelectable(i)) return i;
        // When nothing can be picked it still returns 0, so callers always get a valid index.
        return 0;
    }

    /**
     * Example: state 2 gives word 5 (MAINTENANCE); state 0 with load 2 gives BUSY; state -1 with
     * load -1 adds no word, as in "Fury  ·  BUSY  ·  RECOMMENDED".
     */
    String serverLabel(int i) {
        int state = serverStates[i];
        int word = state > 0 ? 3 + state : serverLoads[i];
        return SERVER_NAMES[i] + (word >= 0 ? "  ·  " + ClientUtils.translate(statusWords[word]) : "")
                + (i == recommendedServer ? "  ·  " + ClientUtils.translate("RECOMMENDED") : "");
    }

    /** Makes server i the login server and shows its status. */
    public void showServer(int i) {
        // An index out of range keeps the previous server but still refreshes the label.
        if (i >= 0 && i < SERVER_COUNT) selectedServer = i;
        serverButton.setText(serverLabel(selectedServer) + "  ▾");
        // Null during onCreate, before the register panel exists.
        if (registerServers == null) return;
        applySelection();
        // The captcha form is refreshed only while the sign-up panel is visible.
        if (registerPanel.getVisibility() == View.VISIBLE) refreshForm();
    }

    public void refreshPicker() {
        // A dialog closed some other way has its reference dropped, so this can run on every
        // status change.
        AlertDialog dialog = (AlertDialog) serverPicker[0];
        if (dialog == null || !dialog.isShowing()) {
            serverPicker[0] = null;
            return;
        }
        TextView[] rows = (TextView[]) serverPicker[1];
        for (int i = 0; i < rows.length; i++) {
            rows[i].setText(serverLabel(i));
            // The current login server's row is red, the others use the field colour.
            rows[i].setBackground(box(i == selectedServer ? RED : FIELD, 7));
            rows[i].setAlpha(isSelectable(i) ? 1f : 0.5f);
        }
    }

    /** A server row of the picker: log in there. */
    public void pickServer(int i) {
        showServer(i);
        if (serverPicker[0] != null) ((AlertDialog) serverPicker[0]).dismiss();
        serverPicker[0] = null;
    }

    /** Runs now, or once the gate status has arrived. */
    public void runWhenIdle(Runnable task) {
        // Otherwise the task runs right away on the caller's thread.
        if (statusLoading) pendingTasks.add(task);
        else task.run();
    }

    // ---- login ----

    public void showLoginError(String message) {
        // A null message hides the line.
        loginError.setText(message);
        loginError.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    public void updatePasswordToggle() {
        // The slashed eye hides the password again.
        eyeButton.setImageDrawable(new EyeIconDrawable(GREY, dp(22), dp(22), passwordVisible));
    }

    public void refreshRememberCheckbox() {
        // The box is drawn as a ballot-box character in front of the label.
        rememberBox.setText((rememberChecked ? "☑  " : "☐  ") + ClientUtils.translate("Remember Me"));
    }

    public boolean hasSavedAccount() {
        SharedPreferences p = getSharedPreferences("dorvania_login", MODE_PRIVATE);
        // Both the username and the password must be non-empty.
        return !p.getString("saved_username", "").isEmpty() && !p.getString("saved_password", "").isEmpty();
    }

    /** Fills in the saved account and its server, then logs in. */
    public void useSavedAccount() {
        SharedPreferences p = getSharedPreferences("dorvania_login", MODE_PRIVATE);
        usernameField.setText(p.getString("saved_username", ""));
        passwordField.setText(p.getString("saved_password", ""));
        // Uses the stored server, or the current one when none was saved; showServer ignores an
        // index out of range.
        showServer(p.getInt("selected_server", selectedServer));
        // Goes through the same listener action 13 as the LOGIN button.
        new LoginClickListener(this, 13).onClick(loginButton);
    }

    /** Before the game starts: the settings go to the preferences and to ranenv.txt. */
    public void prepareLaunch() {
        // The preferences are written first, then ranenv.txt from the same choices.
        saveChoices();
        persistSettings();
    }

    // ---- new player and sign-up ----

    /** After the gate status: offer the recommended server, or go to the sign-up form. */
    public void onUndimmed() {
        int r = recommendedServer;
        // An overlay already showing means nothing new is built.
        if (overlayView != null) return;
        // With no recommendation the sign-up form opens directly.
        if (r < 0) {
            openRegistration(this);
            return;
        }
        LinearLayout c = column();
        text(c, ClientUtils.translate("RECOMMENDED SERVER FOR NEW PLAYERS"), titleFont, 16, TITLE_RED);
        text(c, ClientUtils.format("%s has the fewest players online right now, the best place to start a new account.", SERVER_NAMES[r]), textFont, 13, Color.WHITE);
        text(c, ClientUtils.translate("You can still change the server on the sign-up form."), textFont, 11, GREY);
        // Mode 0 with index r removes the overlay and opens sign-up on that server.
        button(c, SERVER_NAMES[r].toUpperCase(), RED, new IndexClickListener(this, r, 0));
        // Index -1 only closes the overlay.
        button(c, ClientUtils.translate("NOT NOW"), FIELD, new IndexClickListener(this, -1, 0));
        // The same width rule as the main card.
        overlayView = overlay(c, Math.min(getResources().getDisplayMetrics().widthPixels - dp(70), dp(420)), WRAP_CONTENT);
        overlayView.setVisibility(View.VISIBLE);
    }

    /** The sign-up page for server index; a negative index stays on the login page. */
    public void showSignUp(int index) {
        // signUpServer is left as it was for a negative index.
        if (index < 0) return;
        signUpServer = index;
        openRegistration(this);
    }

    public static void openRegistration(LoginActivity activity) {
        // The picker is closed before sign-up opens, and its reference cleared so refreshPicker
        // skips it.
        if (activity.serverPicker[0] != null) ((AlertDialog) activity.serverPicker[0]).dismiss();
        activity.serverPicker[0] = null;
        // Calls listener action 8 directly, as a click on the register panel would.
        new LoginClickListener(activity, 8).onClick(activity.registerPanel);
    }

    public void prepareRegisterPanel() {
        // The server row is updated before refreshForm picks the captcha page.
        applySelection();
        registerMessage.setVisibility(View.GONE);
        refreshForm();
    }

    public void focusRegisterFields() {
        registerFields[0].requestFocus();
    }

    /** Highlights the chosen sign-up server and dims those that cannot be picked. */
    public void applySelection() {
        highlightOption(registerServers, signUpServer);
        for (int i = 0; i < SERVER_COUNT; i++) {
            int state = serverStates[i];
            // A state above 0 adds a second line: 1 gives SOON, 2 gives MAINTENANCE.
            registerServers[i].setText(SERVER_NAMES[i] + (state > 0 ? "\n" + ClientUtils.translate(statusWords[3 + state]) : ""));
            // Servers that cannot be picked are drawn at 40 percent opacity.
            registerServers[i].setAlpha(isSelectable(i) ? 1f : 0.4f);
        }
    }

    /**
     * Loads the sign-up server's captcha page unless it is already shown. A server that can no
     * longer be picked gives way to defaultServer() on the form, unless a sign-up is on its way.
     */
    public void refreshForm() {
        // While a sign-up is being sent the chosen server is kept even if its status changed.
        if (!isSelectable(signUpServer) && !registerInProgress) {
            signUpServer = defaultServer();
            applySelection();
        }
        // Example: signUpServer 1 gives the captcha page on the fury host.
        String url = "https://" + SERVER_IDS[signUpServer] + ".service-host.example/captcha.html";
        // The same URL loads nothing, so a token already solved on it stays; a null captchaUrl
        // forces the reload.
        if (!url.equals(captchaUrl)) {
            captchaUrl = url;
            // A token belongs to the page that issued it, so it is dropped with the old page.
            pendingToken = null;
            webView.loadUrl(url);
        }
    }

    public String fieldText(int i) {
        // Trimmed; the password is read from registerFields[2] untrimmed instead.
        return registerFields[i].getText().toString().trim();
    }

    public void setRegisterBusy(boolean busy) {
        // The button is only dimmed while busy, not disabled.
        registerInProgress = busy;
        signUpButton.setAlpha(busy ? 0.5f : 1f);
    }

    public void showMessage(String message, boolean error) {
        registerMessage.setText(message);
        // Green for success, the title red for errors.
        registerMessage.setTextColor(error ? TITLE_RED : Color.parseColor("#7bd88f"));
        registerMessage.setVisibility(View.VISIBLE);
    }

    /** Sends the checked form with the captcha token to the chosen server. */
    public void submitRegistration() {
        // Without a token nothing is sent and the busy flag is cleared again.
        if (pendingToken == null || pendingToken.isEmpty()) {
            setRegisterBusy(false);
            showMessage(ClientUtils.translate("Captcha failed. Please try again."), true);
            return;
        }
        // Names pair by position with values; the confirm fields 3, 5 and 7 are not sent.
        String[] names = {"username", "email", "password", "pincode", "security_key",
                tokenField != null ? tokenField : "cf-turnstile-response"};
        // The password goes as typed, as at login.
        String[] values = {fieldText(0), fieldText(1), registerFields[2].getText().toString(), fieldText(4), fieldText(6), pendingToken};
        StringBuilder form = new StringBuilder();
        // Every Java platform supports UTF-8, so the encoding exception is not raised in practice.
        try {
            for (int k = 0; k < names.length; k++)
                form.append(k == 0 ? "" : "&").append(URLEncoder.encode(names[k], "UTF-8")).append('=').append(URLEncoder.encode(values[k], "UTF-8"));
        } catch (java.io.UnsupportedEncodingException ignored) {}
        String url = "https://" + SERVER_IDS[signUpServer] + ".service-host.example/api/register";
        // The post runs on its own thread through LoginCallback with the URL and the encoded form.
        new Thread(new LoginCallback(this, url, form.toString()), "gameclient-register").start();
    }

    /** After a reply: secrets and the used token go, a fresh captcha is loaded. */
    public void clearRegistration() {
        // Starts at index 2, so the username and email stay filled in and the secret fields are
        // emptied.
        for (int i = 2; i < registerFields.length; i++) registerFields[i].setText("");
        pendingToken = null;
        // A null captchaUrl makes refreshForm reload even for the same server.
        captchaUrl = null;
        refreshForm();
    }

    /** 1.6 s after a sign-up: back to the login panel on the new account's server. */
    public static void deliver(Object result) {
        // Only the activity itself is accepted as result; anything else is ignored.
        if (!(result instanceof LoginActivity)) return;
        LoginActivity activity = (LoginActivity) result;
        if (activity.isFinishing()) return;
        // The login server becomes the server the account was created on.
        activity.showServer(activity.signUpServer);
        activity.registerPanel.setVisibility(View.GONE);
        activity.loginPanel.setVisibility(View.VISIBLE);
        // The password is cleared and focused for the user to type in.
        activity.passwordField.setText("");
        activity.passwordField.requestFocus();
    }

    // ---- delete account, links ----

    public void showAlert(String title, String message) {
        // No dialog is shown once the activity is finishing.
        if (isFinishing()) return;
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).setTitle(title)
                .setMessage(message).setPositiveButton(ClientUtils.translate("OK"), null).show();
    }

    public void openUrl(String url) {
        try {
            // With no app to handle the URL, ActivityNotFoundException is caught and logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.w("gameclient", "[login] cannot open " + url + ": " + e);
        }
    }

    // ---- language and settings ----

    int languageIndex() {
        // Returns the first setting whose envKey is RAN_LANG, or -1, which callers check.
        for (int i = 0; i < ClientUtils.settings.length; i++)
            if ("RAN_LANG".equals(ClientUtils.settings[i].envKey)) return i;
        return -1;
    }

    public void saveChoices() {
        SharedPreferences.Editor editor = getSharedPreferences("dorvania_login", MODE_PRIVATE).edit();
        // Keys are the settings' own keys, the same ones onCreate reads.
        for (int i = 0; i < choices.length; i++) editor.putInt(ClientUtils.settings[i].key, choices[i]);
        // apply() writes in the background and does not wait.
        editor.apply();
    }

    /** Writes each RAN_* setting to ranenv.txt; an empty value removes the key (the default). */
    public void persistSettings() {
        HashMap<String, String> env = new HashMap<>();
        SettingEntry[] settings = ClientUtils.settings;
        for (int i = 0; i < settings.length; i++) {
            SettingEntry e = settings[i];
            // Settings without an env key are not written to the file.
            if (e.envKey == null || e.envKey.isEmpty()) continue;
            // A choice outside envValues writes an empty value.
            env.put(e.envKey, choices[i] >= 0 && choices[i] < e.envValues.length ? e.envValues[choices[i]] : "");
        }
        ClientUtils.writeEnvFile(envFile, env);
    }

    public void highlightOption(TextView[] views, int choice) {
        // A choice of -1 or out of range leaves every option unhighlighted.
        for (int k = 0; k < views.length; k++) {
            views[k].setBackground(box(k == choice ? RED : FIELD, 6));
            views[k].setTextColor(k == choice ? Color.WHITE : GREY);
        }
    }

    /** A settings tab: shows its page; -1 (DONE) saves, writes ranenv.txt and closes. */
    public void showSettingsPage(int page) {
        SettingEntry[] settings = ClientUtils.settings;
        if (page < 0) {
            int lang = languageIndex();
            // Compared with the stored value before saveChoices overwrites it; after the save the
            // two would always match.
            boolean changed = lang >= 0 && choices[lang]
                    != getSharedPreferences("dorvania_login", MODE_PRIVATE).getInt(settings[lang].key, settings[lang].defaultIndex);
            saveChoices();
            persistSettings();
            settingsView.setVisibility(View.GONE);
            if (changed) {
                ClientUtils.applyLanguage(this);
                // recreate() rebuilds the screen so every text is drawn in the new language.
                recreate();
            }
            return;
        }
        settingsView.setVisibility(View.VISIBLE);
        highlightOption(settingsTabs, page);
        LinearLayout p = settingsPage;
        // The page is rebuilt from scratch each time a tab is opened.
        p.removeAllViews();
        for (int i = 0; i < settings.length; i++) {
            SettingEntry e = settings[i];
            // Only settings whose category equals the tab index are listed.
            if (e.category != page) continue;
            if (e.section != null) text(p, ClientUtils.translate(e.section), boldFont, 13, TITLE_RED).setPadding(0, dp(12), 0, 0);
            text(p, ClientUtils.translate(e.title), boldFont, 14, Color.WHITE).setPadding(0, dp(8), 0, 0);
            if (!e.description.isEmpty()) text(p, ClientUtils.translate(e.description), textFont, 11, GREY);
            // Up to four choices fit as segments; longer lists open a menu.
            if (e.labels.length > 4) {
                // choices[i] picks the label shown; PopupMenuOpener gets the labels and the
                // setting index i.
                TextView anchor = button(p, ClientUtils.translate(e.labels[choices[i]]) + "  ▾", FIELD, null);
                anchor.setOnClickListener(new PopupMenuOpener(this, anchor, e.labels, i));
            } else {
                LinearLayout row = new LinearLayout(this);
                TextView[] views = new TextView[e.labels.length];
                for (int v = 0; v < views.length; v++) {
                    views[v] = segment(row, ClientUtils.translate(e.labels[v]));
                    // Each segment knows its setting, its option and its row, so it can highlight
                    // the row again.
                    views[v].setOnClickListener(new SelectionClickListener(this, i, v, views));
                }
                highlightOption(views, choices[i]);
                p.addView(row, rowParams(4));
            }
        }
        // Tab 1 also lists read-only device facts.
        if (page == 1) {
            android.util.DisplayMetrics m = getResources().getDisplayMetrics();
            String[][] facts = {{"Phone Model", Build.MANUFACTURER + " " + Build.MODEL},
                    {"System Version", "Android " + Build.VERSION.RELEASE},
                    {"Screen Resolution", m.widthPixels + " x " + m.heightPixels},
                    {"Hardware", Build.HARDWARE}, {"App Version", ClientUtils.readAppVersion(this)}};
            for (String[] f : facts) text(p, ClientUtils.translate(f[0]) + ":  " + f[1], textFont, 13, Color.WHITE).setPadding(0, dp(8), 0, 0);
        }
    }

    // ---- Play in-app update ----

    /** 0 optional, 1 required (blocks login), 2 downloaded. */
    public void setUpdateState(int state) {
        // Once a required update is seen it stays required for this screen.
        if (state == 1) updateRequired = true;
        ((TextView) updateOverlay.findViewWithTag("msg")).setText(ClientUtils.translate(state == 0
                ? "A new version is available on Google Play" : state == 1 ? "Update required to play" : "Update downloaded"));
        // Example: state 0 shows the optional UPDATE and Later; state 1 shows the required UPDATE
        // and EXIT; state 2 shows RESTART, then EXIT if required or else Later.
        boolean[] shown = {state == 0, state == 1, state == 2, updateRequired, !updateRequired};
        for (int k = 0; k < shown.length; k++) updateButtons[k].setVisibility(shown[k] ? View.VISIBLE : View.GONE);
        updateOverlay.setVisibility(View.VISIBLE);
    }

    static boolean startFlow(LoginActivity activity, int type) {
        try {
            // False when the manager or the update info is missing, or when Play did not start the
            // flow.
            return activity.appUpdateManager != null && activity.appUpdateInfo != null
                    && activity.appUpdateManager.startUpdateFlowForResult(activity.appUpdateInfo, type, activity, 4711);
        } catch (Throwable e) {
            Log.w("gameclient", "[update] flow failed: " + e);
            return false;
        }
    }

    /** The flow for the current state: immediate when required, else flexible. */
    public static void launchUpdateFlow(LoginActivity activity) {
        // A required update always uses the immediate flow; otherwise the flexible one.
        activity.immediateUpdate = activity.updateRequired;
        requestAppUpdate(activity);
    }

    /** Starts the Play flow (1 immediate, 0 flexible); without one, opens the store page. */
    public static void requestAppUpdate(LoginActivity activity) {
        if (!startFlow(activity, activity.immediateUpdate ? 1 : 0)) {
            // Falls back to the Play store page; openUrl only logs when no store app can open it.
            activity.openUrl("market://details?id=" + activity.getPackageName());
        }
    }

    /** Picks up an immediate update that is already running. */
    public static void resumeUpdate(LoginActivity activity) {
        // Whether the flow actually started is not checked.
        startFlow(activity, 1);
    }

    // ---- views ----

    public int dp(float v) {
        // Rounds to the nearest pixel: 70 dp at density 2.625 is 183.75 + 0.5, giving 184.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    GradientDrawable box(int color, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    LinearLayout.LayoutParams rowParams(int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.topMargin = dp(topDp);
        return p;
    }

    TextView text(LinearLayout parent, String s, Typeface font, float sp, int color) {
        TextView v = new TextView(this);
        v.setText(s);
        v.setTypeface(font);
        v.setTextSize(sp);
        v.setTextColor(color);
        // With a null parent the caller places the view itself.
        if (parent != null) parent.addView(v, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return v;
    }

    TextView button(LinearLayout parent, String s, int color, View.OnClickListener listener) {
        // Buttons are styled TextViews with the bold font.
        TextView v = text(null, s, boldFont, 14, Color.WHITE);
        v.setGravity(Gravity.CENTER);
        v.setBackground(box(color, 7));
        v.setPadding(dp(12), dp(10), dp(12), dp(10));
        v.setOnClickListener(listener);
        // Unlike text(), it always adds to the parent, so parent must not be null.
        parent.addView(v, rowParams(8));
        return v;
    }

    TextView segment(LinearLayout row, String s) {
        TextView v = text(null, s, boldFont, 12, GREY);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(10), dp(6), dp(10), dp(6));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        // A 4 dp gap after each segment.
        p.rightMargin = dp(4);
        row.addView(v, p);
        return v;
    }

    void link(LinearLayout row, String s, int action) {
        TextView v = text(row, ClientUtils.translate(s), textFont, 12, GREY);
        v.setPadding(dp(8), dp(4), dp(8), dp(4));
        // The action code goes unchanged to LoginClickListener.
        v.setOnClickListener(new LoginClickListener(this, action));
    }

    EditText field(LinearLayout parent, String hint, int inputType) {
        EditText e = new EditText(this);
        e.setHint(ClientUtils.translate(hint));
        e.setSingleLine(true);
        e.setInputType(inputType);
        e.setTypeface(textFont);
        e.setTextSize(14);
        e.setTextColor(Color.WHITE);
        e.setHintTextColor(GREY);
        e.setBackground(box(FIELD, 7));
        e.setPadding(dp(12), dp(10), dp(12), dp(10));
        if (parent != null) parent.addView(e, rowParams(8));
        return e;
    }

    /** A dimmed full-screen layer over the screen, hidden, with content as a centred card. */
    FrameLayout overlay(LinearLayout content, int widthPx, int heightPx) {
        FrameLayout layer = new FrameLayout(this);
        // Black at alpha 170 dims the screen behind the card.
        layer.setBackgroundColor(Color.argb(170, 0, 0, 0));
        // Clickable so taps on the dim area do not reach the views underneath.
        layer.setClickable(true);
        content.setBackground(box(Color.argb(240, 18, 12, 13), 12));
        content.setPadding(dp(20), dp(16), dp(20), dp(16));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER);
        p.setMargins(0, dp(16), 0, dp(16));
        layer.addView(content, p);
        // Starts hidden; callers make it visible.
        layer.setVisibility(View.GONE);
        ((ViewGroup) rootView).addView(layer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return layer;
    }
}
