/*
 * Robolectric tests for the login screen's secondary features, reusing LoginActivityTest's static
 * helpers and the same per-test GameServer setup. Delete account runs through a server list and a
 * confirm dialog down to the server's account map. The language test checks that the screen is
 * recreated and that the choice survives a reset locale. The settings test follows picks on the
 * settings pages into preferences and ranenv.txt. The update test swaps in an AppUpdateManager
 * subclass before start and replays lifecycle steps to reach each overlay state.
 */
package com.dorvania.client;

import static com.dorvania.client.LoginActivityTest.env;
import static com.dorvania.client.LoginActivityTest.find;
import static com.dorvania.client.LoginActivityTest.open;
import static com.dorvania.client.LoginActivityTest.prefs;
import static com.dorvania.client.LoginActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The login screen's other jobs: delete account, language, settings, Play update, links. */
@RunWith(RobolectricTestRunner.class)
public class LoginSettingsTest {
    /**
     * Created anew before each test so server state never leaks between tests.
     */
    GameServer server;

    @Before public void startServer() throws Exception {
        server = new GameServer(LoginActivity.SERVER_IDS, null);
        GameServer.install();
    }

    @After public void stopServer() {
        // The language test changes the static locale, so it is set back to English after every
        // test.
        server.stop();
        ClientUtils.setLocale("en");
    }

