/*
 * Robolectric tests that drive the game screen and its helpers, then check what reached the native
 * engine by reading back the messages logged under the "engine" tag. Each test calls start, which
 * resets the billing singleton and builds a fresh GameActivity. tearDown destroys that screen
 * unless the test already did. The find and keyboard helpers locate views by type and label and
 * push an IME inset through the window's insets controller. The tests cover keyboard height
 * reports, surface and memory events, keep-alive and shutdown on pause and finish, the chat name
 * menu, badge cropping and submission, crop bounds, power and performance flags, and the device
 * id.
 */
package com.dorvania.client;

import static com.dorvania.client.LoginActivityTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.InsetsSource;
import android.view.InsetsState;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.RanTextInput;
import org.libsdl.app.SDLSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * Controller of the screen the current test built; tearDown uses it, and tests that step the
     * lifecycle themselves drive it directly.
     */
    private ActivityController<GameActivity> game;

    // The app runs one game screen per process (onDestroy ends it): each test starts with a new
    // billing singleton, and its screen is destroyed afterwards.
    private GameActivity start() throws Exception {
        // Nulls the static sInstance by reflection (set with a null target works for a static
        // field), so RanBilling builds a new instance when the screen starts; setup() then takes
        // the screen through creation to a resumed, visible state.
        java.lang.reflect.Field billing = RanBilling.class.getDeclaredField("sInstance");
        billing.setAccessible(true);
        billing.set(null, null);
        game = Robolectric.buildActivity(GameActivity.class).setup();
        return game.get();
    }

    @After
    public void tearDown() {
        // A screen the test already took through destroy is not driven through pause, stop and
        // destroy a second time.
        if (game != null && !game.get().isDestroyed()) game.pause().stop().destroy();
    }

    /**
     * Messages logged under the "engine" tag, in logging order; the tests read them as the record
     * of calls into the native engine, so a position in this list is the position of an engine
     * call.
     */
    static List<String> engine() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("engine")) out.add(i.msg);
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type, String text) {
        // Depth-first: the view itself is checked before its children, so the first match in child
        // order wins; a null text matches any view of the type, and a non-null text assumes a
        // TextView type such as Button because of the cast.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        // Null when nothing in the subtree matches.
        return null;
    }

    // The system reports an IME inset of `bottom` px to the game window.
    static void keyboard(Activity a, int bottom) {
        View dv = a.getWindow().getDecorView();
        // Copies the controller's current state so only the IME source changes; its frame is the
        // bottom `bottom` px of the decor view, and a height of zero marks the source hidden.
        InsetsState st = new InsetsState(dv.getViewRootImpl().getInsetsController().getState(), true);
        st.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime())
                .setFrame(0, dv.getHeight() - bottom, dv.getWidth(), dv.getHeight()).setVisible(bottom > 0);
        // Handing the new state to the controller dispatches the insets to the window; idling the
        // main looper lets posted handling run before the caller asserts.
        dv.getViewRootImpl().getInsetsController().onStateChanged(st);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameScreenReportsToEngineAndParksOnPause() throws Exception {
        GameActivity a = start();
        ActivityController<GameActivity> c = game;
        // Runs work the screen posted during setup before the liveness and view checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GameActivity.isAlive());
        View decor = a.getWindow().getDecorView();
        assertNotNull("chat input installed", find(decor, RanTextInput.class, null));
        boolean billing = false;
        // Scans every "dorvania" log line; |= keeps the flag true once any line is the billing
        // setup message.
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("dorvania")) billing |= i.msg.equals("[iap] billing setup: 0 ");
        assertTrue("billing started", billing);

        // Screen 470 px: a 200 px keyboard leaves 270/470; 50 px is no keyboard; repeats are not resent.
        assertEquals(Collections.singletonList("nativeKeyboardTop 1"), engine());
        // Each call moves the IME frame and idles, so every report has reached the engine before
        // the next one is made.
        keyboard(a, 200);
        keyboard(a, 200);
        keyboard(a, 50);
        // The value is the keyboard top as a fraction of the screen height: 270 / 470 ≈ 0.574468,
        // and an uncovered screen gives 1.
        assertEquals(List.of("nativeKeyboardTop 1", "nativeKeyboardTop 0.574468", "nativeKeyboardTop 1"), engine());

        // The expected list below allows exactly one create report and one destroy report from
        // these callback calls.
        SurfaceHolder holder = find(decor, SDLSurface.class, null).getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(find(decor, SDLSurface.class, null)).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceDestroyed(holder);
        }
        a.onTrimMemory(15);  // RUNNING_CRITICAL
        a.onTrimMemory(20);  // UI_HIDDEN: not low memory
        a.onTrimMemory(80);  // COMPLETE
        // subList(3, ...) skips the three keyboard reports checked above.
        assertEquals(List.of("nativeRanSurface 1", "nativeRanSurface 0", "nativeLowMemory", "nativeLowMemory"),
                engine().subList(3, engine().size()));

        // Pausing a screen that is not finishing is expected to start RanKeepAliveService, and
        // resuming it is expected to stop the service.
        c.pause();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RanKeepAliveService.class.getName(), started.getComponent().getClassName());
        c.resume();
        assertEquals(RanKeepAliveService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // finish() marks the screen as finishing before the lifecycle calls, which is the case
        // where pausing must start no keep-alive; destroy is then expected to store self_kill in
        // the ran_bg preferences and kill the process, which ShadowProcess records rather than
        // performing.
        a.finish();
        c.pause().stop().destroy();
        assertNull("a finishing screen starts no keep-alive", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertFalse(GameActivity.isAlive());
        assertTrue(a.getSharedPreferences("ran_bg", 0).getBoolean("self_kill", false));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void chatNameMenuSendsTheChosenAction() throws Exception {
        start();
        // Row 0 is the menu for a name that is not blocked, row 1 the menu for a blocked one.
        String[][] rows = {{"Whisper", "Block", "Report"}, {"Whisper", "Unblock", "Report"}};
        // which serves as both the blocked flag (true only for 1) and the index clicked, so the
        // passes pick Whisper, Unblock and Report; e.g. which = 1 shows row 1 and expects
        // "nativeChatAction 2".
        for (int which = 0; which < 3; which++) {
            GameActivity.ranChatNameMenu("Alice", which == 1);
            // Idles the main looper before reading the latest dialog, so any work the call posted
            // there has run.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals("Alice", menu.getTitle().toString());
            List<String> items = new ArrayList<>();
            for (CharSequence s : menu.getItems()) items.add(s.toString());
            assertEquals(List.of(rows[which == 1 ? 1 : 0]), items);
            menu.clickOnItem(which);
            assertEquals("nativeChatAction " + (which + 1), engine().get(engine().size() - 1));
        }
    }

    /**
     * Checks that the pending request is an image picker, answers it with `picture` as the chosen
     * image, and returns the crop dialog that opens in response; the dialog captured beforehand
     * lets the wait tell a new dialog from one already showing.
     */
    private static Dialog pickAndCrop(Activity a, Uri picture) throws InterruptedException {
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        assertEquals("image/*", pick.getType());
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void guildBadgeIsCroppedConvertedAndSubmitted() throws Exception {
        GameActivity a = start();
        // Left half blue, right half orange: cells 0-7 of each row are blue, 8-15 orange.
        int blue = 0xFF2050C0, orange = 0xFFF09020;
        // Scaled to 16 cells across, each cell spans 4 px, so cells 0-7 cover x 0-31 (blue) and
        // cells 8-15 cover x 32-63 (orange).
        Bitmap picture = Bitmap.createBitmap(64, 44, Bitmap.Config.ARGB_8888);
        picture.eraseColor(blue);
        for (int y = 0; y < 44; y++) for (int x = 32; x < 64; x++) picture.setPixel(x, y, orange);
        File png = new File(a.getCacheDir(), "badge.png");
        try (FileOutputStream o = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, o);
        }

        // Opening the badge flow is expected to launch the image picker that pickAndCrop answers.
        RanClubMark.open(a);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog crop = pickAndCrop(a, Uri.fromFile(png));
        View root = crop.getWindow().getDecorView();
        // Advances the clock 50 ms so delayed preview work runs before the previews are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertTrue(engine().contains("nativeConvert 160x110"));  // the previews show the converted mark
        // The first ImageView in the dialog holds the mark at its final 16 x 11 size, 176 pixels.
        ImageView preview = find(root, ImageView.class, null);
        Bitmap mark = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(16, mark.getWidth());
        assertEquals(11, mark.getHeight());

        // Choose another closes this crop and opens a new pick request, which the next pickAndCrop
        // answers; Cancel then closes it without submitting anything.
        find(root, Button.class, "Choose another").performClick();
        assertFalse(crop.isShowing());
        crop = pickAndCrop(a, Uri.fromFile(png));
        find(crop.getWindow().getDecorView(), Button.class, "Cancel").performClick();
        assertFalse(crop.isShowing());
        assertFalse(engine().toString().contains("nativeSubmit"));

        // A fresh open takes the full path: Use this badge converts at 640 x 440, ten times the 64
        // x 44 picture, and then submits the 16 x 11 result.
        RanClubMark.open(a);
        shadowOf(Looper.getMainLooper()).idle();
        crop = pickAndCrop(a, Uri.fromFile(png));
        find(crop.getWindow().getDecorView(), Button.class, "Use this badge").performClick();
        assertFalse(crop.isShowing());
        List<String> log = engine();
        assertEquals("nativeConvert 640x440", log.get(log.size() - 2));
        // The last engine line is "nativeSubmit 176 px" followed by one hex ARGB value per pixel,
        // row by row.
        String[] submitted = log.get(log.size() - 1).split(" ");
        assertEquals("nativeSubmit 176 px", String.join(" ", List.of(submitted).subList(0, 3)));
        for (int i = 0; i < 176; i++) {
            // Parsed as a long and narrowed, because values with alpha FF exceed
            // Integer.parseInt's range; pixel i sits in column i % 16, and >>> binds tighter than
            // &, so each of the four 8-bit channels may differ by up to 12.
            int want = i % 16 < 8 ? blue : orange, got = (int) Long.parseLong(submitted[3 + i], 16);
            for (int shift = 0; shift < 32; shift += 8)  // the scaled crop blurs the middle cells a little
                assertEquals("pixel " + i, want >>> shift & 0xFF, got >>> shift & 0xFF, 12);
        }
    }

    @Test
    public void cropKeepsTheImageCoveringTheView() throws Exception {
        Activity a = start();
        ClubMarkView v = new ClubMarkView(a, Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888));
        int[] changes = {0};
        v.onChange = () -> changes[0]++;
        v.layout(0, 0, 400, 400);  // floor zoom 1, centred at x -200
        // For an 800 x 400 image in a 400 x 400 view, the smallest zoom that covers the view is
        // max(400/800, 400/400) = 1, and centring gives (400 - 800) / 2 = -200.
        assertEquals(1f, v.zoom, 0f);
        assertEquals(-200f, v.offsetX, 0f);
        assertEquals(0f, v.offsetY, 0f);
        long t = 0;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A drag of +300 across and +50 down would open gaps, so offsetX clamps from 100 to 0;
        // offsetY can only be 0, because the image is exactly as tall as the view.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400, 150, 0));
        assertEquals(0f, v.offsetX, 0f);    // no gap at the left edge
        assertEquals(0f, v.offsetY, 0f);
        // A far drag to the left stops at 400 - 800 = -400, where the image's right edge meets the
        // view's.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, -900, 100, 0));
        assertEquals(-400f, v.offsetX, 0f); // nor at the right edge
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, -900, 100, 0));
        // applyTransform clamps values set directly on the fields, so a zoom of 0.5 is raised to
        // the floor of 1.
        v.zoom = 0.5f;
        v.applyTransform();
        assertEquals("zoom never below the floor", 1f, v.zoom, 0f);
        // At zoom 2 the image is 1600 x 800, so offsetX lies in [-1200, 0] and offsetY in [-400,
        // 0]: -5000 becomes -1200 and 50 becomes 0, and the matrix holds scale 2 at index 0 and
        // translation -1200 at index 2.
        v.zoom = 2f;
        v.offsetX = -5000;
        v.offsetY = 50;
        v.applyTransform();
        assertEquals(-1200f, v.offsetX, 0f);
        assertEquals(0f, v.offsetY, 0f);
        float[] m = new float[9];
        v.matrix.getValues(m);
        assertEquals(2f, m[0], 0f);
        assertEquals(-1200f, m[2], 0f);
        // Five counts the layout, both drag moves and both applyTransform calls, so the DOWN and
        // UP events are expected to add none.
        assertEquals(5, changes[0]);
    }

    @Test
    public void deviceAndPowerFactsForTheEngine() throws Exception {
        GameActivity a = start();
        PowerManager pm = (PowerManager) a.getSystemService(Context.POWER_SERVICE);
        // isPowerSave is expected to follow the power-save mode set on the shadow PowerManager.
        shadowOf(pm).setIsPowerSaveMode(true);
        assertTrue(RanPerf.isPowerSave(a));
        shadowOf(pm).setIsPowerSaveMode(false);
        assertFalse(RanPerf.isPowerSave(a));

        int sustained = WindowManager.LayoutParams.PRIVATE_FLAG_SUSTAINED_PERFORMANCE_MODE;
        // setSustained runs off the main thread; the join and the main-looper idle let the change
        // reach the window before its flags are checked.
        Thread t = new Thread(() -> RanPerf.setSustained(a, true));
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(0, a.getWindow().getAttributes().privateFlags & sustained);
        RanPerf.setSustained(a, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, a.getWindow().getAttributes().privateFlags & sustained);

        // No Widevine here: the id is the SHA-256 of "android:" + ANDROID_ID, kept for the process.
        DeviceIdUtil.cachedDeviceId = null;
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e0c1d");
        byte[] d = MessageDigest.getInstance("SHA-256").digest("android:5a7e0c1d".getBytes("UTF-8"));
        String id = DeviceIdUtil.getDeviceId(a);
        // %064x pads with leading zeros, so the expected id is always 64 hex digits.
        assertEquals(String.format("%064x", new java.math.BigInteger(1, d)), id);
        // A later ANDROID_ID change leaves the result as it was, because the first id is cached.
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff0000");
        assertEquals(id, DeviceIdUtil.getDeviceId(a));

        // Under Robolectric the integrity request is expected to return no token.
        assertNull(ClientUtils.requestIntegrityToken("nonce-1", a));
    }
}
