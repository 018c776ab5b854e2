/*
 * Checks the SDL chat text input under Robolectric in a live GameActivity: each test opens an
 * InputConnection from the shared text edit as a keyboard would, feeds it edits and key events,
 * and reads what reached SDL from the engine log tag. sdl() idles the main looper first, so posted
 * and delayed flushes land before the log is read, and clears the log so each check sees only new
 * calls. The numeric flag is static, so tearDown turns it off before the next test.
 */
package org.libsdl.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import com.dorvania.client.GameActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RanInputConnectionTest {
    /**
     * The log line for a backspace sent to SDL as a character, used when a delete asks for more
     * than the text holds.
     */
    private static final String BS = "nativeGenerateScancodeForUnichar U+0008";
    private ActivityController<GameActivity> game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // Drops what startup logged, so the first sdl() call sees only the test's own calls.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        RanTextInput.setNumeric(false);
        game.pause().stop().destroy();
    }

    // What SDL got since the last call.
    static List<String> sdl() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("engine")) out.add(i.msg);
        ShadowLog.clear();
        return out;
    }

    static String text(String s) {
        // The log line for a composing-text update: the connection's whole current text, then 1.
        return "nativeSetComposingText \"" + s + "\" 1";
    }

    // The connection the keyboard gets from the chat input.
    static InputConnection connect(EditorInfo info) {
        return SDLActivity.mTextEdit.onCreateInputConnection(info);
    }

    @Test
    public void chatInputShowsKeyboardAndHandsTextToSdl() {
        View edit = SDLActivity.mTextEdit;
        assertTrue(edit instanceof RanTextInput);
        assertEquals(View.GONE, edit.getVisibility());
        int children = SDLActivity.mLayout.getChildCount();
        RanTextInput.install(game.get());
        // Installing again on a set-up activity must not add the edit to the SDL layout twice.
        assertEquals("installed once", children, SDLActivity.mLayout.getChildCount());

        RanTextInput.reshow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, edit.getVisibility());
        // Shown, but only 1 pixel wide.
        assertEquals(1, edit.getLayoutParams().width);
        assertTrue(edit.hasFocus());
        assertTrue(shadowOf((InputMethodManager) game.get().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
        assertTrue(SDLActivity.mScreenKeyboardShown);

        EditorInfo info = new EditorInfo();
        InputConnection ic = connect(info);
        assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType);
        // Each edit reaches SDL when its batch closes and again from the edit itself.
        ic.commitText("hi", 1);
        assertEquals(List.of(text("hi"), text("hi")), sdl());
        ic.setComposingText("yo", 1);
        assertEquals(List.of(text("hiyo"), text("hiyo")), sdl());
        // Keys that the connection leaves to SDL: Enter, and Delete with nothing to delete.
        ic.finishComposingText();
        // Deleting all 4 characters of hiyo leaves nothing, so the Delete key below has nothing to
        // remove and goes to SDL.
        ic.deleteSurroundingText(4, 0);
        sdl();
        game.windowFocusChanged(true);
        for (int key : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DEL}) {
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // 66 is Enter and 67 Delete; 0 is the down action and 1 the up.
        assertEquals(List.of("nativeKey 0 66", "nativeKey 1 66", "nativeKey 0 67", "nativeKey 1 67"), sdl());

        // Compat mode off (RAN_IME_COMPAT=0): no batches, and each edit reaches SDL at once.
        InputConnection plain = new RanInputConnection(edit, true, false);
        // With the third argument false, beginBatchEdit refuses a batch.
        assertFalse(plain.beginBatchEdit());
        plain.commitText("hey", 1);
        assertEquals(List.of(text("hey")), sdl());

        // Each check creates a new connection so the input type reflects the flag at that moment.
        RanTextInput.setNumeric(true);
        info = new EditorInfo();
        connect(info);
        assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType);
        RanTextInput.setNumeric(false);
        info = new EditorInfo();
        connect(info);
        assertEquals(InputType.TYPE_CLASS_TEXT, info.inputType);
    }

    @Test
    public void deletesKeepSurrogatePairsAndSendExtraAsBackspaces() {
        InputConnection ic = connect(new EditorInfo());
        ic.commitText("ab", 1);
        sdl();
        // 5 back from a cursor at 2: both characters go, the other 3 reach SDL as backspaces.
        assertTrue(ic.deleteSurroundingText(5, 0));
        // Around the three backspaces the empty text is sent twice, before and after.
        assertEquals(List.of(text(""), BS, BS, BS, text("")), sdl());

        ic.commitText("a\uD83D\uDE00", 1);  // a + one emoji (two chars)
        sdl();
        ic.deleteSurroundingText(1, 0);       // never half an emoji
        assertEquals(List.of(text("a")), sdl());

        ic.commitText("\uD83D\uDE00", 1);
        sdl();
        // a plus the emoji is 2 code points; of the 3 asked, both go and 1 backspace is sent.
        ic.deleteSurroundingTextInCodePoints(3, 0);
        assertEquals(List.of(text(""), BS, text("")), sdl());

        ic.commitText("xyz", 1);
        ic.setSelection(1, 1);
        sdl();
        ic.deleteSurroundingText(0, 10);      // forward: only what is there
        assertEquals(List.of(text("x")), sdl());

        ic.commitText("\uD83D\uDE00", 1);
        sdl();
        // With text before the cursor the connection handles Delete itself: the whole surrogate
        // pair goes and true is returned rather than passing the key to SDL.
        assertTrue(ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)));
        assertTrue("the matching key-up is eaten too", ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)));
        assertEquals(List.of(text("x")), sdl());
        ic.setSelection(0, 1);
        sdl();
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("a selection is deleted whole", List.of(text("")), sdl());
    }

    @Test
    public void batchEditHoldsTextUntilItClosesOrTimesOut() {
        InputConnection ic = connect(new EditorInfo());
        assertTrue(ic.beginBatchEdit());
        ic.commitText("x", 1);
        assertTrue(ic.beginBatchEdit());
        ic.commitText("y", 1);
        // Nested begins are counted: the inner end returns true while the outer batch keeps the
        // depth at 1, and nothing is sent.
        assertTrue("outer batch still open", ic.endBatchEdit());
        assertEquals(List.of(), sdl());
        ic.setSelection(0, 0);                // an update inside the batch waits 400 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(399));
        assertEquals(List.of(), sdl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // The 400 ms timeout flushes xy but leaves the batch open, so the w committed next waits
        // for endBatchEdit.
        assertEquals(List.of(text("xy")), sdl());
        // setSelection(0, 0) put the cursor at the start, so w lands before xy.
        ic.commitText("w", 1);
        // Closing the outer batch returns false and sends the held text.
        assertFalse(ic.endBatchEdit());
        assertEquals(List.of(text("wxy")), sdl());

        ic.beginBatchEdit();
        ic.closeConnection();                 // flushes at once, then refuses edits
        assertEquals(List.of(text("wxy")), sdl());
        assertFalse(ic.beginBatchEdit());
        assertFalse(ic.deleteSurroundingText(1, 0));
    }
}