    static AlertDialog latest() {
        // The most recently shown dialog, cast for the AlertDialog shadow calls.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // ---- delete an account ----

    @Test public void deleteAccountOnAChosenServer() throws Exception {
        server.addAccount("strife", "victim", "pw", "12345", 0);
        // Havoc in maintenance drops out of the delete list, leaving Fury and Strife.
        server.states[0] = "maintenance";
        LoginActivity a = open();
        a.usernameField.setText("victim");
        find(a.loginPanel, "Delete Account").performClick();
        assertArrayEquals(new CharSequence[] {"Fury", "Strife"}, shadowOf(latest()).getItems());
        shadowOf(latest()).clickOnItem(1);
        AlertDialog confirm = latest();
        assertTrue(shadowOf(confirm).getMessage().toString().contains(" on Strife."));
        ViewGroup box = (ViewGroup) shadowOf(confirm).getView();
        // The confirm box holds username, password and pincode fields in that order, and the
        // username is copied from the login form.
        assertEquals("victim", ((EditText) box.getChildAt(0)).getText().toString());
        ((EditText) box.getChildAt(1)).setText("pw");
        ((EditText) box.getChildAt(2)).setText("12345");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm dialog is replaced by a result dialog once the request returns.
        waitFor(() -> latest() != confirm);
        assertEquals("Your account and its data have been permanently deleted.", shadowOf(latest()).getMessage().toString());
        assertTrue(server.requests.contains("POST strife /api/delete_account"));
        assertFalse(server.accounts("strife").containsKey("victim"));
    }

    // ---- language ----

    @Test public void languagePickRecreatesTheScreenInThatLanguage() throws Exception {
        // The controller is kept because recreation swaps in a new activity that only c.get()
        // returns.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = c.get();
        a.languageButton.performClick();
        assertEquals("English", shadowOf(latest()).getItems()[0].toString());
        // The second item is stored as language index 1 and written to the env as "th".
        shadowOf(latest()).clickOnItem(1);
        assertEquals(1, prefs(a).getInt("language", 0));
        assertEquals("th", env(a).get("RAN_LANG"));
        // Idling lets the pending recreate run.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        LoginActivity b = c.get();
        assertNotEquals(a, b);
        assertNotEquals("LOGIN", ClientUtils.translate("LOGIN"));
        String login = ClientUtils.translate("LOGIN");
        assertEquals(login, ((TextView) b.loginButton).getText().toString());
        assertEquals("ไทย  ▾", b.languageButton.getText().toString());

        ClientUtils.setLocale("en"); // a new process: the stored language, no translation cached
        LoginActivity fresh = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The new activity reads the stored language and translates again, which gives the same
        // text as before the locale reset.
        assertEquals(login, ((TextView) fresh.loginButton).getText().toString());
    }

    // ---- settings ----

    /** The control after a setting's title on the settings page: a segment row or a menu anchor. */
    static View control(LinearLayout page, String title) {
        // Starts just after the title view and skips plain, non-clickable views until it reaches a
        // ViewGroup (a segment row) or a clickable view (a menu anchor). The loop relies on such a
        // view following the title.
        int i = page.indexOfChild(find(page, title)) + 1;
        while (!(page.getChildAt(i) instanceof ViewGroup) && !page.getChildAt(i).isClickable()) i++;
        return page.getChildAt(i);
    }

    @Test public void settingsAreSavedAndWrittenForTheGame() throws Exception {
        LoginActivity a = open();
        find(a.rootView, "SETTINGS").performClick();
        assertEquals(View.VISIBLE, a.settingsView.getVisibility());
        find(control(a.settingsPage, "Show FPS"), "On").performClick();
        TextView uiSize = (TextView) control(a.settingsPage, "UI Size");
        uiSize.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The fifth item is "80%", stored as index 4. The env gets 550 instead of the index, so
        // the game receives a derived value.
        MenuItem eighty = menu.getMenu().getItem(4);
        assertEquals("80%", eighty.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(eighty);
        assertEquals("80%  ▾", uiSize.getText().toString());
        // Game Options switches to another page, so later titles are looked up again on
        // settingsPage.
        find(a.settingsView, "Game Options").performClick();
        find(control(a.settingsPage, "Character Shadows"), "High").performClick();
        // DONE hides the page and writes the preferences and the env seen below.
        find(a.settingsView, "DONE").performClick();

        assertEquals(View.GONE, a.settingsView.getVisibility());
        assertEquals(1, prefs(a).getInt("show_fps", 0));
        assertEquals(4, prefs(a).getInt("ui_size", 0));
        assertEquals(3, prefs(a).getInt("game_shadow_char", 0));
        assertEquals("1", env(a).get("RAN_SHOW_FPS"));
        assertEquals("550", env(a).get("RAN_UI_SIZE"));
        assertEquals("3", env(a).get("RAN_OPT_SHADOW_CHAR"));
        assertFalse(env(a).containsKey("RAN_PC_MODE")); // default: no key
    }

    // ---- Play in-app update ----

    /** The screen's own checks: on start (own version 1, minimum from the knobs), on resume. */
    @Test public void playUpdateOptionalRequiredAndDownloaded() throws Exception {
        // Only created, so the update manager can be replaced before start() runs the check.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).create();
        LoginActivity a = c.get();
        List<String> calls = new ArrayList<>();
        // Records each update-flow type and each completeUpdate call without starting anything;
        // the flow reports false.
        a.appUpdateManager = new AppUpdateManager(a) {
            @Override public boolean startUpdateFlowForResult(AppUpdateInfo i, int type, Activity x, int code) {
                calls.add("flow " + type);
                return false;
            }
            @Override public void completeUpdate() { calls.add("complete"); }
        };
        a.appUpdateManager.info = new AppUpdateInfo(2, 0, 2, 0);
        // Start and resume run the check against the info set above.
        c.start().resume();
        waitFor(() -> !a.statusLoading);
        TextView msg = (TextView) a.updateOverlay.findViewWithTag("msg");
        String store = "market://details?id=" + a.getPackageName();
        assertEquals("A new version is available on Google Play", msg.getText().toString());
        // Five flags for updateButtons 0 to 4; only the optional-update button and the fifth
        // button show.
        assertVisible(a, true, false, false, false, true);
        // The first button opens the Play Store page for this package.
        a.updateButtons[0].performClick();
        assertEquals(store, shadowOf(a).getNextStartedActivity().getDataString());
        // An install-state callback updates the overlay message while it stays shown.
        a.installListener.onStateUpdate(new InstallState(2));
        assertEquals("Downloading update\u2026", msg.getText().toString());
        a.laterButton.performClick();
        assertEquals(View.GONE, a.updateOverlay.getVisibility());

        // Raising the minimum version in the env, then stopping and restarting, reruns the check
        // and makes the update required.
        java.nio.file.Files.writeString(new java.io.File(a.envFile, "ranenv.txt").toPath(), "RAN_MIN_VERSION_CODE=2\n");
        c.pause().stop().start().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Update required to play", msg.getText().toString());
        assertVisible(a, false, true, false, true, false);
        // Login is blocked while the update is required, with the same text shown as the login
        // error.
        a.loginButton.performClick();
        assertEquals("Update required to play", a.loginError.getText().toString());
        a.updateButtons[1].performClick();
        assertEquals(store, shadowOf(a).getNextStartedActivity().getDataString());

        // New update info, then pause and resume rerun the check, which now reports the update as
        // downloaded.
        a.appUpdateManager.info = new AppUpdateInfo(2, 11, 2, 0);
        c.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Update downloaded", msg.getText().toString());
        assertVisible(a, false, false, true, true, false);
        a.updateButtons[2].performClick();
        // Over the whole test the manager saw exactly these three calls, in this order.
        assertEquals(List.of("flow 0", "flow 1", "complete"), calls);
        a.updateButtons[3].performClick();
        // The fourth update button closes the screen.
        assertTrue(a.isFinishing());
    }

    static void assertVisible(LoginActivity a, boolean... shown) {
        assertEquals(View.VISIBLE, a.updateOverlay.getVisibility());
        // Checks only as many buttons as flags are given.
        for (int k = 0; k < shown.length; k++)
            assertEquals("button " + k, shown[k] ? View.VISIBLE : View.GONE, a.updateButtons[k].getVisibility());
    }

    // ---- privacy policy and exit ----

    @Test public void privacyLinkAndExit() throws Exception {
        LoginActivity a = open();
        // The privacy link opens an ACTION_VIEW intent and leaves the screen open, while EXIT
        // finishes it.
        find(a.loginPanel, "Privacy Policy").performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://gameclient.example/legal/privacy.html", view.getDataString());
        assertFalse(a.isFinishing());
        find(a.loginPanel, "EXIT").performClick();
        assertTrue(a.isFinishing());
    }
}
