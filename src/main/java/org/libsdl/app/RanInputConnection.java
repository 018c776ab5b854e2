/*
 * Keeps an Android input connection's Editable, the text being edited, in step with SDL while
 * input-method edits arrive. Every text-changing call ends in updateText, which pushes the text on
 * and, in editor mode, reports selection and extracted text back to the input method. Nested batch
 * edits raise mBatch, and while it is above zero the push is held back. A single delayed runnable
 * on the main looper pushes anyway if a batch stays open too long. Deletions that reach past the
 * start of the Editable are turned into backspace characters sent to SDL.
 */
package org.libsdl.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

// Input connection backed by a live Editable. It supports batch edits,
// surrounding-text deletion and, in editor mode, reports selection and
// extracted text back to the input method.
class RanInputConnection extends SDLInputConnection {

    /**
     * Shared main-looper handler that posts mLate. Every instance uses this one handler.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    private final View mView;
    private final boolean mEditor;
    private boolean mLateQueued;
    /**
     * Set once closeConnection has run. After that, most calls return false or null and report
     * does nothing.
     */
    private boolean mClosed;
    /**
     * True when a DEL key-down was handled locally, so the matching key-up is swallowed too.
     */
    private boolean mDelEaten;
    /**
     * Depth of open batch edits. While it is above zero, updateText defers the push.
     */
    private int mBatch;
    /**
     * Token from a monitoring getExtractedText request. A value of -1 means nobody is monitoring,
     * so report skips extracted-text updates.
     */
    private int mExtractToken = -1;

    // Pushes the text to SDL if a batch edit is still open after the delay.
    private final Runnable mLate = new Runnable() {
        @Override
        public void run() {
            // Cleared first so a later deferred updateText can post this runnable again. It calls
            // the superclass push directly, which avoids posting again and skips report.
            mLateQueued = false;
            if (mBatch > 0) {
                RanInputConnection.super.updateText();
            }
        }
    };

    // editor: whether batch edits, extracted text and selection reporting
    // are enabled.
    public RanInputConnection(View targetView, boolean fullEditor, boolean editor) {
        super(targetView, fullEditor);
        mView = targetView;
        mEditor = editor;
    }

    // Selection range widened to cover the composing span.
    private static int[] around(Editable str) {
        // Selection ends may come back reversed or as -1. A missing selection becomes a cursor at
        // the end of the text.
        int selStart = Selection.getSelectionStart(str);
        int selEnd = Selection.getSelectionEnd(str);
        if (selStart < 0 || selEnd < 0)
            selStart = selEnd = str.length();
        if (selStart > selEnd) {
            int t = selStart;
            selStart = selEnd;
            selEnd = t;
        }
        int compStart = BaseInputConnection.getComposingSpanStart(str);
        int compEnd = BaseInputConnection.getComposingSpanEnd(str);
        if (compEnd < compStart) {
            int t = compStart;
            compStart = compEnd;
            compEnd = t;
        }
        // Widening only happens when a composing span exists. For example, cursor 5..5 and
        // composing 2..7 give 2..7.
        if (compStart >= 0 && compEnd >= 0) {
            if (compStart < selStart) selStart = compStart;
            if (compEnd > selEnd) selEnd = compEnd;
        }
        return new int[] { selStart, selEnd };
    }

    private static void backspaces(final int count) {
        // Each iteration sends one '\b' to SDL natively. A count of zero or less sends nothing.
        for (int i = 0; i < count; i++)
            nativeGenerateScancodeForUnichar('\b');
    }

    private void close() {
        // Never drops below zero. When the depth reaches zero, including when no batch was open,
        // the text is pushed and reported at once.
        if (mBatch > 0) mBatch--;
        if (mBatch == 0) updateText();
    }

    // Deletes text around the selection; deletions beyond the editable's
    // start are sent to SDL as backspaces.
    private boolean deleteAround(Editable str, int selStart, int selEnd,
                                  int backLen, int fwdLen, int backspaces) {
        // The batch wrapper means the edits below produce a single push, in close, rather than one
        // per delete.
        open();
        // The forward delete runs first because removing text after selEnd leaves selStart
        // unchanged. Deleting backward first would shift selEnd.
        if (fwdLen > 0) str.delete(selEnd, selEnd + fwdLen);
        if (backLen > 0) str.delete(selStart - backLen, selStart);
        if (backspaces > 0) {
            // The current text is pushed before the backspaces are sent, so SDL applies them after
            // these deletions.
            super.updateText();
            backspaces(backspaces);
        }
        close();
        return true;
    }

    private static ExtractedText extract(Editable editable) {
        ExtractedText et = new ExtractedText();
        et.text = editable.toString();
        et.startOffset = 0;
        // Partial offsets of -1 mark this as the whole text rather than a changed range.
        et.partialStartOffset = -1;
        et.partialEndOffset = -1;
        et.selectionStart = Selection.getSelectionStart(editable);
        et.selectionEnd = Selection.getSelectionEnd(editable);
        return et;
    }

    private void open() {
        mBatch++;
    }

    // Reports selection and, if monitored, extracted text to the input method.
    // Only done in editor mode.
    private void report() {
        final Editable editable = getEditable();
        if (editable == null || mClosed || !mEditor)
            return;
        final InputMethodManager mgr = (InputMethodManager)
                mView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mgr != null) {
            // Sends the raw selection and composing span. Unlike around, it does not widen or
            // reorder them.
            mgr.updateSelection(mView,
                    Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable),
                    BaseInputConnection.getComposingSpanStart(editable),
                    BaseInputConnection.getComposingSpanEnd(editable));
            if (mExtractToken >= 0)
                mgr.updateExtractedText(mView, mExtractToken, extract(editable));
        }
    }

    @Override
    public boolean beginBatchEdit() {
        // Outside editor mode, batches are refused and never counted, so updateText always pushes
        // immediately.
        if (mClosed || !mEditor)
            return false;
        open();
        return true;
    }

    @Override
    public void closeConnection() {
        // The depth is reset so updateText pushes and reports at once. This has to happen before
        // mClosed is set, because report stops once it is set.
        mBatch = 0;
        updateText();
        mClosed = true;
        mExtractToken = -1;
        super.closeConnection();
    }

    @Override
    public boolean deleteSurroundingText(int before, int after) {
        Editable str = getEditable();
        if (str == null || mClosed)
            return false;
        int[] sel = around(str);
        int selStart = sel[0];
        int selEnd = sel[1];
        // Backward length is clamped to between 0 and selStart. For example, before=5 with
        // selStart=2 deletes 2 chars and leaves 3 for backspaces.
        int availBack = Math.min(Math.max(before, 0), selStart);
        // Extends the cut by one char so a surrogate pair is not split. For example, "a" followed
        // by a two-char emoji, cursor 3, before=1, gives availBack 2.
        if (availBack > 0 && availBack < selStart
                && Character.isLowSurrogate(str.charAt(selStart - availBack))
                && Character.isHighSurrogate(str.charAt(selStart - availBack - 1))) {
            availBack++;
        }
        int availFwd = Math.min(Math.max(after, 0), str.length() - selEnd);
        // The leftover before - availBack becomes backspaces. Max keeps it at 0 when the surrogate
        // extension pushed availBack past before.
        return deleteAround(str, selStart, selEnd, availBack, availFwd,
                Math.max(0, before - availBack));
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int before, int after) {
        Editable str = getEditable();
        if (str == null || mClosed)
            return false;
        int[] sel = around(str);
        int selStart = sel[0];
        int selEnd = sel[1];
        int count = 0;
        int availBack, availFwd = 0;
        // Steps backward one code point at a time, adding 1 or 2 chars, until before code points
        // are counted or the start is reached. count ends as the number of code points actually
        // found.
        for (availBack = 0; count < before && availBack < selStart; count++) {
            availBack += Character
                    .charCount(Character.codePointBefore(str, selStart - availBack));
        }
        for (int i = 0; i < after; i++) {
            // Stops at the end of the text, so fewer than after code points may be removed.
            if (selEnd + availFwd >= str.length())
                break;
            availFwd += Character.charCount(Character.codePointAt(str, selEnd + availFwd));
        }
        return deleteAround(str, selStart, selEnd, availBack, availFwd,
                Math.max(0, before - count));
    }

    @Override
    public boolean endBatchEdit() {
        if (mClosed || !mEditor)
            return false;
        close();
        // Returns true while an outer batch is still open.
        return mBatch > 0;
    }

    @Override
    public boolean finishComposingText() {
        // The superclass runs first. The push only happens when it succeeds and the connection is
        // open.
        if (mClosed || !super.finishComposingText())
            return false;
        updateText();
        return true;
    }

    @Override
    public ExtractedText getExtractedText(final ExtractedTextRequest request, final int flags) {
        final Editable editable = getEditable();
        if (editable == null || mClosed || !mEditor)
            return null;
        // When monitoring is requested, the token is kept so report sends later updates. A null
        // request stores 0.
        if ((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0)
            mExtractToken = request != null ? request.token : 0;
        return extract(editable);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        // Only DEL is handled here. Other keys, and DEL after closing, go to the superclass.
        if (!mClosed && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mDelEaten = false;
                Editable editable = getEditable();
                if (editable != null) {
                    int selStart = Selection.getSelectionStart(editable);
                    int selEnd = Selection.getSelectionEnd(editable);
                    if (selStart > selEnd) {
                        int t = selEnd;
                        selEnd = selStart;
                        selStart = t;
                    }
                    // Handled locally when there is a non-empty selection or a cursor after
                    // position 0. A cursor at 0, or a missing selection, falls through to the
                    // superclass.
                    if (selStart >= 0 && (selEnd > selStart || selStart > 0)) {
                        open();
                        if (selEnd > selStart) {
                            editable.delete(selStart, selEnd);
                        } else {
                            // Removes one code point before the cursor, which is 2 chars for a
                            // surrogate pair.
                            editable.delete(
                                selStart - Character.charCount(Character.codePointBefore(editable, selStart)),
                                selStart);
                        }
                        close();
                        mDelEaten = true;
                        return true;
                    }
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP && mDelEaten) {
                mDelEaten = false;
                return true;
            }
        }
        return super.sendKeyEvent(event);
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        if (mClosed || !super.setComposingRegion(start, end))
            return false;
        updateText();
        return true;
    }

    @Override
    public boolean setSelection(int start, int end) {
        if (mClosed || !super.setSelection(start, end))
            return false;
        updateText();
        return true;
    }

    @Override
    public void updateText() {
        if (mBatch > 0) {
            // At most one delayed push is pending at a time. Repeated deferred calls within 400 ms
            // do not post again.
            if (!mLateQueued) {
                mLateQueued = true;
                sMain.postDelayed(mLate, 400L);
            }
            return;
        }
        super.updateText();
        report();
    }
}
